package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

/**
 * 渐变色进度条：轨道从起始色渐变到结束色，拖动圆点得到 0..1 的百分比
 */
public class ColorSeekBar extends View {

    private int startColor = 0xff000000;
    private int endColor = 0xffffffff;

    private int strokeWidth, thumbRadius;

    private Paint paint;

    /**
     * The track runs from thumbRadius to width - thumbRadius so the thumb circle never leaves the
     * view. The percent is kept, not the thumb position, so it may be set before layout.
     */
    private float trackStart, trackEnd;

    private float percent = 0.5f;
    private float lastX;

    private OnMoveListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        thumbRadius = DisplayUtils.dpToPx(9);
        strokeWidth = DisplayUtils.dpToPx(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShader(new LinearGradient(trackStart, y, trackEnd, y, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawLine(trackStart, y, trackEnd, y, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawCircle(getThumbX(), y, thumbRadius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        trackStart = thumbRadius;
        trackEnd = w - thumbRadius;
    }

    private float getThumbX() {
        return trackStart + (trackEnd - trackStart) * percent;
    }

    /**
     * Only a press within the thumb radius plus 3 dp starts a drag; moves then follow the finger,
     * clamped to the track.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.abs(x - getThumbX()) > thumbRadius + DisplayUtils.dpToPx(3)) {
                    return false;
                }
                lastX = x;
                if (listener != null) {
                    listener.onStart(percent);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float length = trackEnd - trackStart;
                if (length <= 0) {
                    break;
                }
                percent = Math.max(0f, Math.min(1f, (x - trackStart) / length));
                if (listener != null) {
                    listener.onMove(x - lastX, percent);
                }
                lastX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStop();
                }
                break;
        }
        return true;
    }

    public void setGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    /**
     * 0..1; 0.5 puts the thumb in the middle. No listener call.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    public interface OnMoveListener {
        /**
         * ofs is how far the finger moved since the last call, in pixels.
         */
        void onMove(float ofs, float percent);

        void onStart(float percent);

        void onStop();
    }
}
