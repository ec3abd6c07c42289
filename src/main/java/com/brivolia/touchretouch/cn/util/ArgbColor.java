/*
 * Plain holder of four public channels; the constructor order is red, green, blue, alpha, and no
 * range is checked.
 */
package com.brivolia.touchretouch.cn.util;

/**
 * Mutable colour channels, each 0..255, used by CircleRetouch.
 */
public class ArgbColor {
    public int red;
    public int green;
    public int blue;
    public int alpha;

    public ArgbColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
