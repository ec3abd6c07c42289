package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

/**
 * Fades the picture towards a flat grey range; progress 0 leaves it as it is.
 */
public class FadeFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_fade_fs);
    private int fadeLocation;
    private float fade = 0.0f;

    public FadeFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * The uniform is sent on every draw, so setProgress only stores the value.
     */
    @Override
    protected void onDrawSetup() {
        setFloat(fadeLocation, fade);
    }

    @Override
    public void onInit() {
        super.onInit();
        fadeLocation = GLES20.glGetUniformLocation(getProgram(), "fade");
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        fade = range(progress, 0.0f, 1.0f);
    }
}
