/*
 * Keeps the editor's shared state in one singleton: the source, work and overlay bitmaps, the GL
 * texture ids of the live base and overlay, and two stacks of HistoryRecord. Each record method
 * drops the oldest undo entry once the cap is reached, pushes a typed record, and then calls
 * updateHistoryState. That call empties the redo stack, deletes textures that are no longer live,
 * and reports emptiness to historyListener. undo and redo move the top record between the stacks
 * and dispatch by record type to a handler set from outside, then show a toast label. release
 * frees the bitmaps and the GL objects of every stored record.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.TouchPoint;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.prilaren.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RetouchHelper {

    /**
     * Shared instance used by the editor. reset() swaps in a new object, so references captured
     * earlier still point at the old one.
     */
    public static RetouchHelper instance = new RetouchHelper();
    /**
     * GL texture id of the live base picture, or -1 when there is none. updateHistoryState and
     * releaseFrontOperate never delete a record texture equal to this id or to overlayTexture.
     */
    public int baseTexture;

    public int overlayTexture;

    public int previousOverlayTexture;
    public FrameBuffer previousOverlayFrameBuffer;
    /**
     * Starts with no textures and empty stacks, and sets a history cap chosen from the MemTotal
     * figure returned by FileUtils.
     */
    private RetouchHelper() {
        baseTexture = -1;
        overlayTexture = -1;
        previousOverlayTexture = -1;
        previousOverlayFrameBuffer = null;
        undoStack = new Stack<>();
        redoStack = new Stack<>();
        // History depth scales with the device's total memory
        long memInfo = FileUtils.getMemInfoMb(MyApplication.appContext, "MemTotal");
        // A zero or negative reading gets the smallest cap, the same as any reading below 2248.
        if (memInfo <= 0) {
            maxHistory = 3;
        } else if (memInfo < 2248) {
            maxHistory = 3;
        } else if (memInfo < 4296) {
            maxHistory = 4;
        } else if (memInfo < 6344) {
            maxHistory = 5;
        } else {
            maxHistory = 8;
        }
    }
    /**
     * Cap checked by every record method except recordMaskChange before it pushes. When the undo
     * stack is at or above the cap, one oldest entry is removed first.
     */
    public int maxHistory;

    /**
     * Only replaces the static instance. The old object's bitmaps, stack records and textures are
     * not touched here; freeing them is the job of release(boolean).
     */
    public void reset() {
        instance = new RetouchHelper();
    }

    /**
     * A null argument leaves all state unchanged.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        // Both old bitmaps are recycled before the swap. When source and work are the same object,
        // the second call finds isRecycled() true and does nothing.
        recycleBitmap(sourceBitmap);
        recycleBitmap(workBitmap);
        sourceBitmap = bitmap;
        // From here on, source and work refer to one Bitmap object until other code assigns
        // workBitmap.
        workBitmap = sourceBitmap;
        // The overlay is built only when it is absent or zero-width. An existing overlay is kept
        // as it is, whatever its size.
        if (overlayBitmap == null || overlayBitmap.getWidth() <= 0) {
            Log.e("RetouchHelper", "init: 重新创建了橡皮擦");
            // ARGB_8888 takes 4 bytes per pixel. For example, a 4000x3000 source needs about
            // 48,000,000 bytes for this overlay.
            overlayBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            overlayCanvas.drawRect(new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), paint);
            overlayCanvas.save();
        }
    }

    /**
     * volatile makes a reference assigned on one thread visible to reads on other threads.
     */
    public volatile Bitmap sourceBitmap;
    public volatile Bitmap workBitmap;
    public Bitmap overlayBitmap;
    public Bitmap maskBitmap;
    /**
     * The newest record sits on top for peek and pop. Index 0 holds the oldest record, which the
     * record methods evict first.
     */
    public Stack<HistoryRecord> undoStack;
    public Stack<HistoryRecord> redoStack;

    /**
     * Handlers are assigned from outside. Each must be set before undo or redo reaches a record of
     * the type it serves, or the call on it throws a NullPointerException.
     */
    public HistoryHandler restoreHandler;
    public HistoryHandler alterHandler;
    public HistoryHandler goHandler;
    public HistoryHandler editHandler;
    public HistoryHandler cropHandler;
    public HistoryHandler maskHandler;
    /**
     * Optional. When null, updateHistoryState skips the empty-state callbacks.
     */
    public HistoryListener historyListener;

    /**
     * Replays the newest undone step. If the redo stack is empty, it only shows a toast.
     */
    public void redo() {
        if (redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        // The record moves to the undo stack before dispatch, so it is already on top of undoStack
        // while the handler runs.
        HistoryRecord redoRecord = redoStack.pop();
        undoStack.push(redoRecord);
        // Type codes: 1 restore, 2 alter, 3 quick repair, 4 go, 5 brush stroke, 6 stamp, 7 mask
        // change, 8 mosaic, 9 blur, 10 filter, 11 crop, 12 drawing, 13 adjust, 14 line removal.
        switch (redoRecord.type) {
            case 1:
                restoreHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Restore));
                break;
            case 2:
                alterHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Alter));
                break;
            case 3:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Quick_repair));
                break;
            case 4:
                goHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Go));
                break;
            // Types 4 and 5 both go to goHandler. For type 5 the toast depends on kind, and a kind
            // outside 0 to 3 shows no toast.
            case 5:
                goHandler.redo(redoRecord);
                if (redoRecord.kind == 0) {
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Brush));
                } else if (redoRecord.kind == 1) {
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Erase));
                } else if (redoRecord.kind == 2) {
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Lasso));
                } else if (redoRecord.kind == 3) {
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Mask));
                }
                break;
            case 6:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Stamp));
                break;
            // Mask-change records are replayed with no toast.
            case 7:
                maskHandler.redo(redoRecord);
                break;
            case 13:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Adjust));
                break;
            case 8:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Mosaic));
                break;
            case 14:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Line_removal));
                break;
            case 9:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Blur));
                break;
            case 10:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Filters));
                break;
            case 11:
                cropHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Crop));
                break;
            case 12:
                editHandler.redo(redoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Drawing));
                break;
        }
        // A type with no case still moves between the stacks but calls no handler. Neither undo
        // nor redo calls updateHistoryState, so historyListener is not told of the change here.
        Log.e("RetouchHelper", "redo: undos=" + undoStack.size() + ",redos =" + redoStack.size());

    }

    /**
     * Joins two string resources as "<top>: <main>", for example the Undo label, a colon and a
     * space, then the Restore label.
     */
    private String buildLabel(int top, int main) {
        return MyApplication.appContext.getString(top) + ": " + MyApplication.appContext.getString(main);
    }

    /**
     * Mirror of redo: it pops from undoStack, pushes onto redoStack, then dispatches by the same
     * type codes to the handler's undo method.
     */
    public void undo() {
        if (undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        // The record is already on top of redoStack when its handler is called.
        HistoryRecord undoRecord = undoStack.pop();
        redoStack.push(undoRecord);
        switch (undoRecord.type) {
            case 1:
                restoreHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Restore));
                break;
            case 2:
                alterHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Alter));
                break;
            case 3:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Quick_repair));
                break;
            case 4:
                goHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Go));
                break;
            case 5:
                goHandler.undo(undoRecord);
                if (undoRecord.kind == 0) {
                    ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Brush));
                } else if (undoRecord.kind == 1) {
                    ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Erase));
                } else if (undoRecord.kind == 2) {
                    ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Lasso));
                } else if (undoRecord.kind == 3) {
                    ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Mask));
                }
                break;
            case 6:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Stamp));
                break;
            case 7:
                maskHandler.undo(undoRecord);
                break;
            case 13:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Adjust));
                break;
            case 8:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Mosaic));
                break;
            case 14:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Line_removal));
                break;
            case 9:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Blur));
                break;
            case 10:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Filters));
                break;
            case 11:
                cropHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Crop));
                break;
            case 12:
                editHandler.undo(undoRecord);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Drawing));
                break;
        }
        Log.e("RetouchHelper", "undo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Replaces overlayBitmap, not maskBitmap, with a black ARGB_8888 bitmap the size of the given
     * bitmap. The given bitmap is only measured.
     */
    public void resetMaskBitmap(Bitmap bitmap) {
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }
        // bitmap must be non-null with a positive width and height, otherwise the getWidth call or
        // createBitmap throws.
        overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlayBitmap);
        overlayCanvas.drawColor(Color.BLACK);
    }

    /**
     * GL deletes and framebuffer releases run on the calling thread, so that thread needs the
     * current GL context.
     */
    public void release(boolean isReset) {
        Log.e("橡皮擦", "release: ");
        // With isReset false, the bitmaps are kept and only the history GL objects are freed.
        if (isReset) {
            recycleBitmap(sourceBitmap);
            recycleBitmap(overlayBitmap);
            recycleBitmap(maskBitmap);
            // workBitmap is often the same object as sourceBitmap, and recycleBitmap then does
            // nothing because it is already recycled.
            recycleBitmap(workBitmap);
        }

        // Unlike updateHistoryState, this loop deletes every stored texture id that is not -1,
        // even one equal to the live base or overlay.
        while (!redoStack.isEmpty()) {
            HistoryRecord redoRecord = redoStack.pop();
            if (redoRecord == null) continue;
            if (redoRecord.beforeFrameBuffer != null) {
                redoRecord.beforeFrameBuffer.release();
                redoRecord.beforeFrameBuffer = null;
            }
            // -1 marks a record that has no texture for that state.
            if (redoRecord.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{redoRecord.beforeTextureId}, 0);
            }
            if (redoRecord.afterFrameBuffer != null) {
                redoRecord.afterFrameBuffer.release();
                redoRecord.afterFrameBuffer = null;
            }
            if (redoRecord.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{redoRecord.afterTextureId}, 0);
            }
        }
        // The undo stack gets the same teardown, so both stacks end up empty.
        while (!undoStack.isEmpty()) {
            HistoryRecord undoRecord = undoStack.pop();
            if (undoRecord == null) continue;
            if (undoRecord.beforeFrameBuffer != null) {
                undoRecord.beforeFrameBuffer.release();
                undoRecord.beforeFrameBuffer = null;
            }
            if (undoRecord.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{undoRecord.beforeTextureId}, 0);
            }
            if (undoRecord.afterFrameBuffer != null) {
                undoRecord.afterFrameBuffer.release();
                undoRecord.afterFrameBuffer = null;
            }
            if (undoRecord.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{undoRecord.afterTextureId}, 0);
            }
        }

        // Only the base and overlay ids are cleared. previousOverlayTexture keeps its value.
        baseTexture = -1;

        overlayTexture = -1;
    }

    /**
     * Skips null and already-recycled bitmaps, so calling it twice on one object is harmless.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the evicted record's after-state. This is skipped when afterTextureId is the live base
     * or overlay texture, which is still in use. beforeTextureId and beforeFrameBuffer are left
     * untouched.
     */
    private void releaseFrontOperate(HistoryRecord record) {
        LogUtil.d("RetouchHelper", "releaseFrontOperate: " + record.afterTextureId);
        if (record == null) return;
        if (record.afterTextureId != baseTexture && record.afterTextureId != overlayTexture) {
            GLES20.glDeleteTextures(1, new int[]{record.afterTextureId}, 0);
            if (record.afterFrameBuffer != null) {
                record.afterFrameBuffer.release();
                record.afterFrameBuffer = null;
            }
        }
    }

    /**
     * Builds a type-1 record. The constructor gets applyPending, strength, both FrameBuffers and
     * the two overlay ids.
     */
    public void recordRestore(boolean applyPending, int strength, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture, int baseTexture) {
        Log.e("RetouchHelper", "doErase: " + beforeOverlayTexture + ", " + afterOverlayTexture);
        // Example: with maxHistory 3 and three records stored, the bottom record is removed and
        // freed, and after the push the size is 3 again.
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            // Stack is a Vector, so remove(Object) deletes the first match scanning from index 0,
            // which is this same bottom entry.
            undoStack.remove(firstRecord);
            // Only the evicted after-state is freed, and only once the record has left the stack.
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(1, applyPending, strength, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        // The base texture is not part of the constructor, so it is set afterwards.
        undoRecord.width = baseTexture;
        undoStack.add(undoRecord);
        // Recording a new step discards the whole redo branch and refreshes the listener.
        updateHistoryState();
        Log.e("RetouchHelper", "doErase: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Type 13, routed to editHandler. The same seven-argument constructor is used for quick repair
     * (3), stamp (6), mosaic (8), blur (9), filter (10), drawing (12) and line removal (14).
     */
    public void recordAdjust(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(13, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 2, routed to alterHandler. The two bitmaps are attached to the record after
     * construction.
     */
    public void recordAlter(Bitmap leftBitmap, Bitmap rightBitmap, int algorithmType, String jfaPath, String pixmixPath, String shiftmapPath) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        // The paths are passed in a different order than the parameters: pixmix, shiftmap, jfa.
        HistoryRecord undoRecord = new HistoryRecord(2, algorithmType, pixmixPath, shiftmapPath, jfaPath);
        undoRecord.leftBitmap = leftBitmap;
        undoRecord.rightBitmap = rightBitmap;
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 9, routed to editHandler.
     */
    public void recordBlur(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(9, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 10, routed to editHandler.
     */
    public void recordFilter(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(10, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 11, routed to cropHandler. The record also carries the image paths from before and
     * after the crop.
     */
    public void recordCrop(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture, String beforeImagePath, String afterImagePath) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(11, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture, beforeImagePath, afterImagePath);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * algorithmBefore is stored as mode and algorithmAfter as level on the record.
     */
    public void recordQuickRepair(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture, int algorithmBefore, int algorithmAfter) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(3, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoRecord.mode = algorithmBefore;
        undoRecord.level = algorithmAfter;
        undoStack.add(undoRecord);
        updateHistoryState();
    }


    /**
     * Type 8, routed to editHandler.
     */
    public void recordMosaic(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(8, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        // Snapshots the current ProjectState.mosaicApplied flag with this step.
        undoRecord.preserved = ProjectState.mosaicApplied;
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 14 stores the same ProjectState.mosaicApplied snapshot as mosaic records.
     */
    public void recordLineRemoval(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(14, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoRecord.preserved = ProjectState.mosaicApplied;
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 12, routed to editHandler.
     */
    public void recordDrawing(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(12, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 6, routed to editHandler.
     */
    public void recordStamp(int beforeBaseTexture, int afterBaseTexture, FrameBuffer beforeState, FrameBuffer afterState, int beforeOverlayTexture, int afterOverlayTexture) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(6, beforeBaseTexture, afterBaseTexture, beforeState, afterState, beforeOverlayTexture, afterOverlayTexture);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Records type 7 only directly after a brush stroke. It pushes with no eviction check.
     */
    public void recordMaskChange(List<List<TouchPoint>> maskCurves, List<List<TouchPoint>> checkingLinesList) {
        // If the stack is empty or the top record is not type 5, the call is ignored.
        if (undoStack.empty() || undoStack.peek().type != 5) {
            return;
        }
        // new ArrayList copies only the outer lists. The inner TouchPoint lists are still shared
        // with the caller.
        HistoryRecord undoRecord = new HistoryRecord(7, new ArrayList<>(maskCurves), new ArrayList<>(checkingLinesList));
        // With maxHistory 3 and three records stored, this push makes four. Later record calls
        // each remove only one entry before pushing.
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Type 4, routed to goHandler. It stores the bitmaps before and after the step, plus previous
     * and current path pairs for the three algorithm files.
     */
    public void recordGo(Bitmap copyBitmap, Bitmap maskedBitmap, int toolType, int algorithmBefore, int algorithmAfter, String prevJfaPath, String jfaPath, String prevPixmixPath, String pixmixPath, String prevShiftmapPath, String shiftmapPath, String beforeImagePath, List<List<TouchPoint>> maskCurves, List<List<TouchPoint>> checkingLinesList) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        // The curve lists are passed as given, unlike recordMaskChange, which copies the outer
        // lists first.
        HistoryRecord undoRecord = new HistoryRecord(4, toolType, algorithmAfter, prevJfaPath, jfaPath, prevPixmixPath, pixmixPath, prevShiftmapPath, shiftmapPath, beforeImagePath, maskCurves, checkingLinesList);
        undoRecord.leftBitmap = copyBitmap;
        undoRecord.rightBitmap = maskedBitmap;
        // algorithmBefore is kept in mode, and algorithmAfter takes the constructor slot after
        // toolType.
        undoRecord.mode = algorithmBefore;
        undoStack.add(undoRecord);
        updateHistoryState();
    }


    /**
     * Type 5, routed to goHandler. undo and redo pick the toast label from the record's kind.
     */
    public void recordBrushStroke(List<List<TouchPoint>> maskCurves, List<List<TouchPoint>> checkingLinesList, int goVisibilityBefore, int goVisibilityAfter, boolean applyPending, int algorithmType, int lastBrushTool, int toolType) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(5, maskCurves, checkingLinesList, goVisibilityBefore, goVisibilityAfter, applyPending, algorithmType, lastBrushTool, toolType);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Also type 5, with two pairs of curve and checking-line lists in one record, so one undo
     * reverts both.
     */
    public void recordDualBrushStroke(List<List<TouchPoint>> maskCurves1, List<List<TouchPoint>> checkingLinesList2, List<List<TouchPoint>> maskCurves3, List<List<TouchPoint>> checkingLinesList4, int goVisibilityBefore, int goVisibilityAfter, boolean applyPending, int algorithmType, int lastBrushTool, int toolType) {
        if (undoStack.size() >= maxHistory) {
            HistoryRecord firstRecord = undoStack.get(0);
            undoStack.remove(firstRecord);
            releaseFrontOperate(firstRecord);
        }
        HistoryRecord undoRecord = new HistoryRecord(5, maskCurves1, checkingLinesList2, maskCurves3, checkingLinesList4, goVisibilityBefore, goVisibilityAfter, applyPending, algorithmType, lastBrushTool, toolType);
        undoStack.add(undoRecord);
        updateHistoryState();
    }

    /**
     * Called after every push. A fresh step makes the redo branch unreachable, so its records are
     * freed here.
     */
    private void updateHistoryState() {
        if (redoStack == null) {
            return;
        }
        while (!redoStack.isEmpty()) {
            HistoryRecord redoRecord = redoStack.pop();
            if (redoRecord == null) {
                continue;
            }
            // A texture is deleted only when it is set and is neither the live overlay nor the
            // live base, because those may still be in use.
            if (redoRecord.beforeTextureId != -1 && redoRecord.beforeTextureId != overlayTexture && redoRecord.beforeTextureId != baseTexture) {
                GLES20.glDeleteTextures(1, new int[]{redoRecord.beforeTextureId}, 0);
                // beforeFrameBuffer is released only together with its texture, so a record whose
                // before texture is live keeps its framebuffer.
                if (redoRecord.beforeFrameBuffer != null) {
                    redoRecord.beforeFrameBuffer.release();
                }
            }
            // The after-state texture follows the same rule.
            if (redoRecord.afterTextureId != -1 && redoRecord.afterTextureId != overlayTexture && redoRecord.afterTextureId != baseTexture) {
                GLES20.glDeleteTextures(1, new int[]{redoRecord.afterTextureId}, 0);
                if (redoRecord.afterFrameBuffer != null) {
                    redoRecord.afterFrameBuffer.release();
                    redoRecord.afterFrameBuffer = null;
                }
            }
        }
        if(null != historyListener){
            // A lone mask-change record does not count as history
            try {
                // Example: undoStack holding [type 5, type 7] has size 2 and is reported
                // non-empty, while undoStack holding only [type 7] is reported empty.
                historyListener.setUndoEmpty(undoStack == null || (undoStack.empty() || (undoStack.size() == 1 && instance.undoStack.peek().type == 7)));
                historyListener.setRedoEmpty(redoStack == null || (redoStack.empty() || (redoStack.size() == 1 && instance.redoStack.peek().type == 7)));
            }catch (Exception e){
                historyListener.setUndoEmpty(true);
                historyListener.setRedoEmpty(true);
            }
        }
    }

    /**
     * Told after each recorded step whether undo and redo have anything left to act on.
     */
    public interface HistoryListener{
        void setUndoEmpty(boolean isEmpty);
        void setRedoEmpty(boolean isEmpty);
    }

    /**
     * One implementation serves each group of record types. It receives the record that has just
     * moved between the stacks.
     */
    public interface HistoryHandler {
        void undo(HistoryRecord record);

        void redo(HistoryRecord record);
    }
}
