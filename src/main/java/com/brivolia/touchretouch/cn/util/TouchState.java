/*
 * Holds one shared touch-state record, a pointer count plus changed and visible flags, read
 * through getters.
 */
package com.brivolia.touchretouch.cn.util;

public class TouchState {
    /**
     * Created eagerly when the class loads, so getInstance always returns the same object without
     * locking.
     */
    private static final TouchState instance = new TouchState();

    private int pointCount;
    private boolean changed;
    private boolean visible;

    private TouchState() {
    }

    public static TouchState getInstance() {
        return instance;
    }

    public int getPointCount() {
        return pointCount;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isVisible() {
        return visible;
    }
}
