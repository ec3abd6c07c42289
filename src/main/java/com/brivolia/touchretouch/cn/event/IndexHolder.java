/*
 * Carries one mutable int index, set when the object is built.
 */
package com.brivolia.touchretouch.cn.event;

public class IndexHolder {

    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
