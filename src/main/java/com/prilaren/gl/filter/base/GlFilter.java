package com.prilaren.gl.filter.base;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.filter.Rotation;
import com.brivolia.touchretouch.cn.opengl.filter.TextureRotationUtils;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A full-viewport shader pass whose textures and uniforms are given by unit and by name, and
 * applied at draw time. The program reads attributes position and inputTextureCoordinate (see
 * VERTEX_SHADER), and the texture of unit n through the sampler named inputImageTexture (unit 0)
 * or inputImageTexture{n+1} (unit 1 and up).
 */
public class GlFilter {
    /**
     * Passes the texture coordinate on as textureCoordinate.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    private int program;
    private final int[] textures = new int[8];
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();
    private FloatBuffer textureBuffer = GlBuffers.createFloatBuffer(TextureRotationUtils.getRotation(Rotation.NORMAL, false, false));

    public GlFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program; on the GL thread.
     */
    public void init() {
        program = GlBuffers.createProgram(vertexShader, fragmentShader);
    }

    /**
     * Kept until changed; 0 leaves the unit without a texture.
     */
    public void setTexture(int unit, int textureId) {
        textures[unit] = textureId;
    }

    public void setFloat(String name, float value) {
        uniforms.put(name, new float[]{value});
    }

    /**
     * 2, 3 or 4 values set a vec2, vec3 or vec4 uniform. The array is copied.
     */
    public void setFloatArray(String name, float[] values) {
        uniforms.put(name, values.clone());
    }

    /**
     * Turns and flips the input texture coordinates (see TextureRotationUtils).
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        textureBuffer = GlBuffers.createFloatBuffer(TextureRotationUtils.getRotation(rotation, flipHorizontal, flipVertical));
    }

    /**
     * Draws over the bound target's viewport. clear first clears the target to transparent;
     * blend lays the result over what is there (premultiplied alpha) instead of replacing it.
     */
    public void draw(boolean clear, boolean blend) {
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        for (int unit = textures.length - 1; unit >= 0; unit--) {
            if (textures[unit] != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program,
                        unit == 0 ? "inputImageTexture" : "inputImageTexture" + (unit + 1)), unit);
            }
        }
        for (Map.Entry<String, float[]> uniform : uniforms.entrySet()) {
            int location = GLES20.glGetUniformLocation(program, uniform.getKey());
            float[] v = uniform.getValue();
            if (v.length == 1) GLES20.glUniform1f(location, v[0]);
            else if (v.length == 2) GLES20.glUniform2fv(location, 1, v, 0);
            else if (v.length == 3) GLES20.glUniform3fv(location, 1, v, 0);
            else GLES20.glUniform4fv(location, 1, v, 0);
        }
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        int positionLocation = GLES20.glGetAttribLocation(program, "position");
        int coordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GlBuffers.drawQuad(positionLocation, GlBuffers.VERTEX_BUFFER, coordinateLocation, textureBuffer);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
            // Back to the default, which the other filters rely on when they enable blending.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * Frees the program; the textures belong to the caller. A second call does nothing.
     */
    public void release() {
        if (program == 0) return;
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
