/*
 * Pairs an int value with an Adjust, both public and stored as given.
 */
package com.brivolia.touchretouch.cn.edit.history;

import com.brivolia.touchretouch.cn.bean.Adjust;

public class AdjustRecord {

    public int value;
    public Adjust adjust;

    public AdjustRecord(int value, Adjust adjust) {
        this.value = value;
        this.adjust = adjust;
    }
}
