/*
 * Keeps the undo and redo history for a stamp-eraser brush as two stacks of LayerOp entries, along
 * with the GL texture ids, cached FrameBuffer and mask bitmaps the brush works on. recordErase and
 * recordRestore push a new entry, evicting the oldest once maxHistory is reached and dropping
 * every redo entry. undo and redo move one entry between the stacks and hand it to reverseHandler,
 * eraseHandler or restoreHandler by its kind. The one shared instance is built at class load,
 * where the history depth and TEXTURE_SIZE_FACTOR are picked from total memory. release frees the
 * history and textures, and the bitmaps when asked.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.history.layer.CopyLayerOp;
import com.brivolia.touchretouch.cn.edit.history.layer.LayerOp;
import com.brivolia.touchretouch.cn.edit.history.layer.MoveLayerOp;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.Stack;

/**
 * 印章消除画笔 橡皮擦
 */
public class StampEraserHelper {

    //单例
    public static StampEraserHelper instance = new StampEraserHelper();

    /**
     * Every branch sets both maxHistory and TEXTURE_SIZE_FACTOR; field initializers run before
     * this body, so these values replace the defaults of 10 and 1.0. For example, 3000 MB of total
     * memory falls in the band from 2248 up to 4296 and gives 4 entries with factor 2.0, while a
     * reading of 0 or below takes the first branch (3 entries, 2.0).
     */
    private StampEraserHelper() {
        long memory = FileUtils.getMemInfoMb(MyApplication.appContext, "MemTotal");
        if (memory <= 0) {
            maxHistory = 3;
            TEXTURE_SIZE_FACTOR = 2.0f;
        } else if (memory < 2248) {
            maxHistory = 3;
            TEXTURE_SIZE_FACTOR = 1.5f;
        } else if (memory < 4296 ){
            maxHistory = 4;
            TEXTURE_SIZE_FACTOR = 2.0f;
        } else if (memory < 6344){
            maxHistory = 5;
            TEXTURE_SIZE_FACTOR = 2.0f;
        }else {
            maxHistory = 8;
            TEXTURE_SIZE_FACTOR = 2.0f;
        }

        // A model listed in DeviceCompat.deviceBlacklist gets exactly 4 entries whatever its
        // memory, so this can lower 8 or raise 3; any exception is swallowed and the memory-based
        // value stays.
        try {
            String model = android.os.Build.MODEL;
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
    //覆盖纹理
    public int overlayTexture = -1;
    public FrameBuffer cachedBuffer = null;

    /**
     * The constructor sets this to 1.5 or 2.0, so the 1.0 here never survives construction.
     */
    public float TEXTURE_SIZE_FACTOR = 1.0f;
    public Bitmap sourceBitmap;
    //黑色填充的蒙版Bitmap
    public Bitmap blackBitmap;
    //透明填充的蒙版Bitmap
    public Bitmap transparentBitmap;
    public int resultTexture = -1;

    /**
     * Stack extends Vector, so index 0 is the oldest entry, which is the one the record methods
     * evict.
     */
    public  Stack<LayerOp> redoStack = new Stack<>();
    public  Stack<LayerOp> undoStack = new Stack<>();
    /**
     * Replaced by the constructor with 3, 4, 5 or 8; each record call empties the redo stack and
     * undo or redo only move entries, so while this is unchanged both stacks together hold no more
     * than this many.
     */
    public int maxHistory = 10; //可恢复的次数


    /**
     * Called after redo entries are cleared and after release, with true meaning that stack is
     * empty; undo and redo do not notify it.
     */
    public UndoStateListener stateListener;
    public interface UndoStateListener{
        void onUndoStateChanged(boolean emptyUndo);
        void onRedoStateChanged(boolean emptyRedo);
    }

    /**
     * undo calls undoEntry and redo calls redoEntry, each after the entry has already been moved
     * to the other stack.
     */
    public  interface UndoOperator{
        void undoEntry(LayerOp mergeOp);
        void redoEntry(LayerOp mergeOp);
    }

    /**
     * Chosen by entry kind in undo and redo: 3 goes to reverseHandler, 1 to eraseHandler, 2 to
     * restoreHandler.
     */
    public  UndoOperator reverseHandler;
    public  UndoOperator eraseHandler;
    public  UndoOperator restoreHandler;

    /**
     * Records one erase stroke as a MoveLayerOp from the brush and mask buffers and mX, mY. With
     * maxHistory 4 and four entries stacked, the oldest is removed and its before-state freed
     * first, so the stack is back to four after the push.
     */
    public void recordErase(FrameBuffer brushBuffer, FrameBuffer maskBuffer, int mX, int mY){
        Log.e("StampEraserHelper", "doErase: " + mX + ", " + mY);
        //先检查当前历史步数
        if (undoStack.size() >= maxHistory) {
            LayerOp mergeOp1 = undoStack.get(0);
            undoStack.remove(mergeOp1);
            releaseEntry(mergeOp1);
        }
        LayerOp mergeOp = new MoveLayerOp(brushBuffer, maskBuffer, mX, mY);
        undoStack.add(mergeOp);
        // A new stroke makes the redo entries unreachable, so their after-state is freed here, and
        // this call is what notifies stateListener.
        clearRedoHistory();

        Log.e("StampEraserHelper", "doErase: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Same eviction and redo clearing as recordErase, but records a CopyLayerOp sized width by
     * height.
     */
    public void recordRestore(FrameBuffer brushBuffer, FrameBuffer maskBuffer,  int width, int height){
        Log.e("StampEraserHelper", "doRestore: " + width + ", " + height);
        //先检查当前历史步数
        if (undoStack.size() >= maxHistory) {
            LayerOp mergeOp1 = undoStack.get(0);
            undoStack.remove(mergeOp1);
            releaseEntry(mergeOp1);
        }
        LayerOp mergeOp = new CopyLayerOp(brushBuffer, maskBuffer, width, height);
        undoStack.add(mergeOp);
        clearRedoHistory();

        Log.e("StampEraserHelper", "doRestore: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    //绘制原始蒙版Bitmap
    public void initBitmaps(Bitmap sBitmap, int eWidth, int eHeight) {
        // A null source leaves every field as it was. Otherwise sBitmap itself is kept as
        // sourceBitmap, and two eWidth by eHeight ARGB_8888 masks are built, one opaque black and
        // one fully transparent.
        if (sBitmap == null) {
            return;
        }
        sourceBitmap = sBitmap;
        blackBitmap = Bitmap.createBitmap(eWidth, eHeight, Bitmap.Config.ARGB_8888);
        Canvas ss = new Canvas(blackBitmap);
        Paint sp = new Paint();
        sp.setStyle(Paint.Style.FILL_AND_STROKE);
        sp.setColor(0XFF000000);
        ss.drawRect(new Rect(0, 0, eWidth, eHeight), sp);
        ss.save();

         transparentBitmap = Bitmap.createBitmap(eWidth, eHeight, Bitmap.Config.ARGB_8888);
         ss = new Canvas(transparentBitmap);
         sp = new Paint();
        sp.setStyle(Paint.Style.FILL_AND_STROKE);
        sp.setColor(0X00000000);
        ss.drawRect(new Rect(0, 0, eWidth, eHeight), sp);
        ss.save();
    }


    /**
     * Only each redo entry's afterFrameBuffer and afterTextureId texture are freed here; -1 in
     * afterTextureId means no texture. Null entries are skipped.
     */
    private void clearRedoHistory() {
        while (!redoStack.isEmpty()) {
            LayerOp pop = redoStack.pop();
            if (pop == null) {
                continue;
            }
            if (pop.afterFrameBuffer != null) {
                pop.afterFrameBuffer.release();
            }
            if (pop.afterTextureId != -1)
                GLES20.glDeleteTextures(1, new int[]{pop.afterTextureId}, 0);
        }


        // Sent only after the loop, so the redo flag is always true here.
        if (stateListener != null) {
            stateListener.onUndoStateChanged(undoStack == null || undoStack.isEmpty());
            stateListener.onRedoStateChanged(redoStack == null || redoStack.isEmpty());
        }

    }

    /**
     * Unlike clearRedoHistory, this frees both the before and after halves of every entry in both
     * stacks and nulls their buffer fields. Bitmaps are recycled only when isFinish is true; the
     * GL textures and cachedBuffer are freed either way.
     */
    public void release(boolean isFinish) {
        Log.e("橡皮擦", "release: ");
        while (!redoStack.isEmpty()) {
            LayerOp pop = redoStack.pop();
            if (pop == null) {
                continue;
            }
            if (pop.afterFrameBuffer != null) {
                pop.afterFrameBuffer.release();
                pop.afterFrameBuffer = null;
            }
            if (pop.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterTextureId}, 0);
            }

            if (pop.beforeFrameBuffer != null) {
                pop.beforeFrameBuffer.release();
                pop.beforeFrameBuffer = null;
            }
            if (pop.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforeTextureId}, 0);
            }

        }
        while (!undoStack.isEmpty()) {
            LayerOp pop = undoStack.pop();
            if (pop == null) {
                continue;
            }
            if (pop.afterFrameBuffer != null) {
                pop.afterFrameBuffer.release();
                pop.afterFrameBuffer = null;
            }
            if (pop.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.afterTextureId}, 0);
            }

            if (pop.beforeFrameBuffer != null) {
                pop.beforeFrameBuffer.release();
                pop.beforeFrameBuffer = null;
            }
            if (pop.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{pop.beforeTextureId}, 0);
            }

        }

