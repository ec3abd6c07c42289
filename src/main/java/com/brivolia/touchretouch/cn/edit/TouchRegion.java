package com.brivolia.touchretouch.cn.edit;

import com.brivolia.touchretouch.cn.bean.Circle;

import java.util.List;

/**
 * Holds one of two shapes of data: offsets, path and name, or a label with circles. Fields the
 * chosen constructor skips stay 0 or null.
 */
public class TouchRegion {
    public int offsetX;
    public int offsetY;
    public int type;
    public String path, name;
    public String label;
    public List<Circle> circles;

    public TouchRegion(int type, int offsetX, int offsetY, String path, String name) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.type = type;
        this.path = path;
        this.name = name;
    }

    public TouchRegion(int type, String label, List<Circle> circles) {
        this.type = type;
        this.label = label;
        this.circles = circles;
    }
}
