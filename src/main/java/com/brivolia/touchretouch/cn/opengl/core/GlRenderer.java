/*
 * Holds one shader program that samples a single texture on unit 0 and writes it unchanged to each
 * covered pixel. The vertex matrix places the quad and the texture matrix moves the sampling
 * coordinates. The constructor compiles the program and looks up its attribute and uniform
 * locations once; each draw reuses them, and release deletes the program.
 */
package com.brivolia.touchretouch.cn.opengl.core;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

/**
 * Draws one texture over the whole viewport into the bound target. Construction, draw and release
 * need a current GL context on the calling thread.
 */
public class GlRenderer {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = vertexMatrix * position;\n"
            + "    textureCoordinate = (texMatrix * vec4(inputTextureCoordinate.xy, 0.0, 1.0)).xy;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private int programId;
    private int positionAttrib;
    private int texCoordAttrib;
    private int vertexMatrixUniform;
    private int texMatrixUniform;
    private int imageTextureUniform;

    public GlRenderer() {
        programId = GlBuffers.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    /**
     * Null arguments take the defaults: GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER and
     * identity matrices. GlBuffers.FLIP_TEXTURE_BUFFER as textureBuffer turns the picture upside
     * down. Blending and viewport are left as the caller set them.
     */
    public void draw(FloatBuffer vertexBuffer, float[] vertexMatrix, FloatBuffer textureBuffer, float[] textureMatrix, int textureId) {
        if (vertexBuffer == null) vertexBuffer = GlBuffers.VERTEX_BUFFER;
        if (textureBuffer == null) textureBuffer = GlBuffers.TEXTURE_BUFFER;
        if (vertexMatrix == null) vertexMatrix = GlBuffers.IDENTITY_MATRIX;
        if (textureMatrix == null) textureMatrix = GlBuffers.IDENTITY_MATRIX;

        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler is pointed at unit 0 on every draw, to match the glActiveTexture call above.
        GLES20.glUniform1i(imageTextureUniform, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, textureMatrix, 0);

        GlBuffers.drawQuad(positionAttrib, vertexBuffer, texCoordAttrib, textureBuffer);
        // Unbinds the texture and the program afterwards, so the next GL user starts from texture
        // 0 and program 0 rather than from this renderer's state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * A second call does nothing.
     */
    public void release() {
        if (programId == 0) return;
        GLES20.glDeleteProgram(programId);
        programId = 0;
    }
}
