/*
 * Keeps the undo and redo history for the clone-stamp brush as two stacks of MergeOp entries, each
 * holding before and after textures and FrameBuffers for a patch layer and a brush layer, and
 * tracks the working textures, buffers and bitmaps the brush draws with. recordCloneStamp and
 * recordCloneRestore push a MergeLayerOp or SplitOp, evicting the oldest entry at maxHistory and
 * freeing the redo entries. undo and redo move one entry across and pass it to cloneHandler or
 * restoreHandler by kind. Eviction and redo clearing spare textures still shared with the working
 * set; the history depth comes from total memory.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.history.merge.MergeLayerOp;
import com.brivolia.touchretouch.cn.edit.history.merge.MergeOp;
import com.brivolia.touchretouch.cn.edit.history.merge.SplitOp;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.Stack;

/**
 * 印章消除画笔
 */
public class StampHelper {

    //单例
    public static StampHelper instance = new StampHelper();

    /**
     * Every branch sets maxHistory and memoryFactor, overriding the field defaults because
     * initializers run first. For example, 5000 MB lands in the band from 4296 up to 6344 and
     * gives 5 entries with factor 2.0; only a positive reading below 2248 gives 1.5.
     */
    private StampHelper() {
        long memory = FileUtils.getMemInfoMb(MyApplication.appContext, "MemTotal");
        if (memory <= 0) {
            maxHistory = 3;
            memoryFactor = 2.0f;
        } else if (memory < 2248) {
            maxHistory = 3;
            memoryFactor = 1.5f;
        } else if (memory < 4296 ){
            maxHistory = 4;
            memoryFactor = 2.0f;
        } else if (memory < 6344){
            maxHistory = 5;
            memoryFactor = 2.0f;
        }else {
            maxHistory = 8;
            memoryFactor = 2.0f;
        }

        // A model listed in DeviceCompat.deviceBlacklist is set to exactly 4 entries regardless of
        // memory; exceptions are ignored and keep the memory-based value.
        try {
            String model = Build.MODEL;
            for (int i = 0; i < DeviceCompat.deviceBlacklist.length; i++) {
                if (DeviceCompat.deviceBlacklist[i].equals(model)) {
                    maxHistory = 4;
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    //源图纹理
    public int sourceTexture = -1;
    //原图工作层
    public int baseTexture = -1;
    //蒙版纹理
    public int maskTexture = -1;
    //印章图章纹理
    public int brushTexture = -1;
    public int patchTexture = -1;

    public int targetTexture = -1;

    public int resultTexture = -1;

    public FrameBuffer sourceBuffer = null;
    public FrameBuffer targetBuffer = null;

    public Bitmap sourceBitmap;
    //透明填充的蒙版Bitmap
    public Bitmap maskBitmap;

    /**
     * A null bitmap is ignored. bf itself becomes sourceBitmap, unlike resetBitmaps which copies,
     * and maskBitmap is a fully transparent ARGB_8888 bitmap of the same size.
     */
    public void initBitmaps(Bitmap bf) {
        if (bf == null) {
            return;
        }
        sourceBitmap = bf;
        maskBitmap = Bitmap.createBitmap(bf.getWidth(), bf.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ss = new Canvas(maskBitmap);
        Paint sp = new Paint();
        sp.setStyle(Paint.Style.FILL_AND_STROKE);
        sp.setColor(0X00000000);
        ss.drawRect(new Rect(0, 0, bf.getWidth(), bf.getHeight()), sp);
        ss.save();
    }

    /**
     * The constructor sets this to 1.5 or 2.0.
     */
    public float memoryFactor = 1.0f;

    public  Stack<MergeOp> redoStack = new Stack<>();
    public  Stack<MergeOp> undoStack = new Stack<>();
    /**
     * Replaced by the constructor with 3, 4, 5 or 8; since each record call empties the redo stack
     * and undo or redo only move entries, both stacks together hold no more than this while it is
     * unchanged.
     */
    public int maxHistory = 10; //可恢复的次数


    /**
     * Recycles the current source and mask bitmaps, then takes a mutable copy of croppedBitmap so
     * the caller keeps its own bitmap, and builds a transparent mask of the same size. A null
     * croppedBitmap throws after the old bitmaps are already recycled.
     */
    public void resetBitmaps(Bitmap croppedBitmap) {
        if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (null != maskBitmap && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }

        sourceBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        maskBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ss = new Canvas(maskBitmap);
        Paint sp = new Paint();
        sp.setStyle(Paint.Style.FILL_AND_STROKE);
        sp.setColor(0X00000000);
        ss.drawRect(new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight()), sp);
        ss.save();
    }


    /**
     * Called after redo entries are cleared and after release, with true for an empty stack; undo
     * and redo do not notify it.
     */
    public UndoStateListener stateListener;
    public interface UndoStateListener{
        void onUndoStateChanged(boolean emptyUndo);
        void onRedoStateChanged(boolean emptyRedo);
    }

    /**
     * undo calls undoEntry and redo calls redoEntry, each after the entry has already moved to the
     * other stack.
     */
    public  interface UndoOperator{
        void redoEntry(MergeOp mergeOp);
        void undoEntry(MergeOp mergeOp);
    }

    /**
     * Chosen by kind in undo and redo: 1 goes to cloneHandler, 2 to restoreHandler.
     */
    public  UndoOperator cloneHandler;
    public  UndoOperator restoreHandler;

    /**
     * Records one clone-stamp step as a MergeLayerOp from the four buffers and sx, sy, mx, my.
     * When the stack is full, the oldest entry at index 0 is removed and its before half freed, so
     * with maxHistory 3 and three entries the stack stays at three. Redo entries are then dropped.
     */
    public void recordCloneStamp(FrameBuffer brushBuffer, FrameBuffer patchBuffer, FrameBuffer maskBuffer, FrameBuffer targetBuffer, int sx, int sy, int mx, int my){
        Log.e("StampHelper", "doCloneStamp: " + sx + ", " + sy);
        //先检查当前历史步数
        if (undoStack.size() >= maxHistory) {
            MergeOp mergeOp1 = undoStack.get(0);
            undoStack.remove(mergeOp1);
            releaseEntry(mergeOp1);
        }
        MergeOp mergeOp = new MergeLayerOp(brushBuffer, patchBuffer, maskBuffer, targetBuffer, sx, sy, mx, my);
        undoStack.add(mergeOp);
        clearRedoHistory();

        Log.e("StampHelper", "doCloneStamp: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Same bookkeeping as recordCloneStamp but records a SplitOp; it logs under the doCloneStamp
     * text as well.
     */
    public void recordCloneRestore(FrameBuffer brushBuffer, FrameBuffer patchBuffer, FrameBuffer maskBuffer, FrameBuffer targetBuffer, int sx, int sy, int mx, int my){
        Log.e("StampHelper", "doCloneStamp: " + sx + ", " + sy);
        //先检查当前历史步数
        if (undoStack.size() >= maxHistory) {
            MergeOp mergeOp1 = undoStack.get(0);
            undoStack.remove(mergeOp1);
            releaseEntry(mergeOp1);
        }
        MergeOp mergeOp = new SplitOp(brushBuffer, patchBuffer, maskBuffer, targetBuffer, sx, sy, mx, my);
        undoStack.add(mergeOp);
        clearRedoHistory();

        Log.e("StampHelper", "doCloneStamp: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Frees the "after" half of each dropped redo entry (its "before" half is what is shown now):
     * the afterPatchTextureId texture, and the afterBrushTextureId texture unless that is -1 or
     * baseTexture. afterPatchFrameBuffer is always released, but afterBrushFrameBuffer is kept when
     * afterBrushTextureId is baseTexture, so the shared working layer survives.
     * beforePatchTextureId, beforeBrushTextureId, beforePatchFrameBuffer and beforeBrushFrameBuffer
     * are not touched here.
     */
    private void clearRedoHistory() {
        if (redoStack == null) {
            return;
        }
        while (!redoStack.isEmpty()) {
            MergeOp pop = redoStack.pop();
            if (pop.afterPatchTextureId != -1)
                GLES20.glDeleteTextures(1, new int[]{pop.afterPatchTextureId}, 0);
            if (pop.afterBrushTextureId != -1 && pop.afterBrushTextureId != baseTexture){
                GLES20.glDeleteTextures(1, new int[]{pop.afterBrushTextureId}, 0);
            }
            if (pop.afterPatchFrameBuffer != null){
                pop.afterPatchFrameBuffer.release();
            }
            if (pop.afterBrushFrameBuffer != null && pop.afterBrushTextureId != baseTexture){
                pop.afterBrushFrameBuffer.release();
            }
        }

        // Redo is empty after the loop, so the redo flag is always true here.
        if (stateListener != null) {
            stateListener.onUndoStateChanged(undoStack == null || undoStack.isEmpty());
            stateListener.onRedoStateChanged(redoStack == null || redoStack.isEmpty());
        }
    }

    /**
     * On eviction, the "before" half is freed (its "after" half is the next entry's "before"), but
     * textures still shared with the working set are kept. beforePatchTextureId is deleted unless
     * it equals maskTexture; beforeBrushTextureId is deleted unless it equals sourceTexture or
     * baseTexture. beforeBrushFrameBuffer is kept when beforeBrushTextureId is baseTexture.
     */
    private void releaseEntry(MergeOp mergeOp){
        if (null == mergeOp){
            return;
        }
        if (mergeOp.beforePatchTextureId != maskTexture){
            GLES20.glDeleteTextures(1, new int[]{mergeOp.beforePatchTextureId}, 0);
        }
        if (mergeOp.beforeBrushTextureId != sourceTexture && mergeOp.beforeBrushTextureId != baseTexture){
            GLES20.glDeleteTextures(1, new int[]{mergeOp.beforeBrushTextureId}, 0);
        }
        if (mergeOp.beforePatchFrameBuffer != null){
            mergeOp.beforePatchFrameBuffer.release();
            mergeOp.beforePatchFrameBuffer = null;
        }
        if (mergeOp.beforeBrushFrameBuffer != null && mergeOp.beforeBrushTextureId != baseTexture){
            mergeOp.beforeBrushFrameBuffer.release();
            mergeOp.beforeBrushFrameBuffer = null;
        }
    }

    /**
     * An entry whose beforePatchFrameBuffer is null is skipped whole, so none of its textures or
     * other layers are freed here.
     */
    public void release(boolean isFinish) {
        // Frees all four before and after textures and FrameBuffers of each entry in both stacks
        // and nulls the buffer fields; unlike eviction, it spares no shared texture id. Bitmaps go
        // only when isFinish is true.
        Log.e("橡皮擦", "release: ");
        while (!redoStack.isEmpty()) {
            MergeOp pop = redoStack.pop();
            if (null == pop.beforePatchFrameBuffer){
                continue;
            }
            if (pop.beforePatchFrameBuffer != null) {
                pop.beforePatchFrameBuffer.release();
                pop.beforePatchFrameBuffer = null;
            }
            if (pop.beforePatchTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforePatchTextureId}, 0);
            }
            if (pop.afterPatchFrameBuffer != null) {
                pop.afterPatchFrameBuffer.release();
                pop.afterPatchFrameBuffer = null;
            }
            if (pop.afterPatchTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterPatchTextureId}, 0);
            }
            if (pop.beforeBrushFrameBuffer != null) {
                pop.beforeBrushFrameBuffer.release();
                pop.beforeBrushFrameBuffer = null;
            }
            if (pop.beforeBrushTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforeBrushTextureId}, 0);
            }
            if (pop.afterBrushFrameBuffer != null) {
                pop.afterBrushFrameBuffer.release();
                pop.afterBrushFrameBuffer = null;
            }
            if (pop.afterBrushTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterBrushTextureId}, 0);
            }
        }
        while (!undoStack.isEmpty()) {
            MergeOp pop = undoStack.pop();
            if (pop.beforePatchFrameBuffer == null){
                continue;
            }
            if (pop.beforePatchFrameBuffer != null) {
                pop.beforePatchFrameBuffer.release();
                pop.beforePatchFrameBuffer = null;
            }
            if (pop.beforePatchTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforePatchTextureId}, 0);
            }
            if (pop.afterPatchFrameBuffer != null) {
                pop.afterPatchFrameBuffer.release();
                pop.afterPatchFrameBuffer = null;
            }
            if (pop.afterPatchTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterPatchTextureId}, 0);
            }
            if (pop.beforeBrushFrameBuffer != null) {
                pop.beforeBrushFrameBuffer.release();
                pop.beforeBrushFrameBuffer = null;
            }
            if (pop.beforeBrushTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforeBrushTextureId}, 0);
            }
            if (pop.afterBrushFrameBuffer != null) {
                pop.afterBrushFrameBuffer.release();
                pop.afterBrushFrameBuffer = null;
            }
            if (pop.afterBrushTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterBrushTextureId}, 0);
            }
        }

        if (stateListener !=  null){
            stateListener.onUndoStateChanged(undoStack == null || undoStack.isEmpty());
            stateListener.onRedoStateChanged(redoStack == null || redoStack.isEmpty());
        }

        // The fields are nulled even when a bitmap was already recycled, so a later initBitmaps or
        // resetBitmaps starts from null.
        if (isFinish) {
            // 释放原Bitmap
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
            // 释放mask Bitmap
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }
            sourceBitmap = null;
            maskBitmap = null;
        }
        // These deletes act on the GL context current on this thread; the ids are reset to -1
        // afterwards, while baseTexture, brushTexture, patchTexture, sourceBuffer and targetBuffer
        // are not freed here.
        GLES20.glDeleteTextures(1, new int[]{sourceTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        sourceTexture = -1;
        maskTexture = -1;
        GLES20.glDeleteTextures(1, new int[]{resultTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{targetTexture}, 0);
        resultTexture = -1;
        targetTexture = -1;

    }

    /**
     * Moves the newest entry to the redo stack, then lets its handler revert it and shows the
     * plain Undo toast. A kind other than 1 or 2 is moved with no handler call or toast; an empty
     * stack only shows a toast.
     */
    public void undo() {
        if (undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        MergeOp mergeOp = undoStack.pop();
       redoStack.push(mergeOp);
        switch (mergeOp.kind){
            case 1:
                cloneHandler.undoEntry(mergeOp);
                ToastUtils.showToastRes(R.string.Undo);
                break;
            case 2:
                restoreHandler.undoEntry(mergeOp);
                ToastUtils.showToastRes(R.string.Undo);
                break;
        }
        Log.e("StampHelper", "undo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Mirror of undo: the newest redo entry returns to the undo stack before its handler's
     * redoEntry runs.
     */
    public void redo() {
        if (redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        MergeOp mergeOp = redoStack.pop();
        undoStack.push(mergeOp);

        switch (mergeOp.kind){
            case 1:
                cloneHandler.redoEntry(mergeOp);
                ToastUtils.showToastRes(R.string.Redo);
                break;
            case 2:
                restoreHandler.redoEntry(mergeOp);
                ToastUtils.showToastRes(R.string.Redo);
                break;
        }
        Log.e("StampHelper", "redo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }
}
