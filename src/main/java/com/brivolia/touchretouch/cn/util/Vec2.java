/*
 * A mutable 2D point with Euclidean distance helpers.
 */
package com.brivolia.touchretouch.cn.util;

public class Vec2 {
    public float x, y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(float x, float y) {
        return (float) Math.sqrt((this.x - x) * (this.x - x) + (this.y - y) * (this.y - y));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Square root of the summed squared differences: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
