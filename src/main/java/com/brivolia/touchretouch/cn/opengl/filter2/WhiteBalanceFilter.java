/*
 * Shifts white balance with the filter_white_balance_fs shader through its tint and temperature
 * uniforms, both 0 at first. onDrawSetup writes both on every draw. setProgress updates one of
 * them depending on mode, and the result shows on the next draw. The public fields can also be
 * assigned directly and are picked up in the same way.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class WhiteBalanceFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_white_balance_fs);
    private int temperatureLocation;
    public float temperature;
    private int tintLocation;
    public float tint;
    /**
     * 0 makes setProgress set tint, 1 makes it set temperature, and any other value leaves both
     * unchanged.
     */
    private int mode = 0;

    public WhiteBalanceFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
        this.temperature = 0.0f;
        this.tint = 0.0f;
    }

    private void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    private void setTint(float tint) {
        this.tint = tint;
    }

    @Override
    protected void onDrawSetup() {
        setFloat(tintLocation, tint);
        setFloat(temperatureLocation, temperature);
    }

    @Override
    public void onInit() {
        super.onInit();
        temperatureLocation = GLES20.glGetUniformLocation(getProgram(), "temperature");
        tintLocation = GLES20.glGetUniformLocation(getProgram(), "tint");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Reassigns the current values; the uniforms are written at draw time.
        setTemperature(temperature);
        setTint(tint);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        if (mode == 0) {
            // Tint and temperature both pass the bounds -0.3 and 0.3 to range, with 0 in the
            // middle.
            setTint(range(progress, -0.3f, 0.3f));
        } else if (mode == 1) {
            setTemperature(range(progress, -0.3f, 0.3f));
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
