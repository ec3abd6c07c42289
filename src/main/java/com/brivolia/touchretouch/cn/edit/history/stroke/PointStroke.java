/*
 * Holds a center point, scale and rotation in degrees; the copy constructor builds a new PointF,
 * so the copy never shares the source's center.
 */
package com.brivolia.touchretouch.cn.edit.history.stroke;

import android.graphics.PointF;

public class PointStroke extends StrokeBase {
    public PointF center;
    public float scale;
    public float rotationDegrees;

    public PointStroke(PointF center, float scale, float rotationDegrees) {
        this.center = center;
        this.scale = scale;
        this.rotationDegrees = rotationDegrees;
    }

    public PointStroke(PointStroke stroke) {
        // A null center stays null, but a null stroke argument throws NullPointerException.
        if (stroke.center != null) {
            this.center = new PointF(stroke.center.x, stroke.center.y);
        }
        this.scale = stroke.scale;
        this.rotationDegrees = stroke.rotationDegrees;
    }
}
