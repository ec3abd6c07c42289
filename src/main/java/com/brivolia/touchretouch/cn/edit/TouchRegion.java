package com.brivolia.touchretouch.cn.edit;

import com.brivolia.touchretouch.cn.bean.Circle;

import java.util.List;

/**
 * Holds one of two kinds of step: the algorithm and picture path before and after a repair, or a
 * picture path with its circles. Fields the chosen constructor skips stay 0 or null.
 */
public class TouchRegion {
    public int algorithmBefore;
    public int algorithmAfter;
    public int type;
    public String imagePathBefore, imagePathAfter;
    public String imagePath;
    public List<Circle> circles;

    public TouchRegion(int type, int algorithmBefore, int algorithmAfter, String imagePathBefore, String imagePathAfter) {
        this.algorithmBefore = algorithmBefore;
        this.algorithmAfter = algorithmAfter;
        this.type = type;
        this.imagePathBefore = imagePathBefore;
        this.imagePathAfter = imagePathAfter;
    }

    public TouchRegion(int type, String imagePath, List<Circle> circles) {
        this.type = type;
        this.imagePath = imagePath;
        this.circles = circles;
    }
}
