/*
 * Keeps one shared undo/redo history of crop and rotate states for the image view. recordCrop and
 * recordRotate push an EditState that holds the matrix from before the change and the view values,
 * and they empty the redo stack. undo and redo move the top state between stacks, tell the
 * listener whether each stack will be empty, and let the handler apply the state if one is set.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Matrix;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.history.EditState;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.Stack;

public class TransformHistory {
    public static TransformHistory instance = new TransformHistory();
    private TransformHistory() {

    }
    public Stack<EditState> undoStack= new Stack<>(), redoStack = new Stack<>();

    public TransformHistoryListener listener;
    public TransformStepHandler handler;
    private String buildLabel(int a, int b) {
        return "" + MyApplication.appContext.getString(a) + ": " + MyApplication.appContext.getString(b);
    }


    /** When user is done cropping, record as new state. */
    public void recordCrop(Matrix beforeCrop, int imageView_prevWidth, float imageView_prevHeight,
                           float imageView_matrixScale, float imageView_matrixTransX, float imageView_matrixTransY) {
        // Type 0 marks a crop; undo and redo branch on this type.
        EditState record = new EditState(0,
                beforeCrop, imageView_prevWidth, imageView_prevHeight,
                imageView_matrixScale, imageView_matrixTransX, imageView_matrixTransY);
        undoStack.push(record);

        redoStack.clear();

        if(listener != null) {
            listener.onStateChanged(false, true);
        }
    }

    /** When user is rotating, record as new state. */
    public void recordRotate(final Matrix beforeRotate, int imageView_rotation, float imageView_scale, float imageView_transX, float imageView_transY,
                             float canvas_cropLeft, float canvas_cropRight, int canvas_rectContainerRotation) {
        // Type 1 marks a rotate; it also carries the canvas crop edges and the container rotation.
        EditState record = new EditState(1, beforeRotate,
                imageView_rotation, imageView_scale, imageView_transX, imageView_transY,
                canvas_cropLeft, canvas_cropRight, canvas_rectContainerRotation);
        undoStack.push(record);

        redoStack.clear();

        if(listener != null)
            listener.onStateChanged(false, true);
    }

    public void redo() {
        if(redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        EditState record = redoStack.pop();

        // The listener is told before the handler runs and before the state is pushed back.
        // undoEmpty is false because the state is about to go on the undo stack.
        if(listener != null)
            listener.onStateChanged(false, redoStack.empty());

        // state type: 0 crop, 1 rotate
        switch (record.type) {
        case 0:
            // With no handler, the state still moves and the toast still shows.
            if(handler!=null)
                handler.redoStep(record);
            ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Crop));
            break;
        case 1:
            if(handler!=null)
                handler.redoStep(record);
            ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Rotate));
            break;
        }

        undoStack.push(record);
    }

    /**
     * Clears both stacks without calling the handler, then reports both as empty.
     */
    public void clearAll() {
        if(undoStack!=null)
            undoStack.clear();
        if(redoStack!=null)
            redoStack.clear();
        if(listener!=null)
            listener.onStateChanged(true, true);
    }

    public void undo() {
        if(undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        EditState record = undoStack.pop();

        // undoEmpty is read after the pop; for example, it is true when the popped state was the
        // only one. redoEmpty is false because the state goes onto redo below.
        if(listener != null)
            listener.onStateChanged(undoStack.empty(), false);

        switch (record.type) {
        case 0:
            if(handler!=null)
                handler.undoStep(record);
            ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Crop));
            break;
        case 1:
            if(handler!=null)
                handler.undoStep(record);
            ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Rotate));
            break;
        }
        redoStack.push(record);
    }

    public interface TransformHistoryListener {
        void onStateChanged(boolean undoEmpty, boolean redoEmpty);
    }

    /**
     * undoStep gets the state just popped from the undo stack; redoStep gets the one popped from
     * the redo stack.
     */
    public interface TransformStepHandler {
        void undoStep(EditState record);
        void redoStep(EditState record);
    }

}
