/*
 * Runs the clone-stamp fragment shader over a full quad that samples an image on unit 0 and a mask
 * on unit 1. The setters push brush parameters straight into the program's uniforms, where GL
 * keeps them between draws, so they can be called in any order before render. Radius is stored
 * unscaled and uploaded divided by the current scale, while opacity is cached and re-uploaded on
 * every render. render binds textures, identity matrices and three vertex arrays, draws a
 * four-vertex strip and unbinds the program.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CloneStampFilter {

    private int programId = -1;
    private int positionAttrib;
    private int texCoordAttrib;
    private int texCoordAttrib2;
    private int imageTextureUniform;
    private int imageTexture2Uniform;
    private int texMatrixUniform;       //flip
    private int vertexMatrixUniform;
    private int offsetUniform;
    private int pointsUniform;
    private int radiusUniform;
    private int ratioUniform;
    private int opacityUniform;
    private int hardnessUniform;

    private String fragmentSource;

    /**
     * Divisor for the uploaded radius; it starts at 1 so setRadius works before any setScale call.
     */
    private float scale = 1.0f;
    /**
     * Last radius passed to setRadius, before dividing by scale; 0 until first set.
     */
    private float radius;
    /**
     * Cached so render can re-upload it on each draw; 0 until setOpacity is called.
     */
    private float opacity;

    public CloneStampFilter() {
        fragmentSource = GlBuffers.readRawResource(R.raw.clonestamp_fs);

        String vertexSource = GlBuffers.readRawResource(R.raw.two_input_vs);

        programId = GlBuffers.createProgram(vertexSource, fragmentSource);

        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        texCoordAttrib2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        imageTexture2Uniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");

        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");

        offsetUniform = GLES20.glGetUniformLocation(programId, "offset");
        pointsUniform = GLES20.glGetUniformLocation(programId, "points");
        radiusUniform = GLES20.glGetUniformLocation(programId, "radius");
        ratioUniform = GLES20.glGetUniformLocation(programId, "ratio");
        opacityUniform = GLES20.glGetUniformLocation(programId, "opacity");
        hardnessUniform = GLES20.glGetUniformLocation(programId, "hardness");

        Log.e("JYICloneStampFilter", programId + "/" + texCoordAttrib + "/" + texCoordAttrib2
                + "/" + imageTextureUniform + "/" + imageTexture2Uniform
                + "/" + offsetUniform + "/" + pointsUniform + "/" + radiusUniform
                + "/" + ratioUniform + "/" + opacityUniform + "/" + hardnessUniform);
    }

    public void render(int textureId, int maskId,
                       FloatBuffer vertexBuffer,
                       FloatBuffer texBuffer0,
                       FloatBuffer texBuffer1) {
        // Null arguments fall back to the shared GlBuffers defaults; supplied buffers need at
        // least four x,y pairs for the four-vertex strip at an 8-byte stride.
        final FloatBuffer vertexBuffer1 = vertexBuffer == null ? GlBuffers.VERTEX_BUFFER : vertexBuffer;
        final FloatBuffer texCoordBuffer1 = texBuffer0 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer0;
        final FloatBuffer texCoordBuffer2 = texBuffer1 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer1;

        GLES20.glUseProgram(programId);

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

        // Re-sent from the cached field on each draw, matching the last setOpacity value, or 0 if
        // it was never set.
        GLES20.glUniform1f(opacityUniform, opacity);

        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);

        // Each buffer is rewound because Android's GL binding reads from the buffer's current
        // position.
        vertexBuffer1.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer1);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        texCoordBuffer1.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer1);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        texCoordBuffer2.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib2, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer2);
        GLES20.glEnableVertexAttribArray(texCoordAttrib2);

        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        //禁止顶点数组的句柄
        GLES10.glDisable(GL10.GL_POINT_SMOOTH);
        GLES10.glDisable(GL10.GL_LINE_SMOOTH);

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib2);

        // Clears only the active unit, GL_TEXTURE1; unit 0 keeps textureId bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (programId == -1) {
            return;
        }
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }

    /**
     * Each setter binds this program first because glUniform writes to the program currently in
     * use; the setters leave it bound afterwards.
     */
    public void setHardness(float hardness) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(hardnessUniform, hardness);
    }

    public void setOffset(float[] offset) {
        // A null offset becomes {0, 0}; otherwise the array needs at least two floats for the vec2
        // upload.
        offset = (offset == null) ? new float[]{0.0f, 0.0f} : offset;

        GLES20.glUseProgram(programId);
        GLES20.glUniform2fv(offsetUniform, 1, offset, 0);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;

        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(opacityUniform, opacity);
    }

    public void setPoints(float[] points) {
        // A null array is replaced by a fixed four-value default; a caller's array needs at least
        // four floats, or Android's binding throws IllegalArgumentException.
        points = (points == null) ? new float[]{-10.0f, -10.0f, -10.0f, -10.0f} : points;

        GLES20.glUseProgram(programId);
        GLES20.glUniform4fv(pointsUniform, 1, points, 0);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Divides by the current scale, e.g. radius 40 at scale 2 uploads 20; a scale of 0 would
        // give Infinity, or NaN when radius is 0.
        float r = radius / scale;

        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(radiusUniform, r);

        Log.e("JYICloneStampFilter", "setRadius: " + radius + ", " + r);
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Re-applies the stored radius so the uniform follows the new scale; e.g. radius 30 with
        // new scale 1.5 uploads 20.
        setRadius(radius);
    }

    /**
     * Uploaded directly and not cached, unlike opacity.
     */
    public void setRatio(float ratio) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(ratioUniform, ratio);

        Log.e("JYICloneStampFilter", "setRatio: " + ratio);
    }

}
