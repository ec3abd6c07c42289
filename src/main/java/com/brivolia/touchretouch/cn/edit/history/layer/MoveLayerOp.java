package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class MoveLayerOp extends LayerOp {

    /**
     * Kind 1. Keeps references to both frame buffers and does not copy them.
     */
    public MoveLayerOp(FrameBuffer frameBuffer, FrameBuffer layerFrameBuffer, int offsetX, int offsetY) {
        this.kind = 1;
        this.targetLayer = frameBuffer;
        this.sourceLayer = layerFrameBuffer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
