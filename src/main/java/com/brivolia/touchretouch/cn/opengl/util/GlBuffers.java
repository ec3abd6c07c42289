package com.brivolia.touchretouch.cn.opengl.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.prilaren.utils.FileUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared quad buffers, matrices, program building and raw shader text. Every buffer holds x,y
 * pairs for the 4 strip vertices (-1,-1), (-1,1), (1,-1), (1,1).
 */
public class GlBuffers {

    /**
     * Texture coordinates map (s, t) = ((x+1)/2, (y+1)/2), so a pass from one texture into a
     * framebuffer keeps texel rows where they are: a bitmap's first row stays at t = 0.
     */
    public static final FloatBuffer VERTEX_BUFFER = createFloatBuffer(new float[]{
            -1f, -1f,
            -1f, 1f,
            1f, -1f,
            1f, 1f,
    });
    public static final FloatBuffer TEXTURE_BUFFER = createFloatBuffer(new float[]{
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f,
    });
    /**
     * v flipped: a texture whose first row is at t = 0 shows that row at the top of the target.
     */
    public static final FloatBuffer FLIP_TEXTURE_BUFFER = createFloatBuffer(new float[]{
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f,
    });

    public static final float[] IDENTITY_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
    };
    /**
     * Column-major; maps t to 1 - t.
     */
    public static final float[] FLIP_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f,
    };

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    /**
     * Draws the four-vertex strip from the two 2D attributes, with the program and its textures
     * and uniforms already set; the attributes are disabled again after.
     */
    public static void drawQuad(int positionAttrib, FloatBuffer vertexBuffer, int texCoordAttrib, FloatBuffer textureBuffer) {
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link; the log says why.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Linked programs keep working after their shaders are flagged for deletion.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlBuffers", "createProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlBuffers", "loadShader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Reads a res/raw text through MyApplication.appContext, so the application must be created
     * first. Returns null if the resource cannot be read.
     */
    public static String readRawResource(int rawId) {
        try {
            return FileUtil.readStream(MyApplication.appContext.getResources().openRawResource(rawId));
        } catch (IOException e) {
            Log.e("GlBuffers", "readRawResource: ", e);
            return null;
        }
    }

    /**
     * A new texture holding the bitmap; the bitmap is kept.
     */
    public static int loadTexture(Bitmap bitmap) {
        return TextureUtils.loadTexture(bitmap, -1, false);
    }
}
