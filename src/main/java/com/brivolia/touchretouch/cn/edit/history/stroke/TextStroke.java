package com.brivolia.touchretouch.cn.edit.history.stroke;

public class TextStroke extends StrokeBase {
    public int size;
    public String text;
    public String fontName;

    /**
     * Sets type 5 and stores size, text and font unchecked.
     */
    public TextStroke(int size, String text, String fontName) {
        this.type = 5;
        this.size = size;
        this.text = text;
        this.fontName = fontName;
    }
}
