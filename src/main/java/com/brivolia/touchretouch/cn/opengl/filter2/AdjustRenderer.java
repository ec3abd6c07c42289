package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.bean.Adjust;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies one Adjust to a texture: a pass for each adjustment away from its resting value (50, or
 * 0 for fade, glow, vignette, grain and hue), in a fixed order, through two framebuffers of the
 * output size. Built, drawn and released on the GL thread; setAdjust and reset may be called from
 * any thread and take effect at the next draw.
 */
public class AdjustRenderer {
    private StructureBlcFilter structureFilter;
    private VibrancePubFilter vibranceFilter;
    private final ExposureFilter exposureFilter = new ExposureFilter();
    private final BrightnessFilter brightnessFilter = new BrightnessFilter();
    private final ContrastFilter contrastFilter = new ContrastFilter();
    private final ShadowHighlightFilter shadowHighlightFilter = new ShadowHighlightFilter();
    private final WhiteBalanceFilter whiteBalanceFilter = new WhiteBalanceFilter();
    private final HslFilter hslFilter = new HslFilter();
    private final SaturationFilter saturationFilter = new SaturationFilter();
    private final HueFilter hueFilter = new HueFilter();
    private final FadeFilter fadeFilter = new FadeFilter();
    private final SharpenFilter sharpenFilter = new SharpenFilter();
    private final GlowFilter glowFilter = new GlowFilter();
    private final VignetteFilter vignetteFilter = new VignetteFilter();
    private final GrainFilter grainFilter = new GrainFilter();

    private final List<GlShaderFilter> passes = new ArrayList<>();
    private final FrameBuffer[] frameBuffers = {new FrameBuffer(), new FrameBuffer()};
    private volatile Adjust adjust = new Adjust();
    private volatile boolean resetPending;
    private int width;
    private int height;

    public AdjustRenderer() {
        createCachingFilters();
        GlShaderFilter[] filters = {exposureFilter, brightnessFilter, contrastFilter, shadowHighlightFilter,
                whiteBalanceFilter, hslFilter, saturationFilter, hueFilter, fadeFilter, sharpenFilter, glowFilter,
                vignetteFilter, grainFilter};
        for (GlShaderFilter filter : filters) {
            filter.init();
        }
    }

    /**
     * Structure keeps a texture made from its input at its first draw (the detail layer), and
     * vibrance one made from its current input texture (the blurred copy), so both are made anew
     * for a new picture.
     */
    private void createCachingFilters() {
        structureFilter = new StructureBlcFilter();
        vibranceFilter = new VibrancePubFilter();
        structureFilter.init();
        vibranceFilter.init();
        structureFilter.onOutputSizeChanged(width, height);
        vibranceFilter.onOutputSizeChanged(width, height);
    }

