/*
 * Changes exposure in one GPU shader pass. setProgress maps the slider value to a float, onInit
 * finds the uniform after the program is linked, and onDrawSetup uploads the float on every draw,
 * so onInit must come before the first draw.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

/**
 * Exposure in stops, -1..1; progress 50 leaves the picture as it is.
 */
public class ExposureFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_exposure_fs);
    private int exposureLocation;
    /**
     * Zero is the middle of the -1..1 range, so an unset filter leaves the picture unchanged.
     */
    private float exposure = 0.0f;

    public ExposureFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * The uniform is sent on every draw, so setProgress only stores the value.
     */
    @Override
    protected void onDrawSetup() {
        setFloat(exposureLocation, exposure);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This runs after super.onInit() because it needs the linked program; the name must match
        // the uniform in filter_exposure_fs.
        exposureLocation = GLES20.glGetUniformLocation(getProgram(), "exposure");
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // The range is symmetric around 0, and the value is sent to the shader on the next draw.
        exposure = range(progress, -1.0f, 1.0f);
    }
}
