package com.brivolia.touchretouch.cn.opengl.filter;

/**
 * How the input picture is turned when it is drawn: not at all, or by 90, 180 or 270 degrees.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
