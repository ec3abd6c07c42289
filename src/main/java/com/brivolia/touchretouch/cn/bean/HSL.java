/*
 * Stores 24 HSL adjustment floats (8 × 3), each 0.5 by default. The copy constructor copies
 * another table's values, and a null source or a null array falls back to the defaults.
 */
package com.brivolia.touchretouch.cn.bean;

public class HSL {
    public float[] paramHSL = new float[8*3];

    public HSL() {
        initHSL(null);
    }

    private void initHSL(HSL other){
        if(other == null || other.paramHSL == null){
            for(int i = 0; i < paramHSL.length ; i++){
                paramHSL[i] = 0.5f;
            }
            return;
        }
        // Copies only as many entries as this array holds, which is 24.
        for(int i = 0; i < paramHSL.length ; i++){
            paramHSL[i] = other.paramHSL[i];
        }
    }
    public void resetHSL(){
        for(int i = 0; i < paramHSL.length ; i++){
            paramHSL[i] = 0.5f;
        }
    }

    public HSL(HSL other) {
        initHSL(other);
    }
}
