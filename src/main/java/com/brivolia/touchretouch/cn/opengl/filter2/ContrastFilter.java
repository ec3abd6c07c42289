/*
 * Sets picture contrast in one GPU shader pass. setProgress turns the slider value into a float
 * field, onInit looks up the shader uniform once the program is linked, and onDrawSetup sends the
 * stored float on every draw. onInit has to run before the first draw so that contrastLocation
 * names the real uniform.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

/**
 * Contrast around mid grey, 0.5..1.5; progress 50 leaves the picture as it is.
 */
public class ContrastFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_contrast_fs);
    private int contrastLocation;
    /**
     * This is the middle of the 0.5..1.5 range, the value progress 50 gives, so drawing before any
     * setProgress call leaves the picture as it is.
     */
    private float contrast = 1.0f;

    public ContrastFilter() {
        // The vertex shader only passes the quad position through and hands the texture coordinate
        // to the fragment shader as textureCoordinate; all of the contrast work is in the raw
        // fragment shader.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * The uniform is sent on every draw, so setProgress only stores the value.
     */
    @Override
    protected void onDrawSetup() {
        setFloat(contrastLocation, contrast);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This needs the linked program, so it comes after super.onInit(); the name must match the
        // uniform declared in filter_contrast_fs.
        contrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Only the field changes here; the new value reaches the GPU on the next draw, through
        // onDrawSetup.
        contrast = range(progress, 0.5f, 1.5f);
    }
}
