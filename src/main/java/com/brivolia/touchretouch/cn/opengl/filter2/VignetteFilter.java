/*
 * Shades the image edges toward a colour with the filter_vignette_fs shader, writing the center,
 * colour, start and end uniforms on every draw. The defaults are center (0.5, 0.5), black, start
 * 0.7 and end 0.8. setProgress changes only start, and the new value takes effect on the next
 * draw.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class VignetteFilter extends GlShaderFilter {
    public static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_vignette_fs);

    private int centerLocation;
    private int colorLocation;
    private PointF center;
    /**
     * Sent with setFloatVec3, so it is expected to hold three components.
     */
    private float[] color;
    private float end;
    private float start;
    private int endLocation;
    private int startLocation;


    public VignetteFilter() {
        this(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.7f, 0.8f);
    }

    /**
     * center and color are stored as given, so later changes the caller makes to those objects
     * show up at the next draw.
     */
    public VignetteFilter(PointF center, float[] color, float start, float end) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
        this.center = center;
        this.color = color;
        this.start = start;
        this.end = end;
    }

    private void setCenter(PointF center) {
        this.center = center;
    }

    private void setColor(float[] color) {
        this.color = color;
    }

    private void setEnd(float end) {
        this.end = end;
    }

    private void setStart(float start) {
        this.start = start;
    }

    @Override
    protected void onDrawSetup() {
        // All four uniforms are rewritten on each draw from the stored fields.
        setPoint(centerLocation, center);
        setFloatVec3(colorLocation, color);
        setFloat(startLocation, start);
        setFloat(endLocation, end);
    }

    @Override
    public void onInit() {
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        startLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        endLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The setters only assign fields, so no uniform is written here.
        GLES20.glUseProgram(getProgram());
        setCenter(center);
        setColor(color);
        setStart(start);
        setEnd(end);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Maps progress to start linearly: 0 gives 0.7, 50 gives 0.35 and 100 gives 0. end stays
        // at its value.
        setStart((100 - progress) / 100.0f * 0.7f + 0.0f);
    }
}
