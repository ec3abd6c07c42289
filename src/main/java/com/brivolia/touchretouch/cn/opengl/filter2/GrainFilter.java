package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

/**
 * Film grain: monochrome noise; progress 0 leaves the picture as it is.
 */
public class GrainFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_grain_fs);
    private int grainLocation;
    private float grain = 0.0f;

    public GrainFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * The uniform is sent on every draw, so setProgress only stores the value.
     */
    @Override
    protected void onDrawSetup() {
        setFloat(grainLocation, grain);
    }

    @Override
    public void onInit() {
        super.onInit();
        grainLocation = GLES20.glGetUniformLocation(getProgram(), "grain");
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        grain = range(progress, 0.0f, 0.25f);
    }
}
