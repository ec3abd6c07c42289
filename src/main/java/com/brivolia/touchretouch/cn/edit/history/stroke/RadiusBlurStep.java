package com.brivolia.touchretouch.cn.edit.history.stroke;

public class RadiusBlurStep extends RectStroke {

    /**
     * Sets type 3, a smart blur step; the fields are used as in PixelBlurStep.
     */
    public RadiusBlurStep(int left, int top, int right, int bottom, int rotation) {
        super(left, top, right, bottom, rotation);
        this.type = 3;
    }

}