        // Both stacks are empty by now, so listeners receive true twice.
        if (stateListener != null) {
            stateListener.onUndoStateChanged(undoStack == null || undoStack.isEmpty());
            stateListener.onRedoStateChanged(redoStack == null || redoStack.isEmpty());
        }

        if (isFinish) {
            // 释放原Bitmap
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
            // 释放mask Bitmap
            if (blackBitmap != null && !blackBitmap.isRecycled()) {
                blackBitmap.recycle();
                blackBitmap = null;
            }
            if (transparentBitmap != null && !transparentBitmap.isRecycled()) {
                transparentBitmap.recycle();
                transparentBitmap = null;
            }
        }

        // These GLES20 deletes act on the GL context current on the calling thread; the texture
        // fields keep their old ids afterwards.
        GLES20.glDeleteTextures(1, new int[]{sourceTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{baseTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
        GLES20.glDeleteTextures(1, new int[]{resultTexture}, 0);

        if (cachedBuffer != null) {
            cachedBuffer.release();
        }

    }

    /**
     * Moves the newest entry to the redo stack before its handler runs, then toasts a label built
     * from the Undo string and the action string. A kind other than 1, 2 or 3 is moved with no
     * handler call and no toast; an empty stack only shows a toast.
     */
    public void undo() {
        if (undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        LayerOp mergeOp = undoStack.pop();
       redoStack.push(mergeOp);
        // 1: 擦除, 2: 恢复, 3: 反转
        switch (mergeOp.kind){
            case 3:
                reverseHandler.undoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Undo, R.string.Reverse));
                break;
            case 1:
                eraseHandler.undoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Undo, R.string.Erase));
                break;
            case 2:
                restoreHandler.undoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Undo, R.string.Restore));
                break;
        }
        Log.e("StampEraserHelper", "undo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Mirror of undo: the newest redo entry goes back on the undo stack, then its handler's
     * redoEntry runs and a Redo label is toasted.
     */
    public void redo() {
        if (redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        LayerOp mergeOp = redoStack.pop();
        undoStack.push(mergeOp);

        // 1: 擦除, 2: 恢复, 3: 反转
        switch (mergeOp.kind){
            case 3:
                reverseHandler.redoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Redo, R.string.Reverse));
                break;
            case 1:
                eraseHandler.redoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Redo, R.string.Erase));
                break;
            case 2:
                restoreHandler.redoEntry(mergeOp);
                ToastUtils.showToastText(buildActionLabel(R.string.Redo, R.string.Restore));
                break;
        }
        Log.e("StampEraserHelper", "redo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Returns the first resource's text, then ": ", then the second resource's text.
     */
    private String buildActionLabel(int redosRes, int redstorRes){
        String redoTxt = MyApplication.appContext.getString(redosRes);
        String restoreTxt = MyApplication.appContext.getString(redstorRes);

        StringBuilder sb = new StringBuilder(redoTxt);
        sb.append(": ");
        sb.append(restoreTxt);
        return sb.toString();
    }

    /**
     * Frees an evicted entry's beforeTextureId texture, unless it is the shared baseTexture, and
     * its beforeFrameBuffer. Its afterFrameBuffer and afterTextureId are left untouched.
     */
    private void releaseEntry(LayerOp opsEntry){
        if (null == opsEntry){
            return;
        }
        // An entry still pointing at baseTexture shares it with the working set, so deleting it
        // would break the current image.
        if (opsEntry.beforeTextureId != baseTexture){
            GLES20.glDeleteTextures(1, new int[]{opsEntry.beforeTextureId}, 0);
        }
        if (opsEntry.beforeFrameBuffer != null){
            opsEntry.beforeFrameBuffer.release();
            opsEntry.beforeFrameBuffer = null;
        }
    }
}
