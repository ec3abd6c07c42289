package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

/**
 * kind stays 0 in the base class; move sets 1, copy sets 2.
 */
public class LayerOp {
    public int kind;
    public FrameBuffer targetLayer;
    public FrameBuffer sourceLayer;
    public int offsetX;
    public int offsetY;
}
