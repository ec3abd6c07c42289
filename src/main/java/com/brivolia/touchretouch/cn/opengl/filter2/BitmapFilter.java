/*
 * Draws a second image, held as a Bitmap, into the shader's inputImageTexture2 sampler on texture
 * unit 3 alongside the usual input. setBitmap stores the bitmap and queues its upload with
 * runOnDraw, so the GL work happens later on the draw side. onInitialized queues a stored bitmap
 * again for the case where it was set before GL was ready. onDrawSetup binds textureId on every
 * draw, and onDestroy deletes it.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.filter.Rotation;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureRotationUtils;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BitmapFilter extends GlShaderFilter {
    private Bitmap bitmap;
    /**
     * GL id of the second-input texture: 0 until a queued upload has run, and 0 again after
     * onDestroy.
     */
    public int textureId = 0;
    private int texture2Location;

    /**
     * Starts with the NORMAL rotation, unflipped, and marks the filter as non-standard.
     */
    public BitmapFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        setRotation(Rotation.NORMAL, false, false);
        standardFilter = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = 0;
    }

    @Override
    public void onInit() {
        super.onInit();
        GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        // Sampler location that onDrawSetup points at unit 3.
        texture2Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    /**
     * Binds the second input, textureId, to unit 3 for inputImageTexture2. Done here rather than
     * in onDrawArraysPre, which the subclasses override without calling super.
     */
    @Override
    protected void onDrawSetup() {
        super.onDrawSetup();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(texture2Location, 3);
    }

    /**
     * A bitmap set before GL initialisation is queued again here, unless it has been recycled
     * since.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap, true);
        }
    }

    /**
     * A recycled bitmap is ignored. A null one clears the stored bitmap but queues nothing, so
     * textureId keeps the old texture. Otherwise the upload is queued, flag is forwarded to
     * TextureUtils.loadTexture together with the current id, and the id it returns is stored.
     */
    public void setBitmap(final Bitmap bitmap, final boolean flag) {
        if (bitmap == null || !bitmap.isRecycled()) {
            this.bitmap = bitmap;
            if (bitmap != null) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the bitmap may be recycled between queuing and
                        // running.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                            textureId = TextureUtils.loadTexture(bitmap, textureId, flag);
                        }
                    }
                });
            }
        }
    }

    public void setRotation(Rotation rotation, boolean flip0, boolean flip1) {
        float[] coords = TextureRotationUtils.getRotation(rotation, flip0, flip1);
        // Sized for four (s, t) pairs: 8 floats of 4 bytes each.
        FloatBuffer buffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        ((Buffer) buffer).flip();
    }
}
