/*
 * Base for two-pass shaders, where the first pass samples along x and the second along y.
 * Subclasses supply getHorizontalOffset and getVerticalOffset. applyTexelOffsets turns those
 * offsets into texture-space steps by dividing by the output size. It runs after init and again on
 * every size change, so the steps follow the current output dimensions.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;

public abstract class TwoPassFilter extends FilterPair {
    /**
     * The first filter gets only a width step and the second only a height step. Each program is
     * made current before its uniforms are written, because uniform writes go to the program in
     * use.
     */
    protected void applyTexelOffsets() {
        float horizontalOffset = getHorizontalOffset();
        GlShaderFilter firstFilter = getFilters().get(0);
        GLES20.glUseProgram(firstFilter.getProgram());
        int locHorizontal = GLES20.glGetUniformLocation(firstFilter.getProgram(), "texelWidthOffset");
        int locVertical = GLES20.glGetUniformLocation(firstFilter.getProgram(), "texelHeightOffset");
        // An offset of 1.5 at a width of 1080 gives about 0.00139 in texture coordinates.
        firstFilter.setFloat(locHorizontal, horizontalOffset / getOutputWidth());
        firstFilter.setFloat(locVertical, 0.0f);

        float verticalOffset = getVerticalOffset();
        GlShaderFilter secondFilter = getFilters().get(1);
        GLES20.glUseProgram(secondFilter.getProgram());
        locHorizontal = GLES20.glGetUniformLocation(secondFilter.getProgram(), "texelWidthOffset");
        locVertical = GLES20.glGetUniformLocation(secondFilter.getProgram(), "texelHeightOffset");
        secondFilter.setFloat(locHorizontal, 0.0f);
        secondFilter.setFloat(locVertical, verticalOffset / getOutputHeight());
    }

    public TwoPassFilter(String vs0, String fs0, String vs1, String fs1) {
        super(vs0, fs0, vs1, fs1);
        standardFilter = false;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Offsets set here use whatever output size is known at init; onOutputSizeChanged
        // recomputes them.
        applyTexelOffsets();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        applyTexelOffsets();
    }

    public TwoPassFilter(String vertexShader, String fragmentShader) {
        // Uses the same vertex and fragment shaders for both passes.
        this(vertexShader, fragmentShader, vertexShader, fragmentShader);
    }

    public abstract float getHorizontalOffset();

    public abstract float getVerticalOffset();
}
