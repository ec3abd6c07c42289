package com.brivolia.touchretouch.cn.bean;

import android.graphics.PointF;

/**
 * One point of a mask stroke, in mask-view pixels, with the brush radius and edit type in effect
 * when it was added.
 */
public class TouchPoint {
    public PointF p;
    public float radius;
    public int editType;

    public TouchPoint(PointF p, float radius, int editType) {
        this.p = p;
        this.radius = radius;
        this.editType = editType;
    }
}
