package com.brivolia.touchretouch.cn.opengl.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Bitmap upload. The bitmap's first row lands at t = 0.
 */
public class TextureUtils {

    /**
     * A new texture, bound on the active unit: linear filtering, edges clamped, no pixels yet.
     */
    public static int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Uploads into usedTexId, or into a new texture when usedTexId is -1 or 0 (0 is never a
     * texture name). The texture is left bound on the active unit. A null bitmap uploads nothing
     * and returns usedTexId. recycle recycles the bitmap after the upload.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        if (bitmap == null) {
            return usedTexId;
        }
        int textureId = usedTexId;
        if (textureId <= 0) {
            textureId = createTexture();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // texImage2D rather than texSubImage2D, so a reused texture may change size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }
}
