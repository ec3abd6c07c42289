package com.brivolia.touchretouch.cn.edit.history.stroke;

public class PixelBlurStep extends RectStroke {

    /**
     * Sets type 1, a normal blur step. left holds the tool it came from, top and right the old
     * and new intensity, bottom and rotation the old and new smoothness.
     */
    public PixelBlurStep(int left, int top, int right, int bottom, int rotation) {
        super(left, top, right, bottom, rotation);
        this.type = 1;
    }

}
