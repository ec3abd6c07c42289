/*
 * Runs one shader pass per draw. Each picture pixel is unpremultiplied, then either looked up in
 * the filter image or blended with the filter pixel at the same coordinate. The result is mixed
 * back with the unfiltered colour, given grain and premultiplied again. The constructor fetches
 * every location once; draw binds the picture on unit 0 and the filter image on unit 1, sets all
 * uniforms, draws one quad and unbinds both units.
 */
package com.brivolia.touchretouch.cn.opengl.core;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

/**
 * Applies a filter image to a texture over the whole viewport. blendType is the ordinal of
 * bean.Filter.Type: 0 (LUT) reads the filter image as a 512x512 colour lookup table of 8x8 tiles
 * of 64x64; the others blend it over the picture by that mode (OVERLAY, NORMAL, SOFTLIGHT,
 * MULTIPLY, HARDLIGHT, COLORDODGE, SCREEN, LIGHTEN, DIVIDE). percent mixes the result with the
 * picture, and grain adds that much monochrome noise.
 */
public class LutRenderer {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = vertexMatrix * position;\n"
            + "    textureCoordinate = (texMatrix * vec4(inputTextureCoordinate.xy, 0.0, 1.0)).xy;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lutTexture;\n"
            + "uniform float percent;\n"
            + "uniform float grain;\n"
            + "uniform int blendType;\n"
            + "vec3 lookup(vec3 c) {\n"
            + "    float blue = c.b * 63.0;\n"
            + "    vec2 q1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n"
            + "    vec2 q2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n"
            + "    vec2 inner = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec3 a = texture2D(lutTexture, q1 * 0.125 + inner).rgb;\n"
            + "    vec3 b = texture2D(lutTexture, q2 * 0.125 + inner).rgb;\n"
            + "    return mix(a, b, fract(blue));\n"
            + "}\n"
            + "float overlayCh(float b, float s) { return b < 0.5 ? 2.0 * b * s : 1.0 - 2.0 * (1.0 - b) * (1.0 - s); }\n"
            + "float softCh(float b, float s) { return s < 0.5 ? b - (1.0 - 2.0 * s) * b * (1.0 - b) : b + (2.0 * s - 1.0) * (sqrt(b) - b); }\n"
            + "vec3 blend(vec3 b, vec4 o) {\n"
            + "    vec3 s = o.a > 0.0 ? o.rgb / o.a : vec3(0.0);\n"
            + "    vec3 r = s;\n"
            + "    if (blendType == 1) r = vec3(overlayCh(b.r, s.r), overlayCh(b.g, s.g), overlayCh(b.b, s.b));\n"
            + "    else if (blendType == 3) r = vec3(softCh(b.r, s.r), softCh(b.g, s.g), softCh(b.b, s.b));\n"
            + "    else if (blendType == 4) r = b * s;\n"
            + "    else if (blendType == 5) r = vec3(overlayCh(s.r, b.r), overlayCh(s.g, b.g), overlayCh(s.b, b.b));\n"
            + "    else if (blendType == 6) r = min(b / max(1.0 - s, 0.001), 1.0);\n"
            + "    else if (blendType == 7) r = 1.0 - (1.0 - b) * (1.0 - s);\n"
            + "    else if (blendType == 8) r = max(b, s);\n"
            + "    else if (blendType == 9) r = min(b / max(s, 0.001), 1.0);\n"
            + "    return mix(b, r, o.a);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 base = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);\n"
            + "    vec3 result = blendType == 0 ? lookup(clamp(base, 0.0, 1.0))\n"
            + "            : blend(base, texture2D(lutTexture, textureCoordinate));\n"
            + "    result = mix(base, result, percent);\n"
            + "    float noise = fract(sin(dot(textureCoordinate, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;\n"
            + "    result = clamp(result + noise * grain * 0.5, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(result * color.a, color.a);\n"
            + "}";

    private int programId;
    private int positionAttrib;
    private int texCoordAttrib;
    private int vertexMatrixUniform;
    private int texMatrixUniform;
    private int imageTextureUniform;
    private int lutTextureUniform;
    private int percentUniform;
    private int grainUniform;
    private int blendTypeUniform;

    public LutRenderer() {
        programId = GlBuffers.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        vertexMatrixUniform = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        texMatrixUniform = GLES20.glGetUniformLocation(programId, "texMatrix");
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        lutTextureUniform = GLES20.glGetUniformLocation(programId, "lutTexture");
        percentUniform = GLES20.glGetUniformLocation(programId, "percent");
        grainUniform = GLES20.glGetUniformLocation(programId, "grain");
        blendTypeUniform = GLES20.glGetUniformLocation(programId, "blendType");
    }

    /**
     * Null buffers and matrices take the GlBuffers defaults. A lutTextureId of 0 or less (no filter
     * image) draws the picture unchanged apart from grain. clear clears the bound target first.
     */
    public void draw(FloatBuffer vertexBuffer, float[] vertexMatrix, FloatBuffer textureBuffer, float[] textureMatrix,
                     int textureId, int lutTextureId, float percent, float grain, int blendType, boolean clear) {
        if (vertexBuffer == null) vertexBuffer = GlBuffers.VERTEX_BUFFER;
        if (textureBuffer == null) textureBuffer = GlBuffers.TEXTURE_BUFFER;
        if (vertexMatrix == null) vertexMatrix = GlBuffers.IDENTITY_MATRIX;
        if (textureMatrix == null) textureMatrix = GlBuffers.IDENTITY_MATRIX;
        // With percent 0, main returns the base colour, so sampling unit 1 while it holds no
        // texture has no effect.
        if (lutTextureId <= 0) percent = 0f;

        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(programId);
        // Unit 1 is set up first so the active unit ends on 0 for the picture; binding 0 there
        // when there is no filter image clears any texture left by an earlier draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId > 0 ? lutTextureId : 0);
        GLES20.glUniform1i(lutTextureUniform, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(imageTextureUniform, 0);
        GLES20.glUniform1f(percentUniform, percent);
        GLES20.glUniform1f(grainUniform, grain);
        GLES20.glUniform1i(blendTypeUniform, blendType);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, textureMatrix, 0);

        GlBuffers.drawQuad(positionAttrib, vertexBuffer, texCoordAttrib, textureBuffer);
        // Unbinds both units and leaves unit 0 active, the unit where TextureUtils.createTexture
        // and loadTexture bind their textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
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
