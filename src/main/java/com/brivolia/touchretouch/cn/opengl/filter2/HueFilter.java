/*
 * Rotates hue in the filter_hue_fs fragment shader. setProgress turns a progress value into
 * degrees and stores it in hue. On each draw, onDrawSetup converts that value to radians and
 * writes it to the hueAdjust uniform, so a change shows from the next draw on.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

public class HueFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_hue_fs);
    private int hueLocation;
    private float hue = 0.0f;

    public HueFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    private void setHue(float hue) {
        this.hue = hue;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        return super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * hue is reduced modulo 360 before conversion: 450 gives 90 degrees, about 1.5708 radians.
     * Java's % keeps the sign, so -90 stays -90, about -1.5708.
     */
    @Override
    protected void onDrawSetup() {
        // Degrees to radians
        setFloat(hueLocation, hue % 360.0f * 3.1415927f / 180.0f);
    }

    @Override
    public void onInit() {
        super.onInit();
        hueLocation = GLES20.glGetUniformLocation(getProgram(), "hueAdjust");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Reassigns the stored hue; the uniform itself is written at draw time.
        setHue(hue);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // The bounds handed to range are 360 first and 0 second, in that order.
        setHue(range(progress, 360.0f, 0.0f));
    }
}
