/*
 * Stores a tool mode and before and after pairs of intensity and smoothing; type keeps
 * StrokeBase's default 0 unless a subclass sets it.
 */
package com.brivolia.touchretouch.cn.edit.history.stroke;

public class RectStroke extends StrokeBase {
    public int toolMode;
    public int intensityBefore;
    public int intensityAfter;
    public int smoothBefore;
    public int smoothAfter;

    /**
     * Stores the values as given, unchecked.
     */
    public RectStroke(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter) {
        this.toolMode = toolMode;
        this.intensityBefore = intensityBefore;
        this.intensityAfter = intensityAfter;
        this.smoothBefore = smoothBefore;
        this.smoothAfter = smoothAfter;
    }

}
