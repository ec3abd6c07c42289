/*
 * Lets the user paint a mask that reveals a pixelated copy of an image. setImageWithOverlay builds
 * the pixelated bitmap and a transparent ARGB layer, optionally seeded with a transformed overlay
 * image. Touches drive startStroke, moveStroke and endStroke, which draw a smoothed path onto that
 * layer with one shared brush paint: SRC in draw mode and CLEAR in eraser mode. Each finished
 * stroke is stored as a snapshot. Undo and redo move snapshots between two lists, and
 * redrawStrokes clears the layer and replays them in order. onDraw composites the layer with the
 * pixelated image so the image appears only where the layer is opaque, and the callback hears
 * about stroke starts and history changes.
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

import com.brivolia.touchretouch.cn.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MosaicView extends View {
    public enum DrawMode {
        DRAW, ERASER
    }

    /**
     * Acts as the mask: only its alpha decides where, and how strongly, the pixelated image shows.
     */
    private Bitmap layerBitmap;
    private Paint brushPaint;
    private Paint eraserPaint;
    private Paint overlayPaint;
    private Paint pixelatedPaint;
    private MosaicCallback callback;
    private Canvas layerCanvas;

    private DrawMode mode = DrawMode.DRAW;
    private Xfermode clearMode, srcMode, dstInMode;
    /**
     * strokes is the committed history replayed in order; undoneStrokes is the redo stack, emptied
     * whenever a new stroke is committed. Both are created lazily and can be null.
     */
    private List<PaintAction> strokes, undoneStrokes;
    private Bitmap pixelatedBitmap;
    private Path strokePath;
    private float lastX, lastY;
    /**
     * Set once an image is loaded or a stroke is committed; in eraser mode, moveStroke and
     * endStroke draw or commit only while it is true.
     */
    private boolean hasStrokes;
    private int penSizeProgress = 50;
    private int penSize = 100;
    private int eraserSizeProgress = 50;
    private int eraserSize = 100;
    private int penAlpha = 255;

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * saveLayer gives SRC_IN an isolated target, so the pixelated image is masked by the layer's
     * alpha alone and not by whatever is already on the view's canvas. restoreToCount then merges
     * the result back. If either bitmap is missing or recycled, nothing is drawn.
     */
    private void drawLayers(Canvas canvas) {
        if (pixelatedBitmap == null || pixelatedBitmap.isRecycled())
            return;
        if (layerBitmap == null || layerBitmap.isRecycled())
            return;
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(layerBitmap, 0, 0, null);
        canvas.drawBitmap(pixelatedBitmap, 0, 0, pixelatedPaint);
        canvas.restoreToCount(sc);
    }

    /**
     * Round joins and caps keep the quadratic segments smooth. The brush colour matters only
     * through its alpha, because SRC_IN keeps the pixelated image's colours and takes only the
     * layer's alpha.
     */
    private void initPaints() {
        int paintFlags = Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG;
        brushPaint = new Paint(paintFlags);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setFilterBitmap(true);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(penSize);
        brushPaint.setColor(Color.WHITE);

        eraserPaint = new Paint(paintFlags);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setFilterBitmap(true);

        srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        brushPaint.setXfermode(srcMode);
        eraserPaint.setXfermode(dstInMode);

        // The pixelated image is drawn only where the layer has content.
        pixelatedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pixelatedPaint.setFilterBitmap(false);
        pixelatedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setFilterBitmap(false);
        overlayPaint
                .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    /**
     * Sized to the view, so it needs a laid-out view: Bitmap.createBitmap rejects a zero width or
     * height.
     */
    private void createLayer() {
        layerBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layerBitmap);
    }

    /**
     * Downscaling and then upscaling without filtering turns each small pixel into a solid block.
     * For 1080x1920, 1080/32 = 33.75 rounds to 34 and 1920/32 = 60, so the blocks are about 32 px.
     * A size below 16 rounds to 0, which createScaledBitmap rejects. createScaledBitmap can return
     * its input unchanged, hence the identity check before recycling.
     */
    private Bitmap pixelate(Bitmap original, final int toWidth,
            final int toHeight) {
        if (original == null) {
            return null;
        }

        // Pixelate
        final float scaleRatio = 32;
        int width = Math.round(toWidth / scaleRatio);
        int height = Math.round(toHeight / scaleRatio);
        Bitmap pixelated = Bitmap.createScaledBitmap(original, width, height,
                false);
        Bitmap bitmap = Bitmap.createScaledBitmap(pixelated, toWidth, toHeight,
                false);
        if (pixelated != bitmap) {
            pixelated.recycle();
        }
        return bitmap;
    }

    /**
     * Masking drops the pointer-index bits. Actions other than down, move and up are ignored, yet
     * true is still returned so the gesture keeps arriving.
     */
    private boolean handleTouch(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            startStroke(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            moveStroke(x, y);
            break;
        case MotionEvent.ACTION_UP:
            endStroke(x, y);
            break;
        }
        return true;
    }

    /**
     * Wipes the whole layer, including anything setImageWithOverlay drew on it, and then replays
     * only the recorded actions. It does nothing until a pixelated image exists.
     */
    private void redrawStrokes() {
        if (strokes == null || pixelatedBitmap == null) {
            return;
        }
        if (layerBitmap != null) {
            layerBitmap.eraseColor(0);
        } else {
            createLayer();
        }
        for (PaintAction a : strokes) {
            a.draw(layerCanvas);
        }
        invalidate();
    }

    /**
     * Copies are needed because endStroke resets strokePath and the setters keep mutating
     * brushPaint. The snapshot freezes the width, alpha and xfermode, so an eraser stroke replays
     * as CLEAR.
     */
    private void commitStroke() {
        if (strokes == null) {
            strokes = new ArrayList<PaintAction>();
        }
        // Make copies of our paint and path; the paint is used by the canvas,
        // and used to replay the paint strokes.
        Path strokePathCopy = new Path(strokePath);
        Paint paintCopy = new Paint(brushPaint);
        StrokeAction stroke = new StrokeAction();
        stroke.path = strokePathCopy;
        stroke.paint = paintCopy;
        strokes.add(stroke);
        if (undoneStrokes != null) {
            undoneStrokes.clear();
        }
        hasStrokes = true;
        if (callback != null) {
            callback.onHistoryChanged();
        }
    }

    // **************************** PUBLIC
    // ********************************

    public boolean canRedo() {
        return undoneStrokes != null && undoneStrokes.size() > 0;
    }

    public boolean canUndo() {
        return strokes != null && strokes.size() > 0;
    }

    public void clearAll() {
        if (layerBitmap == null) {
            return;
        }
        if (strokes != null) {
            strokes.clear();
        }
        if (undoneStrokes != null) {
            undoneStrokes.clear();
        }
        hasStrokes = false;
        layerBitmap.eraseColor(0);
        invalidate();
        if (callback != null) {
            callback.onHistoryChanged();
        }
    }

    /**
     * Multiplication happens before the integer division. If dpToPx(60) returned 180, progress 50
     * would give 180*50/100 + 25 = 115, and progress 0 always gives 25.
     */
    public int progressToSize(int progress) {
        return DisplayUtils.dpToPx(60.0f) * progress / 100 + 25;
    }

    public int getEraserSize() {
        return eraserSize;
    }

    public int getEraserSizeProgress() {
        return eraserSizeProgress;
    }

    public DrawMode getMode() {
        return mode;
    }

    public int getPenAlpha() {
        return penAlpha;
    }

    public int getPenColor() {
        return brushPaint.getColor();
    }

    public int getPenSize() {
        return penSize;
    }

    public int getPenSizeProgress() {
        return penSizeProgress;
    }

    /**
     * Reuses one Path; moveTo starts a new contour from the touch point. A stroke must start here
     * before moveStroke, which uses strokePath without a null check.
     */
    public void startStroke(float x, float y) {
        lastX = x;
        lastY = y;
        if (strokePath == null) {
            strokePath = new Path();
        }
        if (callback != null) {
            callback.onStrokeStarted();
        }
        strokePath.moveTo(x, y);
    }

    /**
     * The previous point is the control and the midpoint is the end point. For example, from (0,0)
     * to (10,4), the curve ends at (5,2). The whole accumulated path is redrawn on every move. In
     * eraser mode with nothing to erase, the path still grows but nothing is drawn and lastX/lastY
     * stay put.
     */
    public void moveStroke(float x, float y) {
        strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        if (layerBitmap == null) {
            createLayer();
        }
        if ((mode != DrawMode.ERASER) || hasStrokes) {
            layerCanvas.drawPath(strokePath, brushPaint);
            invalidate();
            lastX = x;
            lastY = y;
        }
    }

    /**
     * A draw stroke is always committed; an eraser stroke is committed only when there is content.
     * Resetting the path makes the next startStroke begin empty.
     */
    public void endStroke(float x, float y) {
        if ((mode == DrawMode.DRAW) || hasStrokes) {
            commitStroke();
        }
        strokePath.reset();
    }

    public void redo() {
        int size = undoneStrokes == null ? 0 : undoneStrokes.size();
        if (size > 0) {
            PaintAction a = undoneStrokes.remove(size - 1);
            strokes.add(a);
            hasStrokes = true;
            redrawStrokes();
            if (callback != null) {
                callback.onHistoryChanged();
            }
        }
    }

    /**
     * The fields are not nulled; drawLayers skips recycled bitmaps, so the view draws nothing
     * until setImageWithOverlay makes new ones.
     */
    public void recycleBitmaps() {
        if (pixelatedBitmap != null && !pixelatedBitmap.isRecycled()) {
            pixelatedBitmap.recycle();
        }
        if (layerBitmap != null && !layerBitmap.isRecycled()) {
            layerBitmap.recycle();
        }
        if (strokes != null) {
            strokes.clear();
        }
        if (undoneStrokes != null) {
            undoneStrokes.clear();
        }
        if (callback != null) {
            callback.onHistoryChanged();
        }
    }

    // **************************** OVERRIDES
    // ********************************

    @Override
    protected void onDraw(Canvas canvas) {
        drawLayers(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets the events go to other views.
        if (!isEnabled()) {
            return false;
        }
        return handleTouch(ev);
    }

    public void setImage(Bitmap bitmap, int width, int height) {
        setImageWithOverlay(bitmap, null, 0, 0, 0, 0, 0, width, height);
    }

    /**
     * scaleX and scaleY are target sizes in pixels, not factors. An overlay 200 px wide with
     * scaleX 400 is scaled by 2 after rotating about its centre, then translated. The overlay is
     * recycled here, so the caller must not use it afterwards. Setting hasStrokes lets the eraser
     * work on the overlay straight away.
     */
    public void setImageWithOverlay(Bitmap bitmap, Bitmap overlay,
            float offsetX, float offsetY, float scaleX, float scaleY,
            float rotateAngle, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }

        // 1. Pixelate the bitmap
        pixelatedBitmap = pixelate(bitmap, width, height);

        // 2. Create layer for clean image + overlay
        layerBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layerBitmap);

        // 3. Draw the overlay onto the layer canvas
        if (overlay != null) {
            Matrix mat = new Matrix();
            float imageWidth = overlay.getWidth();
            float imageHeight = overlay.getHeight();
            mat.postRotate(rotateAngle, imageWidth / 2, imageHeight / 2);
            mat.postScale(scaleX / imageWidth, scaleY / imageHeight);
            mat.postTranslate(offsetX, offsetY);
            layerCanvas.drawBitmap(overlay, mat, null);
            overlay.recycle();
            invalidate();
        }
        hasStrokes = true;
    }

    /**
     * Moves the newest action onto the redo stack and replays the rest.
     */
    public void undo() {
        int size = strokes == null ? 0 : strokes.size();
        if (size > 0) {
            PaintAction a = strokes.remove(size - 1);
            if (undoneStrokes == null) {
                undoneStrokes = new ArrayList<PaintAction>();
            }
            if ((size == 1) && (pixelatedBitmap == null)) {
                hasStrokes = false;
            }
            undoneStrokes.add(a);
            redrawStrokes();
            if (callback != null) {
                callback.onHistoryChanged();
            }
        }
    }

    public void setCallback(MosaicCallback callback) {
        this.callback = callback;
    }

    /**
     * The width reaches brushPaint now only in eraser mode; otherwise setMode applies it when
     * switching.
     */
    public void setEraserSizeProgress(int eraserSizeProgress) {
        this.eraserSizeProgress = eraserSizeProgress;
        eraserSize = progressToSize(eraserSizeProgress);
        if (mode == DrawMode.ERASER) {
            brushPaint.setStrokeWidth(eraserSize);
        }
    }

    /**
     * Both modes share brushPaint, so switching swaps its xfermode and width. CLEAR makes the path
     * transparent in the layer, which hides the pixelated image there.
     */
    public void setMode(DrawMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            if (mode == DrawMode.DRAW) {
                brushPaint.setXfermode(srcMode);
                brushPaint.setStrokeWidth(penSize);
            } else {
                brushPaint.setXfermode(clearMode);
                brushPaint.setStrokeWidth(eraserSize);
            }
        }
    }

    public void setPenAlpha(int penOpacity) {
        penAlpha = penOpacity;
        if (mode == DrawMode.DRAW)
            brushPaint.setAlpha(penAlpha);
    }

    /**
     * Paint.setColor also replaces the paint's alpha with the colour's own alpha, overriding an
     * earlier setPenAlpha.
     */
    public void setPenColor(int color) {
        brushPaint.setColor(color);
    }

    public void setPenSizeProgress(int penSizeProgress) {
        this.penSizeProgress = penSizeProgress;
        penSize = progressToSize(penSizeProgress);
        if (mode == DrawMode.DRAW) {
            brushPaint.setStrokeWidth(penSize);
        }
    }

    public interface MosaicCallback {
        public void onHistoryChanged();

        public void onStrokeStarted();
    }

    // **************************** NESTED TYPES
    // ********************************
    private static abstract class PaintAction {
        Paint paint;

        abstract void draw(Canvas c);
    }

    private static class StrokeAction extends PaintAction {
        Path path;

        @Override
        void draw(Canvas c) {
            c.drawPath(path, paint);
        }
    }
}
