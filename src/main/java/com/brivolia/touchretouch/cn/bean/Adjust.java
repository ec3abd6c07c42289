/*
 * Holds the slider values for one set of image adjustments as ints, plus an HSL table of floats.
 * Most sliders start at 50, the midpoint, while fade, glow, vignette, grain and hue start at 0.
 * The group checks (light, white balance, HSL, color, details) each compare one panel's fields and
 * stop at the first difference. checkSame chains all of them and then hue. The copy constructors
 * give the new object its own HSL table, so changing the copy leaves the source unchanged.
 */
package com.brivolia.touchretouch.cn.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Adjust{
    public int brightnessProgress = 50;
    public int exposureProgress = 50;
    public int contrastProgress = 50;
    public int highlightsProgress = 50; //高光
    public int shadowsProgress = 50; //阴影
    public int tempProgress = 50;
    public int tintProgress = 50;
    /**
     * Starts with every HSL entry at 0.5, set by HSL's no-argument constructor.
     */
    public HSL hsl = new HSL();//色彩
    public int vibranceProgress = 50;
    public int saturationProgress = 50;
    public int fadeProgress = 0; //褪色
    public int structureProgress = 50;//结构
    public int sharpenProgress = 50; //清晰度
    public int glowProgress = 0; //辉光
    public int vignetteProgress = 0; //暗角
    public int grainProgress = 0;//颗粒
    public int hueProgress = 0;//色调

    @JsonIgnore
    public static int mapToProgress(int adjust){
        return (adjust + 100) / 2;
    }

    /**
     * Color panel check covering only vibrance, saturation and fade; it returns false on the first
     * mismatch.
     */
    public boolean checkColor(Adjust other){
        if(this.vibranceProgress != other.vibranceProgress){
            return false;
        }
        if(this.saturationProgress != other.saturationProgress){
            return false;
        }
        if(this.fadeProgress != other.fadeProgress){
            return false;
        }
       return true;
    }

    /**
     * Details panel check covering grain, vignette, sharpen, structure and glow; hue is not
     * included here and is compared separately in checkSame.
     */
    public boolean checkDetails(Adjust other){
        if(this.grainProgress != other.grainProgress){
            return false;
        }
        if(this.vignetteProgress != other.vignetteProgress){
            return false;
        }
        if(this.sharpenProgress != other.sharpenProgress){
            return false;
        }
        if(this.structureProgress != other.structureProgress){
            return false;
        }
        if(this.glowProgress != other.glowProgress){
            return false;
        }
        return true;
    }

    /**
     * Compares the integer part of each HSL entry after casting to int. The loop length comes from
     * this object's array, so the other array must be at least as long; both are 24 entries when
     * built by HSL.
     */
    public boolean checkHslSame(Adjust other){
        for(int i = 0 ; i < hsl.paramHSL.length ; i++){
            if((int)hsl.paramHSL[i] != (int)other.hsl.paramHSL[i]){
                return false;
            }
        }
        return true;
    }

    public boolean checkLightSame(Adjust other){
        if(this.brightnessProgress != other.brightnessProgress){
            return false;
        }
        if(this.exposureProgress != other.exposureProgress){
            return false;
        }
        if(this.contrastProgress != other.contrastProgress){
            return false;
        }
        if(this.highlightsProgress != other.highlightsProgress){
            return false;
        }
        if(this.shadowsProgress != other.shadowsProgress){
            return false;
        }
        return true;
    }
    /**
     * Runs the panel checks in order (light, white balance, HSL, color, details) and compares hue
     * last, because no panel check covers it.
     */
    public boolean checkSame(Adjust other){
        if(!checkLightSame(other)){
            return false;
        }
        if(!checkWbSame(other)){
            return false;
        }
        if(!checkHslSame(other)){
            return false;
        }
        if(!checkColor(other)){
            return false;
        }
        if(!checkDetails(other)){
            return false;
        }
        if(this.hueProgress != other.hueProgress){
            return false;
        }
        return true;
    }
    /**
     * White balance check covering temperature and tint only.
     */
    public boolean checkWbSame(Adjust other){
        if(this.tempProgress != other.tempProgress){
            return false;
        }
        if(this.tintProgress != other.tintProgress){
            return false;
        }
        return true;
    }

    @JsonIgnore
    public boolean haveVip(){
        return false;
    }

    @JsonIgnore
    public void removeVip(){

    }
    public Adjust() {
    }

    /**
     * Forwards every field of other to the full constructor, so the copy gets its own HSL table
     * instead of sharing other's.
     */
    public Adjust(Adjust other) {
        this(other.hsl, other.grainProgress, other.exposureProgress, other.contrastProgress, other.saturationProgress, other.vibranceProgress, other.sharpenProgress, other.hueProgress, other.tempProgress, other.highlightsProgress, other.shadowsProgress, other.structureProgress, other.brightnessProgress, other.glowProgress, other.vignetteProgress, other.fadeProgress, other.tintProgress);
    }

    public Adjust(HSL hsl, int grainProgress, int exposureProgress, int contrastProgress, int saturationProgress, int vibranceProgress, int sharpenProgress, int hueProgress, int tempProgress, int highlightsProgress, int shadowsProgress, int structureProgress, int brightnessProgress, int glowProgress, int vignetteProgress, int fadeProgress, int tintProgress) {
        // Copies the table through HSL's copy constructor, so the two Adjusts never share one
        // array. A null hsl, or one with a null array, gives the default 0.5 values.
        this.hsl = new HSL(hsl);
        this.grainProgress = grainProgress;
        this.exposureProgress = exposureProgress;
        this.contrastProgress = contrastProgress;
        this.saturationProgress = saturationProgress;
        this.vibranceProgress = vibranceProgress;
        this.sharpenProgress = sharpenProgress;
        this.hueProgress = hueProgress;
        this.tempProgress = tempProgress;
        this.highlightsProgress = highlightsProgress;
        this.shadowsProgress =shadowsProgress;
        this.structureProgress =structureProgress;
        this.brightnessProgress = brightnessProgress;
        this.glowProgress = glowProgress;
        this.vignetteProgress = vignetteProgress;
        this.fadeProgress = fadeProgress;
        this.tintProgress = tintProgress;
    }
}
