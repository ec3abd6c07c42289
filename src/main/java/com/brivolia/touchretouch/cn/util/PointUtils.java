/*
 * Small helpers for 2D points: straight-line distance, and the direction of a point from the
 * origin in degrees, from 0 up to 360.
 */
package com.brivolia.touchretouch.cn.util;

import android.graphics.PointF;

public class PointUtils {

    public static float distance(PointF a, PointF b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Example: (0, -1) gives atan2 -90, which is shifted to 270.
     */
    public static float angle(PointF p) {
        float angle = (float) (Math.atan2(p.y, p.x) * 180 / Math.PI);
        return angle < 0 ? angle + 360 : angle;
    }
}
