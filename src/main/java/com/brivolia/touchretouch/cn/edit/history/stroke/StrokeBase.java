/*
 * Base for stroke records; only holds a public int type, default 0.
 */
package com.brivolia.touchretouch.cn.edit.history.stroke;

public class StrokeBase {
    public int type;
}
