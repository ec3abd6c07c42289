package com.brivolia.touchretouch.cn.edit.history.stroke;

import android.graphics.PointF;

public class PointStroke extends StrokeBase {
    public PointF center;
    public float radius;
    public float strength;

    public PointStroke(PointF center, float radius, float strength) {
        this.center = center;
        this.radius = radius;
        this.strength = strength;
    }

    /**
     * Gives the copy its own PointF, so moving it leaves the source unchanged. A null center stays
     * null, and type is not copied.
     */
    public PointStroke(PointStroke stroke) {
        if (stroke.center != null) {
            this.center = new PointF(stroke.center.x, stroke.center.y);
        }
        this.radius = stroke.radius;
        this.strength = stroke.strength;
    }
}