    public void setAdjust(Adjust adjust) {
        this.adjust = adjust;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        GlShaderFilter[] filters = {structureFilter, vibranceFilter, exposureFilter, brightnessFilter, contrastFilter,
                shadowHighlightFilter, whiteBalanceFilter, hslFilter, saturationFilter, hueFilter, fadeFilter,
                sharpenFilter, glowFilter, vignetteFilter, grainFilter};
        for (GlShaderFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    /**
     * Draws textureId through the passes the adjustment needs and returns the texture holding the
     * result, or textureId itself when every value rests. The first pass takes the given buffers.
     * The caller's framebuffer binding and viewport are kept.
     */
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (resetPending) {
            resetPending = false;
            structureFilter.destroy();
            vibranceFilter.destroy();
            createCachingFilters();
        }
        Adjust adjust = this.adjust;
        passes.clear();
        // Structure comes first, so its detail layer is taken from the picture itself.
        if (adjust.structureProgress != 50) {
            structureFilter.setProgress(adjust.structureProgress);
            passes.add(structureFilter);
        }
        if (adjust.vibranceProgress != 50) {
            vibranceFilter.setProgress(adjust.vibranceProgress);
            passes.add(vibranceFilter);
        }
        if (adjust.exposureProgress != 50) {
            exposureFilter.setProgress(adjust.exposureProgress);
            passes.add(exposureFilter);
        }
        if (adjust.brightnessProgress != 50) {
            brightnessFilter.setProgress(adjust.brightnessProgress);
            passes.add(brightnessFilter);
        }
        if (adjust.contrastProgress != 50) {
            contrastFilter.setProgress(adjust.contrastProgress);
            passes.add(contrastFilter);
        }
        if (adjust.highlightsProgress != 50 || adjust.shadowsProgress != 50) {
            // Mode 0 sets the highlights, mode 1 the shadows.
            shadowHighlightFilter.setMode(0);
            shadowHighlightFilter.setProgress(adjust.highlightsProgress);
            shadowHighlightFilter.setMode(1);
            shadowHighlightFilter.setProgress(adjust.shadowsProgress);
            passes.add(shadowHighlightFilter);
        }
        if (adjust.tempProgress != 50 || adjust.tintProgress != 50) {
            // Mode 1 sets the temperature, mode 0 the tint.
            whiteBalanceFilter.setMode(1);
            whiteBalanceFilter.setProgress(adjust.tempProgress);
            whiteBalanceFilter.setMode(0);
            whiteBalanceFilter.setProgress(adjust.tintProgress);
            passes.add(whiteBalanceFilter);
        }
        for (float value : adjust.hsl.paramHSL) {
            if (value != 0.5f) {
                hslFilter.setValues(adjust.hsl.paramHSL);
                passes.add(hslFilter);
                break;
            }
        }
        if (adjust.saturationProgress != 50) {
            saturationFilter.setProgress(adjust.saturationProgress);
            passes.add(saturationFilter);
        }
        if (adjust.hueProgress != 0) {
            hueFilter.setProgress(adjust.hueProgress);
            passes.add(hueFilter);
        }
        if (adjust.fadeProgress != 0) {
            fadeFilter.setProgress(adjust.fadeProgress);
            passes.add(fadeFilter);
        }
        if (adjust.sharpenProgress != 50) {
            sharpenFilter.setProgress(adjust.sharpenProgress);
            passes.add(sharpenFilter);
        }
        if (adjust.glowProgress != 0) {
            glowFilter.setProgress(adjust.glowProgress);
            passes.add(glowFilter);
        }
        if (adjust.vignetteProgress != 0) {
            vignetteFilter.setProgress(adjust.vignetteProgress);
            passes.add(vignetteFilter);
        }
        if (adjust.grainProgress != 0) {
            grainFilter.setProgress(adjust.grainProgress);
            passes.add(grainFilter);
        }
        if (passes.isEmpty()) {
            return textureId;
        }
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int input = textureId;
        for (int i = 0; i < passes.size(); i++) {
            FrameBuffer frameBuffer = frameBuffers[i % 2];
            frameBuffer.bind(width, height);
            GLES20.glViewport(0, 0, width, height);
            passes.get(i).onDrawFrame(input, i == 0 ? vertexBuffer : null, i == 0 ? textureBuffer : null);
            frameBuffer.unbind();
            input = frameBuffer.getTexture();
        }
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        return input;
    }

    /**
     * For a new picture: the next draw starts structure and vibrance afresh.
     */
    public void reset() {
        resetPending = true;
    }

    public void release() {
        GlShaderFilter[] filters = {structureFilter, vibranceFilter, exposureFilter, brightnessFilter, contrastFilter,
                shadowHighlightFilter, whiteBalanceFilter, hslFilter, saturationFilter, hueFilter, fadeFilter,
                sharpenFilter, glowFilter, vignetteFilter, grainFilter};
        for (GlShaderFilter filter : filters) {
            filter.destroy();
        }
        for (FrameBuffer frameBuffer : frameBuffers) {
            frameBuffer.release();
        }
    }
}
