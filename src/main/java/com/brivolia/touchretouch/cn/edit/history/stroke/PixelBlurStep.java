package com.brivolia.touchretouch.cn.edit.history.stroke;

public class PixelBlurStep extends RectStroke {

    /**
     * Sets type 1, a normal blur step: the tool it came from, and the old and new intensity and
     * smoothness.
     */
    public PixelBlurStep(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter) {
        super(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter);
        this.type = 1;
    }

}
