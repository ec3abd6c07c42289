package com.brivolia.touchretouch.cn.bean;

/**
 * One retouched circle, in bitmap coordinates.
 */
public class Circle {
    public float x;
    public float y;
    public float radius;

    public Circle(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }
}
