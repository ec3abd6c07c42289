/*
 * Keeps the eraser tool's bitmaps, GL texture ids and a bounded undo/redo history of layer
 * operations in one shared instance. erase and restore push a MoveLayerOp or CopyLayerOp, evicting
 * the oldest entry once maxHistorySize is reached and freeing the after-state of every redo entry.
 * undo and redo move the top entry between the two stacks and dispatch it by kind to the erase,
 * restore or reverse listener, then notify historyListener. The GL deletes in release, clearRedos
 * and releaseOperation need the thread that owns the GL context, and init must supply
 * originalBitmap before the background and mask are built.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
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

public class EraserHelper {
    public static EraserHelper instance = new EraserHelper();

    public Bitmap originalBitmap;
    public Bitmap maskBitmap;
    public Bitmap backgroundBitmap;

    public int sizeLimit;

    public EraserOperationListener eraseListener;
    public EraserOperationListener restoreListener;
    public EraserOperationListener reverseListener;
    public HistoryChangeListener historyListener;

    /**
     * -1 marks an id with no texture; release sets baseTexture, maskTexture and cacheTexture back
     * to it.
     */
    public int baseTexture = -1;
    public int maskTexture = -1;
    public int saveTexture = -1;
    public FrameBuffer renderer = null;

    public int cacheTexture = -1;

    /**
     * The top of each stack is the latest operation; erase and restore keep undoStack at most
     * maxHistorySize entries.
     */
    public Stack<LayerOp> undoStack = new Stack<>();
    public Stack<LayerOp> redoStack = new Stack<>();

    /**
     * Default only; the constructor replaces it according to device memory.
     */
    public int maxHistorySize = 10;
    public float memoryFactor = 1.2f;

    private EraserHelper() {
        // Total memory in MB as read by FileUtils; zero or below is treated as unknown and gets
        // the smallest history.
        long memory = FileUtils.getMemInfoMb(MyApplication.appContext, "MemTotal");

        // Tiers by total memory: for example 3000 MB is at least 2248 and below 4296, so the
        // history holds 4 entries with a factor of 2.0, while 8000 MB gets 8.
        if (memory <= 0) {
            maxHistorySize = 3;
            memoryFactor = 2.0f;
        } else if (memory < 2248) {
            maxHistorySize = 3;
            memoryFactor = 1.5f;
        } else if (memory < 4296) {
            maxHistorySize = 4;
            memoryFactor = 2.0f;
        } else if (memory < 6344) {
            maxHistorySize = 5;
            memoryFactor = 2.0f;
        } else {
            maxHistorySize = 8;
            memoryFactor = 2.0f;
        }
        try {
            // listed device models get a smaller history
            String phoneModel = Build.MODEL;
            String[] blackList = DeviceCompat.deviceBlacklist;
            for (int i = 0; i < blackList.length; i++) {
                if (blackList[i].equals(phoneModel)) {
                    maxHistorySize = 4;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Frees every entry in both stacks: its layers, and the textures whose ids are held in
     * afterTextureId and beforeTextureId (skipped when -1). With recycleBitmap false the bitmaps
     * survive, so a later init reuses backgroundBitmap. The texture fields are only set back to -1
     * here, not deleted.
     */
    public void release(boolean recycleBitmap) {
        Log.e("橡皮擦", "release: ");
        while (!redoStack.isEmpty()) {
            LayerOp f = redoStack.pop();
            if (f == null) {
                continue;
            }
            if (f.afterFrameBuffer != null) {
                f.afterFrameBuffer.release();
                f.afterFrameBuffer = null;
            }
            if (f.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{f.afterTextureId}, 0);
            }
            if (f.beforeFrameBuffer != null) {
                f.beforeFrameBuffer.release();
                f.beforeFrameBuffer = null;
            }
            if (f.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{f.beforeTextureId}, 0);
            }
        }

        while (!undoStack.isEmpty()) {
            LayerOp f = undoStack.pop();
            if (f == null) {
                continue;
            }
            if (f.afterFrameBuffer != null) {
                f.afterFrameBuffer.release();
                f.afterFrameBuffer = null;
            }
            if (f.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{f.afterTextureId}, 0);
            }
            if (f.beforeFrameBuffer != null) {
                f.beforeFrameBuffer.release();
                f.beforeFrameBuffer = null;
            }
            if (f.beforeTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{f.beforeTextureId}, 0);
            }
        }

        if (recycleBitmap) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }

            originalBitmap = null;
            backgroundBitmap = null;
        }
        baseTexture = -1;
        maskTexture = -1;
        cacheTexture = -1;

        if (historyListener != null) {
            historyListener.onHistoryChanged();
        }
    }

    /**
     * A null bitmap leaves all state unchanged.
     */
    public void init(Bitmap bitmap, float maskWidth, float maskHeight) {
        if (bitmap == null) {
            return;
        }
        originalBitmap = bitmap;

        // The black background is built only when none exists or it has no width, so one kept by
        // release(false) is reused as is.
        if (backgroundBitmap == null || backgroundBitmap.getWidth() <= 0) {
            Log.e("EraserHelper", "init: 重新创建了橡皮擦");
            backgroundBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundBitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), paint);
            canvas.save();
        }

        // The mask is built once; -1 for either size skips it, and float sizes are truncated, e.g.
        // 720.9 becomes 720.
        if (maskBitmap == null && maskWidth != -1 && maskHeight != -1) {
            maskBitmap = Bitmap.createBitmap((int) maskWidth, (int) maskHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.save();
        }
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        // The entry moves to the redo stack before its listener runs, so the listener sees the
        // stacks already updated.
        LayerOp op = undoStack.pop();
        redoStack.push(op);

        // 1: erase, 2: restore, 3: reverse
        switch (op.kind) {
            case 1:
                eraseListener.onUndo(op);
                ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Erase));
                break;

            case 2:
                restoreListener.onUndo(op);
                ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Restore));
                break;

            case 3:
                reverseListener.onUndo(op);
                ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Reverse));
                break;
        }
        // A kind outside 1 to 3 still changes the stacks and reaches this notification, with no
        // listener call or toast.
        if (historyListener != null) {
            historyListener.onHistoryChanged();
        }
        Log.e("EraserHelper", "undo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        // Pops the entry undo pushed last, so a redo replays the most recently undone step.
        LayerOp op = redoStack.pop();
        undoStack.push(op);

        switch (op.kind) {
            case 2:
                restoreListener.onRedo(op);
                ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Restore));
                break;
            case 1:
                eraseListener.onRedo(op);
                ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Erase));
                break;
            case 3:
                reverseListener.onRedo(op);
                ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Reverse));
                break;
        }
        if (historyListener != null) {
            historyListener.onHistoryChanged();
        }
        Log.e("EraserHelper", "redo: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Records an erase step; the framebuffers and texture ids go into a MoveLayerOp, whose meaning
     * that class defines.
     */
    public void erase(FrameBuffer src, FrameBuffer dst, int tex, int base) {
        Log.e("EraserHelper", "doErase: " + tex + ", " + base);
        // Eviction keeps the stack bounded: with a limit of 4 and 4 entries, the oldest at index 0
        // is removed and freed, and the new push brings the count back to 4.
        if (undoStack.size() >= maxHistorySize) {
            final LayerOp pop = undoStack.get(0);
            undoStack.remove(pop);
            releaseOperation(pop);
        }

        LayerOp op = new MoveLayerOp(src, dst, tex, base);
        undoStack.add(op);
        // A new step makes every undone entry unreachable, so the redo stack is emptied and its
        // resources freed.
        clearRedos();
        Log.e("EraserHelper", "doErase: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Same bounding and redo drop as erase, but records a CopyLayerOp.
     */
    public void restore(FrameBuffer src, FrameBuffer dst, int tex, int base) {
        Log.e("EraserHelper", "doRestore: " + tex + ", " + base);
        if (undoStack.size() >= maxHistorySize) {
            final LayerOp pop = undoStack.get(0);
            undoStack.remove(pop);
            releaseOperation(pop);
        }
        LayerOp op = new CopyLayerOp(src, dst, tex, base);
        undoStack.add(op);
        clearRedos();
        Log.e("EraserHelper", "doRestore: undos=" + undoStack.size() + ",redos =" + redoStack.size());
    }

    /**
     * Frees only the after-side framebuffer and texture of each dropped entry, leaving its before
     * side as is, and notifies historyListener even when the stack was already empty.
     */
    private void clearRedos() {
        if (redoStack == null) {
            return;
        }
        while (!redoStack.isEmpty()) {
            LayerOp f = redoStack.pop();
            if (f == null) {
                continue;
            }
            if (f.afterFrameBuffer != null) {
                f.afterFrameBuffer.release();
            }
            if (f.afterTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{f.afterTextureId}, 0);
            }
        }
        if (historyListener != null) {
            historyListener.onHistoryChanged();
        }
    }

    /**
     * Deletes an evicted entry's beforeTextureId texture unless that id equals baseTexture, then
     * releases its beforeFrameBuffer.
     */
    private void releaseOperation(final LayerOp operation) {
        if (operation == null) {
            return;
        }

        // Keeps alive the texture the helper still holds as baseTexture, since an evicted entry
        // may refer to it. Example: if both ids are 5, nothing is deleted here.
        if (operation.beforeTextureId != baseTexture) {
            GLES20.glDeleteTextures(1, new int[]{operation.beforeTextureId}, 0);
        }


        if (operation.beforeFrameBuffer != null) {
            operation.beforeFrameBuffer.release();
            operation.beforeFrameBuffer = null;
        }
    }

    /**
     * Builds toast text as the action label, a colon and a space, then the tool label.
     */
    private String operationLabel(int n1, int n2) {
        return MyApplication.appContext.getString(n1) + ": " + MyApplication.appContext.getString(n2);
    }

    public interface HistoryChangeListener {
        void onHistoryChanged();
    }

    /**
     * One is set per tool kind; each receives the entry just moved so it can revert or reapply it.
     */
    public interface EraserOperationListener {
        void onUndo(LayerOp op);

        void onRedo(LayerOp op);
    }
}
