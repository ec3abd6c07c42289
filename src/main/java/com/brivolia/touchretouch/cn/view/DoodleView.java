/*
 * Finger-drawing layer that paints into an offscreen, view-sized ARGB bitmap and shows it in
 * onDraw. A gesture runs startStroke, then continueStroke, then endStroke. Each move extends a
 * smoothed Path that is painted into the buffer. On release, a copy of the path and pen Paint is
 * kept as a StrokeEntry in drawingList, and the redo list is emptied. loadImage swaps in a new
 * base picture and records it as an ImageEntry that holds the earlier strokes and image path. undo
 * and redo move actions between drawingList and removedList and rebuild the buffer from the base
 * picture plus the listed strokes. Callback hears each change.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View {
    private Mode mode;
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;
    private Paint penPaint;
    private Path strokePath;
    private float lastX;
    private float lastY;
    private Callback callback;
    /**
     * Slider positions 0 to 100 and the pixel widths that progressToSize derives from them;
     * penPaint holds the width of whichever mode is active.
     */
    private int penSizeProgress;

    private int penSize;
    private int eraserSizeProgress;
    private int eraserSize;
    /**
     * Paint alpha 0 to 255, applied to the pen only in DRAW mode.
     */
    private int penAlpha;
    /**
     * Transfer modes that setMode swaps onto penPaint: drawMode for drawing, clearMode for
     * erasing.
     */
    private Xfermode drawMode;
    private Xfermode clearMode;
    // true while the buffer has content, so eraser strokes are worth drawing
    private boolean hasChanges;
    /**
     * Actions currently shown, oldest first. undo pops from the end onto removedList, and redo
     * pops from the end of removedList back onto this list. Any new stroke or loaded image empties
     * removedList.
     */
    private List<Action> drawingList;
    private List<Action> removedList;
    private Matrix matrix;
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * Set by resetBuffer; releaseBitmaps recycles it unless it is
     * RetouchHelper.instance.sourceBitmap.
     */
    private Bitmap originalBitmap;

    /**
     * Picture drawn under the strokes whenever the buffer is rebuilt; savedImagePath is the file
     * undo and redo decode it from.
     */
    private Bitmap baseBitmap;
    private String savedImagePath;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These starting sizes are fixed values; the size fields are recomputed through
        // progressToSize only when a setter runs.
        penSizeProgress = 20;
        penSize = 25;
        eraserSizeProgress = 50;
        eraserSize = 100;
        penAlpha = 255;
        mode = Mode.DRAW;
        initPaint();
    }

    /**
     * Joins two string resources with a colon and space for the undo and redo toasts.
     */
    private String buildLabel(int i, int i2) {
        return MyApplication.appContext.getString(i) + ": " + MyApplication.appContext.getString(i2);
    }

    private void initPaint() {
        removedList = new ArrayList<>();
        drawingList = new ArrayList<>();
        // Round joins and caps keep the short curve pieces of a stroke joined without gaps or
        // corners; the colour stays white until setPenColor changes it.
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setFilterBitmap(true);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(penSize);
        penPaint.setColor(Color.WHITE);
        // SRC writes the pen colour, alpha included, straight over the buffer pixels instead of
        // blending; CLEAR turns covered pixels transparent, which is how erasing works.
        drawMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        penPaint.setXfermode(drawMode);
    }

    /**
     * Sized to the view and created lazily by continueStroke when no buffer exists;
     * Bitmap.createBitmap throws if the view has not been laid out yet and its width or height is
     * zero.
     */
    private void initBuffer() {
        this.bufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.bufferBitmap);
    }

    private void commitStroke() {
        if (drawingList == null) {
            drawingList = new ArrayList<>();
        }
        // Copies are stored because strokePath is reset after each gesture and penPaint changes
        // with later mode, size, colour or alpha settings; sharing them would alter strokes
        // already recorded.
        Path strokePathCopy = new Path(strokePath);
        Paint penPaintCopy = new Paint(this.penPaint);
        StrokeEntry strokeEntry = new StrokeEntry();
        strokeEntry.path = strokePathCopy;
        strokeEntry.paint = penPaintCopy;
        drawingList.add(strokeEntry);
        // A new action ends the redo history, so undone actions can no longer be redone.
        List<Action> removedList2 = this.removedList;
        if (removedList2 != null) {
            removedList2.clear();
        }
        // The buffer now has content, so later eraser strokes are drawn and recorded.
        hasChanges = true;
        Callback callback = this.callback;
        if (callback != null) {
            callback.onStateChanged();
        }
    }

    public boolean canRedo() {
        List<Action> list = this.removedList;
        return list != null && list.size() > 0;
    }

    public boolean canUndo() {
        List<Action> list = this.drawingList;
        return list != null && list.size() > 0;
    }

    /**
     * Acts only once a buffer exists. It empties both histories and the buffer but leaves
     * baseBitmap and savedImagePath unchanged, so nothing can be undone afterwards.
     */
    public void clearAll() {
        if (this.bufferBitmap != null) {
            if (drawingList != null) {
                this.drawingList.clear();
            }
            List<Action> list = this.removedList;
            if (list != null) {
                list.clear();
            }
            this.hasChanges = false;
            this.bufferBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
            Callback callback = this.callback;
            if (callback != null) {
                callback.onStateChanged();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = this.bufferBitmap;
        // The buffer matches the view size, so it is drawn at the origin without scaling.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, (Paint) null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) {
            return false;
        }
        // Cancel and extra pointers are ignored, but true is still returned so the gesture keeps
        // arriving.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startStroke(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
                endStroke(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(motionEvent.getX(), motionEvent.getY());
                break;
        }
        return true;
    }

    /**
     * Ignores a null bitmap or a non-positive size. Otherwise it replaces the buffer with an empty
     * one of the given size and keeps the action lists; hasChanges is set so eraser strokes are
     * drawn and recorded from the start.
     */
    public void resetBuffer(Bitmap originalBitmap, Matrix matrix, int width, int height) {
        if (originalBitmap != null && width > 0 && height > 0) {
            this.originalBitmap = originalBitmap;
            this.matrix = matrix;
            this.bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.bufferBitmap);
            this.hasChanges = true;
        }
    }

    /**
     * Rebuilds rather than reverses. For example, with strokes A, B and C listed, C moves to
     * removedList, the buffer is cleared, the base picture is drawn, and A and B are replayed.
     * Undoing an ImageEntry instead restores the previous image path, reloads that file at view
     * size as the base, and puts back the strokes the entry had snapshotted.
     */
    public void undo() {
        List<Action> list = this.drawingList;
        int size = list == null ? 0 : list.size();
        if (size > 0) {
            Action lastAction = drawingList.remove(size - 1);
            List<Action> list2 = this.removedList;
            if (list2 == null) {
                this.removedList = new ArrayList<>();
            }
            if (lastAction instanceof ImageEntry) {
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Erase));
                savedImagePath = ((ImageEntry) lastAction).previousImagePath;
                // The list is replaced by the strokes that were shown before the image was loaded.
                drawingList.clear();
                if (savedImagePath != null) {
                    Bitmap b = baseBitmap;
                    if (b != null && !b.isRecycled()) {
                        baseBitmap.recycle();
                    }
                    baseBitmap = BitmapUtils2.decodeFileToSize(savedImagePath, getWidth(), getHeight(), false);
                } else {
                    baseBitmap = null;
                }
                drawingList.addAll(((ImageEntry) lastAction).drawingSnapshot);
            } else {
                ToastUtils.showToastText(buildLabel(R.string.Undo, R.string.Drawing));
                // With the last stroke gone and no original image, the buffer is empty, so eraser
                // strokes stop being drawn.
                if (size == 1 && this.originalBitmap == null) {
                    hasChanges = false;
                }
            }

            // Clearing and replaying in order is needed because CLEAR-mode strokes destroy pixels,
            // which cannot simply be painted back.
            bufferBitmap.eraseColor(Color.TRANSPARENT);

            if (baseBitmap != null) {
                bufferCanvas.drawBitmap(baseBitmap, 0, 0, null);
            }
            removedList.add(lastAction);
            for (Action action : drawingList) {
                action.draw(bufferCanvas);
            }
            invalidate();
            Callback callback = this.callback;
            if (callback != null) {
                callback.onStateChanged();
            }
        } else {
            ToastUtils.showToastRes(R.string.No_more_undos);
        }
    }

    public List<Action> getmDrawingList() {
        return drawingList;
    }

    public List<Action> getmRemovedList() {
        return removedList;
    }

    /**
     * Takes the most recently undone action. A stroke is drawn on top of the current buffer
     * without a rebuild, since it belongs after every action now listed. An ImageEntry reloads its
     * own image as the base and empties drawingList, matching what loadImage left, before the
     * entry is added back.
     */
    public void redo() {
        List<Action> list = this.removedList;
        int redoSize = list == null ? 0 : list.size();
        if (redoSize > 0) {
            Action redoAction = removedList.remove(redoSize - 1);
            if (redoAction instanceof ImageEntry) {
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Erase));
                savedImagePath = ((ImageEntry) redoAction).imagePath;
                bufferBitmap.eraseColor(Color.TRANSPARENT);
                Bitmap b = baseBitmap;
                if (b != null && !b.isRecycled()) {
                    baseBitmap.recycle();
                }
                if (savedImagePath != null) {
                    baseBitmap = BitmapUtils2.decodeFileToSize(savedImagePath, getWidth(), getHeight(), false);
                    if (baseBitmap != null) {
                        bufferCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    }
                } else {
                    baseBitmap = null;
                }
                drawingList.clear();
            } else {
                ToastUtils.showToastText(buildLabel(R.string.Redo, R.string.Drawing));
                hasChanges = true;
            }
            drawingList.add(redoAction);
            redoAction.draw(bufferCanvas);
            invalidate();
            Callback callback = this.callback;
            if (callback != null) {
                callback.onStateChanged();
            }
        } else {
            ToastUtils.showToastRes(R.string.No_more_undos);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Stores the size, but the paint width changes now only in ERASER mode; otherwise setMode
     * applies it when switching away from DRAW.
     */
    public void setEraserSizeProgress(int i) {
        this.eraserSizeProgress = i;
        this.eraserSize = progressToSize(i);
        if (mode == Mode.ERASER) {
            penPaint.setStrokeWidth(eraserSize);
        }
    }

    /**
     * Does nothing when the mode is unchanged. DRAW gets SRC and the pen width; ERASER and RESTORE
     * both get CLEAR and the eraser width.
     */
    public void setMode(Mode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            if (mode == Mode.DRAW) {
                penPaint.setXfermode(drawMode);
                penPaint.setStrokeWidth(penSize);
                return;
            }
            penPaint.setXfermode(clearMode);
            penPaint.setStrokeWidth(eraserSize);
        }
    }

    /**
     * The alpha reaches the paint only while drawing; in other modes it is only stored.
     */
    public void setPenAlpha(int i) {
        this.penAlpha = i;
        if (mode == Mode.DRAW) {
            penPaint.setAlpha(penAlpha);
        }
    }

    /**
     * Requires startStroke first, since that creates strokePath. Each move adds a curve that uses
     * the previous point as control and ends midway to the new point: from (0,0) to (10,4) the
     * curve ends at (5,2). The whole path so far is drawn again on every move.
     */
    public void continueStroke(float x, float y) {
        strokePath.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f);
        if (bufferBitmap == null) {
            initBuffer();
        }
        // RESTORE is not ERASER, so its strokes are drawn even on an empty buffer. An eraser move
        // on an empty buffer still extends the path, but it is not drawn and leaves lastX and
        // lastY unchanged.
        if (mode != Mode.ERASER || hasChanges) {
            bufferCanvas.drawPath(strokePath, penPaint);
            invalidate();
            lastX = x;
            lastY = y;
        }
    }

    /**
     * DRAW strokes are committed in every case; ERASER and RESTORE strokes only when hasChanges is
     * set. onStrokeFinished runs before commitStroke, so the listener sees the lists without this
     * stroke. The release point itself adds no curve.
     */
    public void endStroke(float x, float y) {
        if (mode == Mode.DRAW || hasChanges) {
            Callback callback = this.callback;
            if (callback != null) {
                callback.onStrokeFinished();
            }
            commitStroke();
        }
        // Clears the path so the next gesture starts a new one.
        strokePath.reset();
    }

    /**
     * Recycles the bitmaps this view holds, except one that is also
     * RetouchHelper.instance.sourceBitmap, and empties both histories.
     */
    public void releaseBitmaps() {
        if (originalBitmap != RetouchHelper.instance.sourceBitmap && originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
        if (bufferBitmap != null && !bufferBitmap.isRecycled()) {
            bufferBitmap.recycle();
        }
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }
        savedImagePath = null;
        baseBitmap = null;
        removedList.clear();
        drawingList.clear();
    }

    /**
     * Requires a buffer, since the buffer is cleared and drawn into directly. For example, with
     * strokes S1 and S2 listed, the list becomes a single entry that remembers S1, S2 and the old
     * image path. The buffer then shows only the new image, and undo can bring the strokes back.
     */
    public void loadImage(String imagePath, Bitmap image) {
        ImageEntry entry = new ImageEntry();
        entry.imagePath = imagePath;
        entry.previousImagePath = savedImagePath;
        savedImagePath = imagePath;
        entry.drawingSnapshot = new ArrayList<>(drawingList);
        if (drawingList != null) {
            drawingList.clear();
            drawingList.add(entry);
        }
        if (removedList != null) {
            removedList.clear();
        }
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }
        // The view keeps the given bitmap as its base and recycles it on a later load or release.
        baseBitmap = image;
        if (callback != null) {
            callback.onStateChanged();
        }
        bufferBitmap.eraseColor(Color.TRANSPARENT);

        bufferCanvas.drawBitmap(image, 0, 0, null);
        invalidate();
    }

    public Mode getMode() {
        return mode;
    }

    public int getPenAlpha() {
        return penAlpha;
    }

    /**
     * Maps progress 0 to 100 linearly onto 5 px up to 50 dp plus 5 px, using integer division. If
     * dpToPx(50) returns 150, progress 50 gives 150 * 50 / 100 + 5 = 80.
     */
    public int progressToSize(int i) {
        return ((DisplayUtils.dpToPx(50) * i) / 100) + 5;
    }

    public int getEraserSize() {
        return eraserSize;
    }

    public int getEraserSizeProgress() {
        return eraserSizeProgress;
    }

    public int getPenColor() {
        return penPaint.getColor();
    }

    public int getPenSize() {
        return penSize;
    }

    public int getPenSizeProgress() {
        return penSizeProgress;
    }

    /**
     * moveTo begins a new contour at the touch point; endStroke resets the path after each
     * gesture.
     */
    public void startStroke(float x, float y) {
        lastX = x;
        lastY = y;
        if (strokePath == null) {
            strokePath = new Path();
        }
        strokePath.moveTo(lastX, lastY);
    }

    /**
     * scaleX and scaleY are target sizes in pixels, not factors. The bitmap is rotated about its
     * centre, scaled so its width becomes scaleX, then moved by transX and transY; a 1000 px wide
     * bitmap with scaleX 500 is scaled by 0.5. Null bitmaps and non-positive sizes are ignored.
     */
    public void setTransformedBitmap(Bitmap transformedBitmap, float transX, float transY, float scaleX, float scaleY, float rotation, int width, int height) {
        if (transformedBitmap != null && width > 0 && height > 0) {
            this.matrix = new Matrix();
            this.bitmapWidth = transformedBitmap.getWidth();
            this.bitmapHeight = transformedBitmap.getHeight();
            this.matrix.postRotate(rotation, this.bitmapWidth / 2.0f, this.bitmapHeight / 2.0f);
            this.matrix.postScale(scaleX / this.bitmapWidth, scaleY / this.bitmapHeight);
            this.matrix.postTranslate(transX, transY);

            resetBuffer(transformedBitmap, this.matrix, width, height);
        }
    }

    /**
     * Paint.setColor also sets alpha from the colour, overriding any earlier setPenAlpha.
     */
    public void setPenColor(int color) {
        penPaint.setColor(color);
    }

    public void setPenSizeProgress(int i) {
        this.penSizeProgress = i;
        this.penSize = progressToSize(i);
        if (mode == Mode.DRAW) {
            penPaint.setStrokeWidth(penSize);
        }
    }

    /**
     * RESTORE shares CLEAR with ERASER in setMode, but the hasChanges checks treat it like DRAW.
     */
    public enum Mode {
        DRAW,
        ERASER,
        RESTORE
    }

    /**
     * Recorded step that is replayed onto the buffer canvas in list order.
     */
    private abstract static class Action {
        /**
         * On strokes, a copy of the pen as it was at commit time.
         */
        public Paint paint;

        abstract void draw(Canvas canvas);

        private Action() {
        }
    }

    public interface Callback {
        void onStateChanged();

        void onStrokeFinished();
    }

    public static class StrokeEntry extends Action {
        public Path path;

        public StrokeEntry() {
            super();
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawPath(this.path, this.paint);
        }
    }

    /**
     * Marks where an image was loaded, keeping the new and previous image paths and the strokes
     * shown before the load. Its draw does nothing because undo and redo draw the base picture
     * themselves.
     */
    public static class ImageEntry extends Action {
        public List<Action> drawingSnapshot;
        public String imagePath;
        public String previousImagePath;

        public ImageEntry() {
            super();
        }

        @Override
        void draw(Canvas canvas) {
            // no-op
        }
    }
}
