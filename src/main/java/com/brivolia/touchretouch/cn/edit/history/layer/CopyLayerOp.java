package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class CopyLayerOp extends LayerOp {
    /**
     * Kind 2. Keeps references to both frame buffers and does not copy them. Called with
     * the state before the step (buffer, texture) and after it (layer buffer, layer texture).
     */
    public CopyLayerOp(FrameBuffer frameBuffer, FrameBuffer layerFrameBuffer, int texture, int layerTexture) {
        this.kind = 2;
        this.beforeFrameBuffer = frameBuffer;
        this.afterFrameBuffer = layerFrameBuffer;
        this.afterTextureId = layerTexture;
        this.beforeTextureId = texture;
    }
}
