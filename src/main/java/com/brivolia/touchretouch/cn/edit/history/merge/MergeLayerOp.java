package com.brivolia.touchretouch.cn.edit.history.merge;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class MergeLayerOp extends MergeOp {
    /**
     * Kind 1. Keeps references to all four frame buffers and stores the region as passed, with no
     * null or size checks.
     */
    public MergeLayerOp(FrameBuffer layerA, FrameBuffer layerB, FrameBuffer layerC, FrameBuffer layerD, int offsetX, int offsetY, int width, int height) {
        this.kind = 1;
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
