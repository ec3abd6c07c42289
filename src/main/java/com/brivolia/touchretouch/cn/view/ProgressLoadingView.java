/*
 * Draws a ring progress indicator from one clamped int. setProgress stores the value, and onDraw
 * paints the faint full ring, the white arc and the percentage label from it.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

/**
 * Circular progress, 0 to 100: a grey ring, a white arc from the top for the progress and the
 * percentage in the middle.
 */
public class ProgressLoadingView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public ProgressLoadingView(Context context) {
        this(context, null);
    }

    public ProgressLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtils.dpToPx(3f));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.dpToPx(12f));
    }

    public void setProgress(int progress) {
        // Values out of range are clamped, so 150 shows as 100% with a full ring and -5 shows as
        // 0%.
        this.progress = Math.max(0, Math.min(100, progress));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2f;
        // The oval is inset by half the stroke width because a stroke is centred on its path;
        // without the inset the outer half of the ring would be cut off at the view edge.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        ringPaint.setColor(0x66FFFFFF);
        canvas.drawOval(oval, ringPaint);
        ringPaint.setColor(Color.WHITE);
        // -90 degrees is the top, and the sweep is 3.6 degrees per percent, so progress 25 draws a
        // quarter arc clockwise to the right side.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, ringPaint);
        // drawText takes a baseline, and ascent is negative, so subtracting half of descent +
        // ascent moves the baseline down enough to centre the glyphs on the view's middle.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", getWidth() / 2f, y, textPaint);
    }
}
