package com.brivolia.touchretouch.cn.edit.history.merge;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

/**
 * kind stays 0 in the base class; merge sets 1, split sets 2. layerA, layerC and the offsetX and
 * width textures hold the state before the step (undo shows it); layerB, layerD, offsetY and height
 * the state after it (redo shows it).
 */
public class MergeOp {
    public int kind;
    public int offsetX, offsetY;
    public int width, height;
    public FrameBuffer layerA, layerB, layerC, layerD;

}
