package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

/**
 * Adds brightness to every channel; progress 50 leaves the picture as it is.
 */
public class BrightnessFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_brightness_fs);
    private int brightnessLocation;
    private float brightness = 0.0f;

    public BrightnessFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * The uniform is sent on every draw, so setProgress only stores the value.
     */
    @Override
    protected void onDrawSetup() {
        setFloat(brightnessLocation, brightness);
    }

    @Override
    public void onInit() {
        super.onInit();
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        brightness = range(progress, -0.25f, 0.25f);
    }
}
