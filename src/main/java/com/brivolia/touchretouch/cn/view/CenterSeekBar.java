/*
 * Draws a slider by hand: a grey track inset by the thumb radius, a coloured segment from midX to
 * the thumb, and a white round thumb. Touch drags the thumb along the track. Progress is the thumb
 * position as an integer percent of the track, 0 at the left end and 100 at the right. Track
 * geometry comes from onSizeChanged, and setIsMid picks whether the coloured segment starts at the
 * centre or at the left end. A listener, when set, hears the start of a drag, each change of the
 * integer percent, and the stop.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

/**
 * 可从中点或左端开始绘制进度的进度条
 */
public class CenterSeekBar extends View {

    //底部细线颜色
    private int trackColor = 0xff666666;
    //进度颜色
    private int progressColor = 0xffddff00;

    private int strokeWidth, thumbRadius;

    private Paint paint;

    /**
     * Truncated to whole pixels; setProgress multiplies by it and getProgress divides by it.
     */
    private int trackLength;

    private float trackStart, trackEnd;

    /**
     * midX is where the coloured segment starts: the view centre in mid mode, otherwise the track
     * start.
     */
    private float thumbX, midX;

    private float minValue, maxValue;
    /**
     * Last percent reported to the listener, used to suppress repeated change callbacks for the
     * same value.
     */
    private int progress;

    private int viewWidth, viewHeight;

    private SeekBarChangeListener listener;
    private boolean isMid;

    public CenterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        minValue = -100;
        maxValue = 100;
        isMid = true;
        thumbRadius = DisplayUtils.dpToPx(9);

        // Left end of the track until onSizeChanged recentres the thumb in mid mode.
        thumbX = thumbRadius;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(trackColor);
        // The track runs from thumbRadius to width - thumbRadius, so the thumb circle stays inside
        // the view at either end.
        canvas.drawLine(thumbRadius, viewHeight / 2f, viewWidth - thumbRadius, viewHeight / 2f, paint);
        paint.setColor(progressColor);
        // The segment may run to the right or left of midX, depending on which side the thumb is
        // on.
        canvas.drawLine(midX, viewHeight / 2f, thumbX, viewHeight / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawCircle(thumbX, viewHeight / 2f, thumbRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        strokeWidth = DisplayUtils.dpToPx(5);
        paint.setStrokeWidth(strokeWidth);
        // In mid mode, every size change puts the thumb back at the centre, dropping any earlier
        // position.
        if (isMid) {
            midX = w / 2f;
            thumbX = w / 2f;
        }
        trackStart = thumbRadius;
        trackEnd = w - thumbRadius;
        // For w = 300 and thumbRadius = 27, this gives trackStart 27, trackEnd 273 and trackLength
        // 246.
        trackLength = (int) (trackEnd - trackStart);
    }

    private boolean isNearThumb(float xPos) {
        // The hit zone is the thumb's width plus 3 dp on each side, checked on x only.
        float min = thumbX - DisplayUtils.dpToPx(3) - thumbRadius;
        float max = thumbX + DisplayUtils.dpToPx(3) + thumbRadius;

        if (min <= xPos && xPos <= max)
            return true;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps ancestor views, such as scroll containers, from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        event.getY();
        // A second finger makes the view decline the event.
        if (event.getPointerCount() >= 2) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch off the thumb returns false on down, so the rest of that gesture never
                // reaches this view. A hit jumps the thumb to x, clamped to the track ends.
                if (isNearThumb(x)) {
                    thumbX = Math.max(trackStart, Math.min(trackEnd, x));
                    int currProgress = getProgress();
                    if (listener != null) {
                        listener.onCenterStartTrackingTouch(this);
                        // Only a change in the integer percent is reported, so a tap within the
                        // same percent sends start but no change.
                        if (currProgress != progress) {
                            listener.onCenterProgressChanged(this, getProgress());
                        }
                    }
                    progress = currProgress;
                    invalidate();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null != listener) {
                    listener.onCenterStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past either end pins the thumb to that end. If the thumb is already
                // there, break skips the recalculation, the callback and the redraw.
                if (x < trackStart) {
                    //越界
                    if (thumbX == trackStart)
                        break;

                    thumbX = trackStart;
                } else if (x > trackEnd) {
                    //越界
                    if (thumbX == trackEnd)
                        break;
                    thumbX = trackEnd;
                } else
                    thumbX = x;
                // With trackStart 27 and trackLength 246, thumbX 150 gives (123 / 246) * 100 = 50.
                int currProgress = getProgress();

                if (null != listener && currProgress != progress) {
                    listener.onCenterProgressChanged(this, getProgress());
                }
                progress = currProgress;
                invalidate();

                break;
            default:
                break;
        }
        // Returning true after a down on the thumb keeps the move and up events coming to this
        // view.
        return true;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setIsMid(boolean isMid) {
        // Changes only midX and the stored progress; thumbX stays where it is until setProgress
        // or, in mid mode, the next onSizeChanged. viewWidth is 0 before layout, so midX is also 0
        // if this is called then.
        this.isMid = isMid;
        if (isMid) {
            midX = viewWidth / 2f;
            progress = 50;
        } else {
            progress = 0;
            midX = thumbRadius;
        }
        invalidate();
    }

    /**
     * In mid mode, a value of 50 snaps the thumb to midX. This uses trackStart and trackLength,
     * which are 0 until the first onSizeChanged, so earlier calls leave the thumb at 0.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progress == 50 && isMid) {
            this.thumbX = midX;
        } else {
            // With trackStart 27 and trackLength 246, progress 25 puts the thumb at 27 + 61.5 =
            // 88.5.
            thumbX = trackStart + this.trackLength * progress * 1f / 100;
        }
        invalidate();
    }

    private int getProgress() {
        // Inverse of setProgress, truncated toward zero, so thumbX 88 gives 24 rather than 25.
        return (int) (((thumbX - trackStart) * 1f / trackLength) * 100);
    }


    /**
     * Called only from onTouchEvent; setProgress and setIsMid never notify the listener.
     */
    public interface SeekBarChangeListener {
        void onCenterProgressChanged(CenterSeekBar seekBar, int progress);

        void onCenterStartTrackingTouch(CenterSeekBar seekBar);

        void onCenterStopTrackingTouch(CenterSeekBar seekBar);

    }
}
