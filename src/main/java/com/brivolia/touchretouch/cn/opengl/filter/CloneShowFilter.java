/*
 * Draws one quad that samples two textures at once, an image on unit 0 and a mask on unit 1,
 * through the clone-show fragment shader and the shared two-input vertex shader. The constructor
 * links the program and caches attribute and uniform locations. Each render call binds the
 * program, textures, matrices and three vertex arrays and draws a four-vertex triangle strip. It
 * then disables blending and the arrays and unbinds the texture on unit 1 and the program; release
 * deletes the program and marks it with -1.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CloneShowFilter {

    private int programId = -1;
    private int positionAttrib;
    private int texCoordAttrib;
    private int texCoordAttrib2;

    private int imageTextureUniform;
    private int imageTexture2Uniform;
    private int texMatrixUniform;       //flip
    private int vertexMatrixUniform;

    private String fragmentSource;

    /**
     * Needs a current GL context on the calling thread, since every step below issues GL calls.
     */
    public CloneShowFilter() {
        fragmentSource = GlBuffers.readRawResource(R.raw.cloneshow_fs);

        String vertexSource = GlBuffers.readRawResource(R.raw.two_input_vs);

        programId = GlBuffers.createProgram(vertexSource, fragmentSource);

        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        texCoordAttrib2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        imageTexture2Uniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");

        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");

        Log.e("JYICloneStampFilter", programId + "/" + texCoordAttrib + "/" + texCoordAttrib2 + "/"
                + imageTextureUniform + "/" + imageTexture2Uniform);
    }

    /**
     * Uses the shared default buffers and always uploads FLIP_MATRIX as the texture matrix.
     */
    public void render(int textureId, int maskId) {
        renderWithBuffers(textureId, maskId, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER,
                GlBuffers.TEXTURE_BUFFER, true);
    }

    /**
     * Uses the same default buffers as render, but the caller picks between FLIP_MATRIX and
     * IDENTITY_MATRIX.
     */
    public void renderWithFlip(int textureId, int maskId, boolean flip) {
        renderWithBuffers(textureId, maskId, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER,
                GlBuffers.TEXTURE_BUFFER, flip);
    }

    public void renderWithBuffers(int textureId, int maskId,
                                  FloatBuffer vertexBuffer,
                                  FloatBuffer texBuffer0,
                                  FloatBuffer texBuffer1,
                                  boolean isFlip) {
        // Null arguments fall back to the shared GlBuffers defaults; any buffer passed must hold
        // at least four x,y float pairs, because the strip draws four vertices at a stride of 8
        // bytes (2 floats of 4 bytes each).
        vertexBuffer = vertexBuffer == null ? GlBuffers.VERTEX_BUFFER : vertexBuffer;
        texBuffer0 = texBuffer0 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer0;
        texBuffer1 = texBuffer1 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer1;

        GLES20.glUseProgram(programId);

        // Blending uses whatever glBlendFunc is current; it is disabled again after the draw so it
        // does not carry over to later passes.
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
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskId);
        //将此纹理长传给渲染程序
        GLES20.glUniform1i(imageTexture2Uniform, 1);

        if (isFlip) {
            GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, GlBuffers.FLIP_MATRIX, 0);
        } else {
            GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);
        }
        // The vertex matrix is always identity; only the texture matrix varies with isFlip.
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);

        // Android's GL binding reads a Buffer from its current position, and the shared defaults
        // may have been advanced elsewhere, so each buffer is rewound before it is handed over.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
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

        // Disabling the three arrays keeps later programs from reading these client-side pointers.
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib2);

        // glBindTexture affects only the active unit, which is GL_TEXTURE1 here; unit 0 keeps
        // textureId bound and GL_TEXTURE1 stays active after return.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {

        if (programId == -1)
            return;
        GLES20.glDeleteProgram(programId);
        programId = -1;

    }

}
