package com.brivolia.touchretouch.cn.edit.history.stroke;

public class RadiusBlurStep extends RectStroke {

    /**
     * Sets type 3, a smart blur step; the fields are used as in PixelBlurStep.
     */
    public RadiusBlurStep(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter) {
        super(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter);
        this.type = 3;
    }

}
