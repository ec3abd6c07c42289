/*
 * Keeps one shared undo/redo history of adjustment settings, plus two GL texture ids. Call reset
 * first: it creates the two stacks that record, undo, redo and clearAll use. record pushes the
 * current Adjust and moves editing onto a new Adjust built from it. snapshot and restore let an
 * edit begin on a copy and be dropped. undo and redo move records between stacks, show a toast,
 * and pass the records to the listener, which applies them.
 */
package com.brivolia.touchretouch.cn.edit;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Adjust;
import com.brivolia.touchretouch.cn.edit.history.AdjustRecord;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.Stack;

public class AdjustHistory {
    public static AdjustHistory instance = new AdjustHistory();
    private AdjustHistory () {

    }
    /**
     * Use -1 to mark a texture id as unset; release deletes an id only when it is not -1, then
     * sets it back to -1.
     */
    public int resultTexture, cacheTexture;

    public Adjust previous;
    public Adjust current;
    public Stack<AdjustRecord> undoStack, redoStack;
    public AdjustHistoryListener listener;
    /**
     * Builds "<first>: <second>" from two string resource ids through the application context, for
     * the undo and redo toasts.
     */
    private String buildLabel(int a, int b) {
        return "" + MyApplication.appContext.getString(a) + ": " + MyApplication.appContext.getString(b);
    }


    /**
     * Stores current itself in the record, then moves later edits onto a new Adjust built from it.
     * A new record empties the redo stack, so the listener is told that undo is non-empty and redo
     * is empty.
     */
    public void record(int type) {
        AdjustRecord record = new AdjustRecord(type, current);

        undoStack.add(record);
        current = new Adjust(current);

        // With previous cleared, a restore before the next snapshot sets current to null.
        previous = null;
        redoStack.clear();
        if(listener != null) {
            listener.onStackChanged(false, true);
        }
    }

    public void reset() {
        // Only marks cacheTexture as unset; no GL texture is deleted here. The stacks are created
        // on the first call and cleared on later calls.
        cacheTexture = -1;
        current = new Adjust();
        if (undoStack == null) {
            undoStack = new Stack<AdjustRecord>();
        } else {
            undoStack.clear();
        }
        if (redoStack == null) {
            redoStack = new Stack<AdjustRecord>();
        } else {
            redoStack.clear();
        }
    }

    public void redo() {
        if(redoStack.empty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        // The record is back on the undo stack before the listener hears of it. Values outside 1
        // to 6 move the record but show no toast.
        AdjustRecord record = redoStack.pop();
        undoStack.push(record);

        // record type: 1 light, 2 white balance, 3 HSL, 4 color, 5 details, 6 hue
        switch (record.value) {
            case 1:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Light));
                break;
            case 2:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.WB));
                break;
            case 3:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.HSL));
                break;
            case 4:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Color));
                break;
            case 5:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Details));
                break;
            case 6:
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Hue));
                break;
        }

        if(listener != null) {
            listener.onRedo(record);
            listener.onStackChanged(undoStack.empty(), redoStack.empty());
        }
    }

    public void release() {
        // The glDeleteTextures calls below must run on a thread with a current GL context.
        current = previous = null;
        if (resultTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {resultTexture}, 0);
            resultTexture = -1;
        }
        if (cacheTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {cacheTexture}, 0);
            cacheTexture = -1;
        }
    }

    public void clearAll() {
        undoStack.clear();
        redoStack.clear();
        // previous and current become the same object, so edits made without a snapshot also
        // change previous.
        previous = current = new Adjust();
        if(listener != null) {
            listener.onStackChanged(true, true);
        }
        if (cacheTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {cacheTexture}, 0);
        }
    }

    /**
     * Puts back the Adjust that snapshot saved. After record or release, previous is null, so
     * current becomes null.
     */
    public void restore() {
        current = previous;
    }

    public void snapshot() {
        previous = current;
        current = new Adjust(previous);
    }

    public void undo() {
        if(undoStack.empty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        AdjustRecord record = undoStack.pop();
        // last is the record now on top, or null. For example, with [A, B], undo passes B and A to
        // onUndo and moves B to redo.
        AdjustRecord last = undoStack.empty() ? null : undoStack.peek();
        redoStack.push(record);

        switch (record.value) {
            case 1:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Light));
                break;
            case 2:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.WB));
                break;
            case 3:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.HSL));
                break;
            case 4:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Color));
                break;
            case 5:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Details));
                break;
            case 6:
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Hue));
                break;
        }

        if (listener != null) {
            listener.onUndo(record, last);
            listener.onStackChanged(undoStack.empty(), redoStack.empty());
        }
    }

    /**
     * Treats interval as a percentage from start to end: 50 with start 10 and end 30 gives 20 * 50
     * / 100 + 10 = 20. Values outside 0 to 100 extrapolate.
     */
    public float interpolate(float interval, float start, float end) {
        return ((end - start) * interval / 100) + start;
    }

    public interface AdjustHistoryListener {
        void onUndo(AdjustRecord current, AdjustRecord previous);
        void onRedo(AdjustRecord states);
        void onStackChanged(boolean undoEmpty, boolean redoEmpty);
    }

}
