/*
 * Builds one shader program when constructed and draws a circular magnifier lens from it. Both
 * draw and composite go through render, which binds the textures, sets the uniforms for that call,
 * copies the caller's rectangles into two reusable direct buffers, draws one quad and then
 * unbinds. The program id is the only state kept between calls; release deletes it and zeroes it.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The GL magnifier. It fills the viewport, which must start at (0,0) and be the magnifier's
 * size, with a sub-rectangle of one or two textures, clipped to a circle of radius halfSize with
 * a white ring. The rectangles are 4 strip vertices of normalised texture coordinates, as
 * MagnifierHelper builds them.
 */
public class MagnifierRenderer {
    /**
     * Positions pass through unchanged, so the clip-space quad in GlBuffers.VERTEX_BUFFER covers
     * the whole viewport. Only the xy of each texture coordinate is passed on.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";
    // With layered set, the first texture is drawn over the second (premultiplied alpha).
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec2 halfSize;\n"
            + "uniform float ringWidth;\n"
            + "uniform int layered;\n"
            + "void main() {\n"
            + "    float radius = min(halfSize.x, halfSize.y);\n"
            + "    float dist = distance(gl_FragCoord.xy, halfSize);\n"
            + "    if (dist > radius) {\n"
            + "        gl_FragColor = vec4(0.0);\n"
            + "    } else if (dist > radius - ringWidth) {\n"
            + "        gl_FragColor = vec4(1.0);\n"
            + "    } else {\n"
            + "        vec4 top = texture2D(inputImageTexture, textureCoordinate);\n"
            + "        if (layered == 1) {\n"
            + "            top += texture2D(inputImageTexture2, textureCoordinate2) * (1.0 - top.a);\n"
            + "        }\n"
            + "        gl_FragColor = top;\n"
            + "    }\n"
            + "}";

    /**
     * Set to 0 once released; release uses that value to spot a second call.
     */
    private int programId;
    private int positionAttrib;
    private int texCoordAttrib;
    private int texCoordAttrib2;
    private int imageTextureUniform;
    private int imageTexture2Uniform;
    private int halfSizeUniform;
    private int ringWidthUniform;
    private int layeredUniform;
    /**
     * Holds 8 floats in 32 bytes, one (s,t) pair per strip vertex. The buffer is direct and in
     * native order because glVertexAttribPointer reads it from native memory. It is overwritten on
     * every render call.
     */
    private final FloatBuffer texBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer texBuffer2 = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Needs a current GL context on the calling thread. The names looked up here must match the
     * shader sources above, or the locations come back as -1.
     */
    public MagnifierRenderer() {
        programId = GlBuffers.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        texCoordAttrib2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        imageTexture2Uniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        halfSizeUniform = GLES20.glGetUniformLocation(programId, "halfSize");
        ringWidthUniform = GLES20.glGetUniformLocation(programId, "ringWidth");
        layeredUniform = GLES20.glGetUniformLocation(programId, "layered");
    }

    /**
     * With layered false the shader never samples unit 1. Texture 0 is bound there, and vertices
     * also fills the unused second coordinate attribute.
     */
    public void draw(float[] halfSize, float[] vertices, int textureId) {
        render(halfSize, vertices, textureId, vertices, 0, false);
    }

    /**
     * textureId over textureId2, each through its own rectangle.
     */
    public void composite(float[] halfSize, float[] vertices, int textureId, float[] vertices2, int textureId2) {
        render(halfSize, vertices, textureId, vertices2, textureId2, true);
    }

    private void render(float[] halfSize, float[] vertices, int textureId, float[] vertices2, int textureId2, boolean layered) {
        GLES20.glUseProgram(programId);
        // Unit 1 is bound first, so unit 0 is the active unit when the textures are set up.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
        GLES20.glUniform1i(imageTexture2Uniform, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(imageTextureUniform, 0);
        GLES20.glUniform2fv(halfSizeUniform, 1, halfSize, 0);
        // 2% of the diameter, at least one pixel.
        GLES20.glUniform1f(ringWidthUniform, Math.max(1f, Math.min(halfSize[0], halfSize[1]) * 0.04f));
        GLES20.glUniform1i(layeredUniform, layered ? 1 : 0);

        GlBuffers.VERTEX_BUFFER.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, GlBuffers.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        texBuffer.position(0);
        // Copies exactly the first 8 floats, so vertices must hold at least 8 or put throws
        // IndexOutOfBoundsException. Moving the position back to 0 makes GL read from the start of
        // the buffer.
        texBuffer.put(vertices, 0, 8).position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        texBuffer2.position(0);
        texBuffer2.put(vertices2, 0, 8).position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib2, 2, GLES20.GL_FLOAT, false, 8, texBuffer2);
        GLES20.glEnableVertexAttribArray(texCoordAttrib2);

        // The four vertices, drawn as a strip, form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Leaves no program in use, so the next GL user must call glUseProgram itself.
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
