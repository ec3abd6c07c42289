package com.brivolia.touchretouch.cn.edit.history.layer;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;

/**
 * kind stays 0 in the base class; move sets 1, copy sets 2. beforeFrameBuffer and the
 * beforeTextureId texture hold the state before the step (undo shows it), afterFrameBuffer and the
 * afterTextureId texture the state after it (redo shows it).
 */
public class LayerOp {
    public int kind;
    public FrameBuffer beforeFrameBuffer;
    public FrameBuffer afterFrameBuffer;
    public int afterTextureId;
    public int beforeTextureId;
}
