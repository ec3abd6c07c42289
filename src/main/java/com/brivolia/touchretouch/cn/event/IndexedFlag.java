/*
 * Pairs a mutable int index with a boolean flag; both are public.
 */
package com.brivolia.touchretouch.cn.event;

public class IndexedFlag {
    public int index;
    public boolean flag;
    public IndexedFlag(int index, boolean flag) {
        this.index = index;
        this.flag = flag;
    }
}
