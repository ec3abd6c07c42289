package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class CopyLayerOp extends LayerOp {
    /**
     * Kind 2. Keeps references to both frame buffers and does not copy them.
     */
    public CopyLayerOp(FrameBuffer frameBuffer, FrameBuffer layerFrameBuffer, int offsetX, int offsetY) {
        this.kind = 2;
        this.targetLayer = frameBuffer;
        this.sourceLayer = layerFrameBuffer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
