package com.brivolia.touchretouch.cn.edit.history.merge;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

/**
 * kind stays 0 in the base class; merge sets 1, split sets 2. beforePatchFrameBuffer,
 * beforeBrushFrameBuffer and the beforePatchTextureId and beforeBrushTextureId textures hold the
 * state before the step (undo shows it); afterPatchFrameBuffer, afterBrushFrameBuffer,
 * afterPatchTextureId and afterBrushTextureId the state after it (redo shows it).
 */
public class MergeOp {
    public int kind;
    public int beforePatchTextureId, afterPatchTextureId;
    public int beforeBrushTextureId, afterBrushTextureId;
    public FrameBuffer beforePatchFrameBuffer, afterPatchFrameBuffer, beforeBrushFrameBuffer, afterBrushFrameBuffer;

}
