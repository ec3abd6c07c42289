package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

/**
 * kind stays 0 in the base class; move sets 1, copy sets 2. targetLayer and the offsetY texture
 * hold the state before the step (undo shows it), sourceLayer and the offsetX texture the state
 * after it (redo shows it).
 */
public class LayerOp {
    public int kind;
    public FrameBuffer targetLayer;
    public FrameBuffer sourceLayer;
    public int offsetX;
    public int offsetY;
}
