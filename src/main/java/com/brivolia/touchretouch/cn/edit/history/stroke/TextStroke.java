package com.brivolia.touchretouch.cn.edit.history.stroke;

public class TextStroke extends StrokeBase {
    public int toolMode;
    public String maskPathBefore;
    public String maskPathAfter;

    /**
     * Sets type 5 and stores the tool and the mask paths before and after, unchecked.
     */
    public TextStroke(int toolMode, String maskPathBefore, String maskPathAfter) {
        this.type = 5;
        this.toolMode = toolMode;
        this.maskPathBefore = maskPathBefore;
        this.maskPathAfter = maskPathAfter;
    }
}
