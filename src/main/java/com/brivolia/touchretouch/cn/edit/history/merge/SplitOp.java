package com.brivolia.touchretouch.cn.edit.history.merge;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class SplitOp extends MergeOp {
    /**
     * Kind 2. Keeps references to all four frame buffers and stores the region as passed, with no
     * null or size checks.
     */
    public SplitOp(FrameBuffer layerA, FrameBuffer layerB, FrameBuffer layerC, FrameBuffer layerD, int offsetX, int offsetY, int width, int height) {
        kind = 2;
        this.layerA = layerA;
        this.layerB = layerB;
        this.layerC = layerC;
        this.layerD = layerD;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
}
