/*
 * Pairs a rectangle, a region and a scale factor, stored by reference through plain getters and
 * setters.
 */
package com.brivolia.touchretouch.cn.bean;

import android.graphics.RectF;
import android.graphics.Region;

public class RegionBean {
    private RectF rectF;
    private Region region;
    private float scale;

    public RectF getRectF() {
        return rectF;
    }

    public Region getRegion() {
        return region;
    }

    public float getScale() {
        return scale;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
