/*
 * Composites two textures in one pass: the composite fragment shader samples the first texture on
 * unit 0 and the second on unit 1 over a four-vertex quad. The constructor links the program and
 * caches its locations. render binds everything and draws with the texture matrix always set to
 * FLIP_MATRIX. It then disables blending and the vertex arrays, unbinds the texture on unit 1 and
 * unbinds the program. A static counter rises with each construction and falls with each release.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MaskCompositeFilter {
    private static int instanceCount = 0;
    private int programId = -1;
    private int positionAttrib;
    private int texCoordAttrib;
    private int texCoordAttrib2;
    private int texMatrixUniform;
    private int vertexMatrixUniform;
    private int imageTextureUniform;
    private int imageTexture2Uniform;

    /**
     * Must run with a current GL context, as it links the program and queries locations.
     */
    public MaskCompositeFilter() {
        String vertexSource = GlBuffers.readRawResource(R.raw.two_input_vs);
        String fragmentSource = GlBuffers.readRawResource(R.raw.composite_fs);
        programId = GlBuffers.createProgram(vertexSource, fragmentSource);

        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        texCoordAttrib2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        imageTexture2Uniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");

        instanceCount++;
        Log.e("JYIMaskCompositeFilter", "JYIMaskCompositeFilter: " + programId + "/" + texCoordAttrib
                + "/" + texCoordAttrib2 + "/" + imageTextureUniform + "/" + imageTexture2Uniform + "/");
    }

    /**
     * Each non-null buffer must contain at least four x,y float pairs; the 8-byte stride means two
     * 4-byte floats per vertex.
     */
    public void render(int textureId, int textureId2, FloatBuffer vtxBuffer, FloatBuffer texBuffer0, FloatBuffer texBuffer1) {
        // Null buffers are replaced by the shared GlBuffers defaults.
        if (vtxBuffer == null) vtxBuffer = GlBuffers.VERTEX_BUFFER;
        if (texBuffer0 == null) texBuffer0 = GlBuffers.TEXTURE_BUFFER;
        if (texBuffer1 == null) texBuffer1 = GlBuffers.TEXTURE_BUFFER;

        GLES20.glUseProgram(programId);

        // Blend factors come from whatever glBlendFunc is already set; blending is disabled again
        // after drawing.
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES10.glEnable(GL10.GL_POINT_SMOOTH);
        GLES10.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
        GLES10.glEnable(GL10.GL_LINE_SMOOTH);
        GLES10.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

        //激活第一个纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        //绑定需要绘制的纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //将此纹理长传给渲染程序
        GLES20.glUniform1i(imageTextureUniform, 0);

        //激活第二个纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        //绑定需要绘制的纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
        //将此纹理长传给渲染程序
        GLES20.glUniform1i(imageTexture2Uniform, 1);

        // The texture matrix is fixed to FLIP_MATRIX with no non-flipped option, unlike
        // CloneShowFilter.renderWithFlip.
        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, GlBuffers.FLIP_MATRIX, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);

        // Rewound because Android's GL binding reads from the buffer's current position, and the
        // shared defaults may have been moved.
        vtxBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, vtxBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        texBuffer0.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, texBuffer0);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        texBuffer1.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib2, 2, GLES20.GL_FLOAT, false, 8, texBuffer1);
        GLES20.glEnableVertexAttribArray(texCoordAttrib2);

        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        //禁止顶点数组的句柄
        GLES10.glDisable(GL10.GL_POINT_SMOOTH);
        GLES10.glDisable(GL10.GL_LINE_SMOOTH);

        GLES20.glDisable(GLES20.GL_BLEND);

        // Disabling the arrays stops later programs from picking up these client-side pointers.
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib2);
        // This unbinds unit 1, the active one; unit 0 stays bound to textureId.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Every release decrements the shared count and deletes this instance's own program.
        instanceCount--;
        // The guard makes repeat releases skip glDeleteProgram.
        if (programId == -1)
            return;
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }
}
