/*
 * Keeps one shared undo/redo history of blur-tool steps, together with the GL mask textures and
 * string keys the tools share. Each record method pushes one kind of step and empties the redo
 * stack. undo and redo move the top step between stacks, dispatch it by its type to one of six
 * handlers, and show a toast. The handlers are called without a null check, so each one must be
 * set before a step of its type is undone or redone. release deletes the textures and clears the
 * keys and stacks but keeps the handlers and the listener.
 */
package com.brivolia.touchretouch.cn.edit;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.history.stroke.CompositeStroke;
import com.brivolia.touchretouch.cn.edit.history.stroke.PixelBlurStep;
import com.brivolia.touchretouch.cn.edit.history.stroke.PointStroke;
import com.brivolia.touchretouch.cn.edit.history.stroke.RadiusBlurStep;
import com.brivolia.touchretouch.cn.edit.history.stroke.StrokeBase;
import com.brivolia.touchretouch.cn.edit.history.stroke.TextStroke;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.Stack;

public class BlurHistory {
    public static BlurHistory instance = new BlurHistory();

    public Stack<StrokeBase> undoStack = new Stack<>(), redoStack = new Stack<>();
    public BlurStepHandler blurHandler, radiusBlurHandler, defaultHandler, eraseHandler, shapeBlurHandler;
    public BlurHistoryListener listener;
    public BlurStepHandler smartBlurHandler;
    /**
     * -1 means no texture. getTexture returns the same -1 for an unknown mode, and release deletes
     * only ids that are not -1.
     */
    public int shapeMaskTexture = -1, blurMaskTexture = -1, smartMaskTexture = -1;

    public int baseTexture = -1, maskTexture = -1;
    /**
     * Modes 0, 1 and 2 each select one key here and, in getTexture, the blur, shape and smart mask
     * textures in that order.
     */
    private String firstKey, secondKey, thirdKey;

    private String buildLabel(int a, int b) {
        return "" + MyApplication.appContext.getString(a) + ": " + MyApplication.appContext.getString(b);
    }

    /**
     * Each record method works in this order: push, then clearRedo (which already calls
     * onChanged), then onChanged again. So the listener is notified twice per record.
     */
    public void recordBlur(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter) {
        PixelBlurStep record = new PixelBlurStep(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter);
        undoStack.add(record);

        clearRedo();
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * The masks before and after the stroke are held as String paths, not as texture ids.
     */
    public void recordStroke(int toolMode, String maskPathBefore, String maskPathAfter) {
        TextStroke record = new TextStroke(toolMode, maskPathBefore, maskPathAfter);
        undoStack.add(record);

        clearRedo();
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Puts intensity, smooth, shape type, reverse flag and point state into one CompositeStroke,
     * each as a before and after pair, so one step carries them all.
     */
    public void recordShape(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter, int shapeTypeBefore,
                            int shapeTypeAfter, boolean reverseBefore, boolean reverseAfter, PointStroke stateBefore, PointStroke stateAfter) {
        CompositeStroke record = new CompositeStroke(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter, shapeTypeBefore, shapeTypeAfter, reverseBefore, reverseAfter, stateBefore, stateAfter);
        undoStack.add(record);

        clearRedo();
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void recordRadiusBlur(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter) {
        RadiusBlurStep record = new RadiusBlurStep(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter);
        undoStack.add(record);

        clearRedo();
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Pairs with setKey. A key never set, or cleared by release, reads as null, the same as an
     * unknown mode.
     */
    public String getKey(int mode) {
        if (mode == 0) {
            return firstKey;
        } else if (mode == 1) {
            return secondKey;
        } else if (mode == 2) {
            return thirdKey;
        } else {
            return null;
        }
    }

    public int getTexture(int mode) {
        if (mode == 0) {
            return blurMaskTexture;
        } else if (mode == 1) {
            return shapeMaskTexture;
        } else if (mode == 2) {
            return smartMaskTexture;
        } else {
            return -1;
        }
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        // The step is on the undo stack before its handler runs. Types outside 0 to 5 still move
        // between stacks but get no handler call and no toast.
        StrokeBase step = redoStack.pop();
        undoStack.push(step);

            // step type: 0 default, 1 blur, 2 radius blur, 3 smart blur, 4 shape blur, 5 erase
            switch (step.type) {
                // Types 0 and 1 go to different handlers but show the same Blur label.
                case 0:
                    defaultHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Blur));
                    break;
                case 1:
                    blurHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Blur));
                    break;
                case 2:
                    radiusBlurHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Radius_Blur));
                    break;
                case 3:
                    smartBlurHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Smart_Blur));
                    break;
                case 4:
                    shapeBlurHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Shape_Blur));
                    break;
                case 5:
                    eraseHandler.redoStep(step);
                    ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Erase));
                    break;
            }



        if(listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Must run on the thread whose GL context owns these textures. The handlers and listener are
     * kept, so the history can be used again afterwards.
     */
    public void release() {
        if (baseTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {baseTexture}, 0);
            baseTexture = -1;
        }
        if (blurMaskTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {blurMaskTexture}, 0);
            blurMaskTexture = -1;
        }
        if (shapeMaskTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {shapeMaskTexture}, 0);
            shapeMaskTexture = -1;
        }
        if (smartMaskTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {smartMaskTexture}, 0);
            smartMaskTexture = -1;
        }
        if (maskTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {maskTexture}, 0);
            maskTexture = -1;
        }
        firstKey = secondKey = thirdKey = null;
        if (undoStack != null) {
            undoStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Notifies the listener even when the redo stack was already empty.
     */
    public void clearRedo() {
        if (redoStack != null) {
            redoStack.clear();
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Modes other than 0, 1 and 2 are ignored, so getKey keeps returning null for them.
     */
    public void setKey(int mode, String key) {
        if (mode == 0) {
            firstKey = key;
        } else if (mode == 1) {
            secondKey = key;
        } else if (mode == 2) {
            thirdKey = key;
        }
    }

    public void undo() {
        if(undoStack.isEmpty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }

            // As in redo, the step changes stacks before its handler runs.
            StrokeBase step = undoStack.pop();
            redoStack.push(step);
        switch (step.type) {
            case 0:
                defaultHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Blur));
                break;
            case 1:
                blurHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Blur));
                break;
            case 2:
                radiusBlurHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Radius_Blur));
                break;
            case 3:
                smartBlurHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Smart_Blur));
                break;
            case 4:
                shapeBlurHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Shape_Blur));
                break;
            case 5:
                eraseHandler.undoStep(step);
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Erase));
                break;
        }


        if (listener != null) {
            listener.onChanged();
        }
    }


    /**
     * Each handler receives the step as StrokeBase. The record methods push four different
     * subclasses of it.
     */
    public interface  BlurStepHandler {
        void undoStep(StrokeBase record);
        void redoStep(StrokeBase record);
    }

    public interface BlurHistoryListener {
        void onChanged();
    }

}
