/*
 * Keeps the undo and redo history of cleanse and repair strokes as TouchRegion entries in one
 * shared instance. New strokes go onto undoList and empty redoList; undo and redo move the newest
 * entry between the two lists, show a toast naming the action, hand the entry to historyListener
 * to apply, and tell stateListener which lists are empty. Clearing swaps in a fresh list and wipes
 * the old entries' directories and circles on a background thread via TaskRunner. release also
 * deletes repairTexture, so it belongs on the GL thread.
 */
package com.brivolia.touchretouch.cn.edit;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Circle;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CleanserHelper {
    /**
     * Single shared instance; the private constructor allows no other.
     */
    public static CleanserHelper instance = new CleanserHelper();

    /**
     * Told when a list's emptiness changes; a true argument means the list named by the callback
     * is now empty.
     */
    public CleanserStateListener stateListener;
    /**
     * Receives the entry just moved so it can apply or revert its pixels.
     */
    public RepairHistoryListener historyListener;

    /**
     * GL texture id; release deletes it and sets it to -1.
     */
    public int repairTexture;

    /**
     * Each clear swaps in a new list at once; its task then empties the old one on a background
     * thread.
     */
    public volatile List<TouchRegion> undoList = new ArrayList<>();
    public volatile List<TouchRegion> redoList = new ArrayList<>();

    private CleanserHelper() {
    }

    /**
     * The old lists' entries are cleared later on a background thread, but the texture is deleted
     * at once, so this needs the GL thread.
     */
    public void release() {
        clearUndo();
        clearRedo();
        GLES20.glDeleteTextures(1, new int[]{repairTexture}, 0);
        repairTexture = -1;
    }

    public void clearUndo() {
        // The list is swapped at once; only the clearing of each entry's path and name directories
        // happens on the background thread, so entries added meanwhile stay.
        List<TouchRegion> list = undoList;
        undoList = new ArrayList<>();
        TaskRunner.runInBackground(() -> {
            for (TouchRegion region : list) {
                FileUtils.clearDirectory(region.imagePathBefore);
                FileUtils.clearDirectory(region.imagePathAfter);
                if (region.circles != null) {
                    region.circles.clear();
                }
            }
            list.clear();
        });
    }

    /**
     * Mirrors clearUndo for the redo list: swap first, then wipe the old entries' directories and
     * circles in the background.
     */
    public void clearRedo() {
        List<TouchRegion> list = redoList;
        redoList = new ArrayList<>();
        TaskRunner.runInBackground(() -> {
            for (TouchRegion region : list) {
                FileUtils.clearDirectory(region.imagePathBefore);
                FileUtils.clearDirectory(region.imagePathAfter);
                if (region.circles != null) {
                    region.circles.clear();
                }
            }
            list.clear();
        });
    }

    public void undo() {
        if (undoList.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        // Takes the newest entry, so undo runs in reverse order of the addCleanse and addRepair
        // calls.
        TouchRegion region = undoList.remove(undoList.size() - 1);
        redoList.add(region);

        // 2: cleanse, 1: repair
        if (region.type == 2) {
            ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Cleanser));
        } else if (region.type == 1) {
            ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Repair));
        }

        if (historyListener != null) {
            historyListener.onUndo(region);
        }
        if (stateListener != null) {
            // Undo is reported empty only when this pop took the last entry, and redo is reported
            // non-empty because the entry was just added there. Example: with two entries, the
            // first undo sends false and the second sends true.
            stateListener.onUndoStateChanged(undoList == null || undoList.isEmpty());
            stateListener.onRedoStateChanged(false);
        }
    }

    public void redo() {
        if (redoList.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        // Redo also pops from the end, so entries come back in the order they were undone.
        TouchRegion region = redoList.remove(redoList.size() - 1);
        undoList.add(region);

        if (region.type == 2) {
            ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Cleanser));
        } else if (region.type == 1) {
            ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Repair));
        }

        if (historyListener != null) {
            historyListener.onRedo(region);
        }
        if (stateListener != null) {
            // Same pattern as undo with the lists swapped: redo is empty only after its last
            // entry, and undo now holds at least this entry.
            stateListener.onRedoStateChanged(redoList == null || redoList.isEmpty());
            stateListener.onUndoStateChanged(false);
        }
    }

    /**
     * false tells the listener the undo list now has entries. The later true reports redo as
     * empty.
     */
    public void addCleanse(String imagePath, List<Circle> circleList) {
        if (undoList.size() == 0) {
            if (stateListener != null) {
                stateListener.onUndoStateChanged(false);
            }
        }
        undoList.add(new TouchRegion(2, imagePath, circleList));
        clearRedo();
        if (stateListener != null) {
            stateListener.onRedoStateChanged(true);
        }
    }

    /**
     * Follows addCleanse's order: signal a non-empty undo list only on the empty-to-one step, add
     * a type 1 entry holding both algorithm values and both image paths, then drop all redo
     * entries and report redo empty.
     */
    public void addRepair(int algorithmBefore, int algorithmAfter, String imagePathBefore, String imagePathAfter) {
        if (undoList.size() == 0) {
            if (stateListener != null) {
                stateListener.onUndoStateChanged(false);
            }
        }

        TouchRegion region = new TouchRegion(1, algorithmBefore, algorithmAfter, imagePathBefore, imagePathAfter);
        undoList.add(region);
        clearRedo();
        if (stateListener != null) {
            stateListener.onRedoStateChanged(true);
        }
    }

    private String operationLabel(int actionRes, int toolRes) {
        return MyApplication.appContext.getString(actionRes) + ": " + MyApplication.appContext.getString(toolRes);
    }

    /**
     * Returns the newest undo entry without removing it, or null when there is none.
     */
    public TouchRegion peekLastOperation() {
        return undoList.size() == 0 ? null : undoList.get(undoList.size() - 1);
    }


    public interface CleanserStateListener {
        /**
         * isNull true means the undo list is empty.
         */
        void onUndoStateChanged(boolean isNull);

        void onRedoStateChanged(boolean isNull);
    }

    public interface RepairHistoryListener {
        void onUndo(TouchRegion region);

        void onRedo(TouchRegion region);
    }
}
