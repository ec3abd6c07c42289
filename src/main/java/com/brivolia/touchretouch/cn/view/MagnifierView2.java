/*
 * Round loupe that shows the area around a touch point enlarged. onDraw clips to a 50 dp radius
 * circle at the view centre, fills it black, draws a source bitmap and a layer bitmap zoomed
 * around the point, then draws a white ring on the edge. onDraw reads touchPoint and both bitmaps
 * without null checks, so setSourceBitmap and setMagnifierData must run before the first draw.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class MagnifierView2 extends View {

    private Paint paint;
    private Path circlePath;
    private Bitmap sourceBitmap;
    private PointF touchPoint;
    private Matrix sourceMatrix;
    private Matrix magnifiedMatrix;
    private int viewWidth, viewHeight;
    private Bitmap magnifiedBitmap;
    private float sourceScale = 1;
    private float magnifyScale = 1;

    public MagnifierView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagnifierView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The ring is drawn on the clip edge, so only its inner half, 3 dp, stays visible.
        paint.setStrokeWidth(DisplayUtils.dpToPx(3)*2);
        circlePath = new Path();
        sourceMatrix = new Matrix();
        magnifiedMatrix = new Matrix();
    }

    public void setMagnifierData(PointF touchPoint, Bitmap magnifiedBitmap, float magnifyScale) {
        this.touchPoint = touchPoint;
        this.magnifiedBitmap = magnifiedBitmap;
        this.magnifyScale = magnifyScale;
        invalidate();
    }

    /**
     * Does not redraw; the new source appears on the next setMagnifierData or other invalidation.
     */
    public void setSourceBitmap(Bitmap sourceBitmap, float sourceScale) {
        this.sourceBitmap = sourceBitmap;
        this.sourceScale = sourceScale;
        if (sourceMatrix==null){
            sourceMatrix = new Matrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(circlePath);
        canvas.drawColor(Color.BLACK);
        // The source is scaled first, so touchPoint lies in the scaled space shared with the layer
        // bitmap, which gets no scale. For example, a 200 x 200 view, touch (200, 300) and
        // magnifyScale 2 give a shift of (-100, -200), then a zoom of 2.25 about (100, 100).
        sourceMatrix.setScale(sourceScale,sourceScale);
        sourceMatrix.postTranslate(viewWidth / 2f - touchPoint.x, viewHeight / 2f - touchPoint.y);
        sourceMatrix.postScale(magnifyScale+0.25f, magnifyScale+0.25f, viewWidth / 2f, viewHeight / 2f);
        canvas.drawBitmap(sourceBitmap, sourceMatrix, paint);
        magnifiedMatrix.reset();
        magnifiedMatrix.postTranslate(viewWidth / 2f - touchPoint.x, viewHeight / 2f - touchPoint.y);
        magnifiedMatrix.postScale(magnifyScale+0.25f, magnifyScale+0.25f, viewWidth / 2f, viewHeight / 2f);
        canvas.drawBitmap(magnifiedBitmap, magnifiedMatrix, paint);
        canvas.drawCircle(viewWidth/2f,viewHeight/2f,DisplayUtils.dpToPx(50),paint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        circlePath.reset();
        circlePath.addCircle(w / 2f, h / 2f, DisplayUtils.dpToPx(50), Path.Direction.CW);
    }
}
