/*
 * Runs a two-pass effect. On the first draw, the diff pass renders the input into an offscreen
 * framebuffer, and the resulting texture is kept in textureId2. That texture is handed to the base
 * class through its textureId field, while the original input is still passed as the argument. The
 * cached diff result is reused on every later draw until releaseTexture or onDestroy clears it, so
 * a new input or size takes effect only after releaseTexture. Init, initialized, size and destroy
 * calls are all forwarded to the diff filter.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

public class StructureBlcFilter extends BitmapFilter {

    private StructureBlcDiffFilter diffFilter;
    private int intensityLocation;

    private int textureId2 = 0;
    private FrameBuffer frameBuffer;
    private float intensity = 1f;

    public StructureBlcFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.filter_structure_blc_fs));
        drawToScreen = false;
        diffFilter = new StructureBlcDiffFilter();
        diffFilter.drawToScreen = false;
        // Overrides the field initializer, so the effect starts at intensity 0 until setProgress
        // runs.
        intensity = 0;
        frameBuffer = new FrameBuffer();
    }

    private void applyIntensity(float intensity) {
        this.intensity = intensity;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // GL ignores texture name 0, so this call has no effect when nothing was cached.
        GLES20.glDeleteTextures(1, new int[]{textureId2}, 0);
        textureId2 = 0;
        diffFilter.destroy();
        if (frameBuffer != null) {
            frameBuffer.release();
        }
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (textureId2 == 0) {
            // The framebuffer is sized to the current output, and the clear and viewport calls
            // come after the bind so they apply to the offscreen target.
            frameBuffer.bind(getOutputWidth(), getOutputHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());

            diffFilter.onDrawFrame(textureId, vertexBuffer, textureBuffer);

            frameBuffer.unbind();
            // From here textureId2 is non-zero, which skips the diff pass on every later frame.
            textureId2 = frameBuffer.getTexture();
        }
        this.textureId = textureId2;
        return super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    protected void onDrawArraysPre() {
        // Runs on each draw, so an intensity set between frames reaches the shader on the next
        // frame.
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        // The diff filter gets its program and uniform locations here, and its onOutputSizeChanged
        // relies on them.
        diffFilter.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        diffFilter.onInitialized();
    }

    @Override
    public void onOutputSizeChanged(int outWidth, int outHeight) {
        super.onOutputSizeChanged(outWidth, outHeight);
        diffFilter.onOutputSizeChanged(outWidth, outHeight);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // range is given the bounds -1.5 and 1.5; the result is only stored here and is uploaded
        // on the next draw.
        applyIntensity(range(progress, -1.5f, 1.5f));
    }

    public void releaseTexture() {
        // Frees the cached diff texture and resets the id to 0, so the next onDrawFrame runs the
        // diff pass again.
        GLES20.glDeleteTextures(1, new int[]{textureId2}, 0);
        textureId2 = 0;
    }
}
