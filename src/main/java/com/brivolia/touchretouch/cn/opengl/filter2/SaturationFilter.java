/*
 * Scales colour saturation with the filter_saturation_fs shader through a single saturation
 * uniform. The value starts at 1.0. Unlike most filters here it writes the uniform at once, from
 * onInitialized and setProgress, rather than at draw time.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class SaturationFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_saturation_fs);
    private int saturationLocation;
    private float saturation = 1.0f;

    public SaturationFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    /**
     * Uniform writes go to the program in use, so this program is made current first. That matters
     * because this runs outside the draw path.
     */
    private void setSaturation(float saturation) {
        this.saturation = saturation;
        GLES20.glUseProgram(getProgram());
        setFloat(saturationLocation, this.saturation);
    }

    @Override
    public void onInit() {
        super.onInit();
        saturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(saturation);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Passes the bounds 0 and 2 to range. The default of 1.0 sits in the middle of that span.
        setSaturation(range(progress, 0.0f, 2.0f));
    }
}
