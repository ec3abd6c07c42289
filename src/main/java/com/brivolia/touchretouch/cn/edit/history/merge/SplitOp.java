package com.brivolia.touchretouch.cn.edit.history.merge;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

public class SplitOp extends MergeOp {
    /**
     * Kind 2. Keeps references to all four frame buffers and stores the texture ids as passed, with
     * no null or size checks.
     */
    public SplitOp(FrameBuffer beforePatchFrameBuffer, FrameBuffer afterPatchFrameBuffer, FrameBuffer beforeBrushFrameBuffer, FrameBuffer afterBrushFrameBuffer, int beforePatchTextureId, int afterPatchTextureId, int beforeBrushTextureId, int afterBrushTextureId) {
        kind = 2;
        this.beforePatchFrameBuffer = beforePatchFrameBuffer;
        this.afterPatchFrameBuffer = afterPatchFrameBuffer;
        this.beforeBrushFrameBuffer = beforeBrushFrameBuffer;
        this.afterBrushFrameBuffer = afterBrushFrameBuffer;
        this.beforePatchTextureId = beforePatchTextureId;
        this.afterPatchTextureId = afterPatchTextureId;
        this.beforeBrushTextureId = beforeBrushTextureId;
        this.afterBrushTextureId = afterBrushTextureId;
    }
}
