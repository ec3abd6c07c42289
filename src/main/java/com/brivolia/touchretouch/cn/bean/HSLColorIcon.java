package com.brivolia.touchretouch.cn.bean;

/**
 * One colour of the HSL picker, read from color_hsl.json. id is one-based; color is the swatch the
 * picker shows; the six strings are the gradient ends of the H, S and L bars, all in
 * Color.parseColor form.
 */
public class HSLColorIcon {
    public int id;
    public String color;
    public String startH;
    public String endH;
    public String startS;
    public String endS;
    public String startL;
    public String endL;

    public HSLColorIcon() {
    }
}
