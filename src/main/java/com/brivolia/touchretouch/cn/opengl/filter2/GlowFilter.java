/*
 * Adds a glow by blending each frame with a blurred copy of itself. An inner GlBlurFilter with a
 * fixed radius goes through the same lifecycle as this filter: init, initialized, size changes and
 * destroy are each passed on to it. On every draw the blur runs first, and the blend shader then
 * mixes the original with the blurred texture at a strength set by intensity.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

/**
 * Glow: the input is blurred on every draw and laid over itself in screen mode; progress 0 leaves
 * the picture as it is.
 */
public class GlowFilter extends BitmapFilter {
    private int intensityLocation;
    private float intensity = 0f;
    /**
     * The blur radius is fixed at construction; only the blend strength follows the slider.
     */
    private GlBlurFilter blurFilter;

    public GlowFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.filter_glow_fs));
        blurFilter = new GlBlurFilter(3f);
        blurFilter.drawToScreen = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        blurFilter.destroy();
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The blurred copy lives in the blur filter's own framebuffer, which BitmapFilter binds as
        // the second input.
        this.textureId = blurFilter.onDrawFrame(textureId, vertexBuffer, textureBuffer);
        // The untouched textureId, not the blurred one, goes in as the main input, so the shader
        // mixes the sharp picture with the blurred copy.
        return super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    protected void onDrawSetup() {
        super.onDrawSetup();
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        // Passed on so the inner blur has its own program ready before the first onDrawFrame.
        blurFilter.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        blurFilter.onInitialized();
    }

    @Override
    public void onOutputSizeChanged(int outWidth, int outHeight) {
        super.onOutputSizeChanged(outWidth, outHeight);
        // This keeps the blur output the same size as this filter's output, so the two inputs line
        // up pixel for pixel.
        blurFilter.onOutputSizeChanged(outWidth, outHeight);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // At most 0.6, so even at progress 100 the blurred layer never gets full weight.
        intensity = range(progress, 0f, 0.6f);
    }
}
