package com.brivolia.touchretouch.cn.edit.history.stroke;

public class RectStroke extends StrokeBase {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int rotation;

    /**
     * Stores the edges as given, with no check that left ≤ right or top ≤ bottom.
     */
    public RectStroke(int left, int top, int right, int bottom, int rotation) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.rotation = rotation;
    }

}
