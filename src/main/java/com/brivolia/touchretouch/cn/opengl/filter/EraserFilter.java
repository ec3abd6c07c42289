/*
 * Runs the eraser fragment shader over a full quad that samples an image on unit 0 and a mask on
 * unit 1. Brush state goes into uniforms through setters that bind the program first. GL keeps
 * those values in the program between draws, so render itself sends only the textures, identity
 * matrices and vertex arrays. The radius is kept unscaled and uploaded divided by scale, and
 * setScale re-sends it so zooming needs no new setRadius call. radius, mode and currPoint are
 * public copies of the last values set.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.graphics.PointF;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class EraserFilter {

    private static int instanceCount = 0;

    /**
     * Unscaled brush radius as last passed to setRadius; the uniform holds radius / scale.
     */
    public float radius;
    public int mode;
    /**
     * Last point sent to the shader; null until setCurrPoint or resetCurrPoint runs.
     */
    public float[] currPoint;
    private int programId = -1;
    private int currPointUniform;
    private int radiusUniform;
    private int ratioUniform;
    private int modeUniform;
    private int smartUniform;
    private int hardnessUniform;
    private int alphaUniform;

    private int positionAttrib;

    private int texCoordAttrib;
    private int texCoordAttrib2;
    private int imageTextureUniform;
    private int imageTexture2Uniform;
    private int texMatrixUniform;       //flip
    private int vertexMatrixUniform;

    /**
     * Starts at 1, so before any setScale call the uploaded radius equals radius.
     */
    private float scale = 1.0f;

    public EraserFilter() {
        String fragSource = GlBuffers.readRawResource(R.raw.eraser_fs);

        String vertexSource = GlBuffers.readRawResource(R.raw.two_input_vs);

        programId = GlBuffers.createProgram(vertexSource, fragSource);

        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        texCoordAttrib2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        imageTexture2Uniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");

        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        currPointUniform = GLES20.glGetUniformLocation(programId, "currPoint");
        radiusUniform = GLES20.glGetUniformLocation(programId, "radius");
        ratioUniform = GLES20.glGetUniformLocation(programId, "ratio");
        modeUniform = GLES20.glGetUniformLocation(programId, "mode");
        smartUniform = GLES20.glGetUniformLocation(programId, "smart");
        hardnessUniform = GLES20.glGetUniformLocation(programId, "hardness");
        alphaUniform = GLES20.glGetUniformLocation(programId, "alpha");

        instanceCount++;
        Log.e("JYIEraserFilter", "JYIEraserFilter: " + programId + "/" + texCoordAttrib
                + "/" + imageTextureUniform + "/" + imageTexture2Uniform + "/");
    }

    public void render(int textureId, int maskId,
                       FloatBuffer vertexBuffer,
                       FloatBuffer texBuffer0,
                       FloatBuffer texBuffer1) {

        // Null buffers fall back to the shared GlBuffers defaults; supplied ones need at least
        // four x,y float pairs for the four-vertex strip at an 8-byte stride.
        vertexBuffer = vertexBuffer == null ? GlBuffers.VERTEX_BUFFER : vertexBuffer;
        texBuffer0 = texBuffer0 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer0;
        texBuffer1 = texBuffer1 == null ? GlBuffers.TEXTURE_BUFFER : texBuffer1;

        GLES20.glUseProgram(programId);

        // Uses the caller's current glBlendFunc; blending is turned off again once the quad is
        // drawn.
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

        //激活第二个纹理   imgmask
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        //绑定需要绘制的纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskId);
        //将此纹理长传给渲染程序
        GLES20.glUniform1i(imageTexture2Uniform, 1);

        // Both matrices are identity here, so no flip is applied, unlike MaskCompositeFilter.
        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, GlBuffers.IDENTITY_MATRIX, 0);

        // Each buffer is rewound because Android's GL binding reads from a Buffer's current
        // position.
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

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib2);
        // Unbinds only the active unit, GL_TEXTURE1; unit 0 still holds textureId.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Every release of a live program decrements the shared count and deletes this
        // instance's own program.
        if (programId == -1)
            return;
        --instanceCount;
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }

    /**
     * Uploaded only, with no Java-side copy, like hardness, ratio and smart.
     */
    public void setAlpha(float alpha) {

        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(alphaUniform, alpha);
    }

    public void setCurrPoint(PointF point) {
        // A new array is made on each call, so a reference to the previous currPoint keeps the old
        // values; a null point throws NullPointerException here.
        currPoint = new float[]{point.x, point.y};
        Log.i("JYIEraserFilter", "setCurrPoint: " + currPoint[0] + ", " + currPoint[1]);

        // glUniform targets the program in use, so each setter binds this program first and leaves
        // it bound.
        GLES20.glUseProgram(programId);
        GLES20.glUniform2fv(currPointUniform, 1, currPoint, 0);
    }

    public void setHardness(float hardness) {

        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(hardnessUniform, hardness);
    }

    /**
     * mode is kept in the public field and sent as an int uniform.
     */
    public void setMode(int m) {
        this.mode = m;

        GLES20.glUseProgram(programId);
        GLES20.glUniform1i(modeUniform, mode);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // For example, radius 30 at scale 1.5 uploads 20; scale 0 would upload Infinity, or NaN
        // when radius is 0.
        float r = radius / scale;

        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(radiusUniform, r);

        Log.e("JYIEraserFilter", "setRadius: " + "radius="+ radius
                + " / scale=" + scale + " / r=" + r);
    }

    public void setScale(float scale) {
        this.scale = scale;

        // 重新设置radius to uniform
        float r = radius / scale;

        // If setRadius has never run, radius is 0 and the uniform becomes 0 whatever the scale, or
        // NaN if scale is also 0.
        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(radiusUniform, r);
    }

    public void setRatio(float ratio) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(ratioUniform, ratio);
    }


    /**
     * Routes through setCurrPoint so the currPoint field and the uniform change together.
     */
    public void resetCurrPoint() {
        PointF p = new PointF(-100f, -100f);
        setCurrPoint(p);  //将当前点移到画面外
    }

    public void setSmart(int smart) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1i(smartUniform, smart);
    }
}
