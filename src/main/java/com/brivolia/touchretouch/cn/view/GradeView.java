/*
 * Row of five filled circles of growing size that works as a level picker, with one index
 * highlighted by a smaller inner circle. onSizeChanged lays out the centres, and each touch maps
 * to an index by horizontal column. The listener hears onIndexSelecting on press and on moves of
 * more than 5 px, then onIndexSelected on release. The centres list must be filled before any
 * touch or draw, or those methods throw.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class GradeView extends View {
    public OnIndexChangeListener listener;
    private int viewHeight;
    private int viewWidth;
    private Paint paint;
    private int selectedColor;
    private int index;
    /**
     * Largest diameter; each circle gets a column this wide for layout and hit testing.
     */
    private int maxSize;
    private List<Integer> centers;
    private List<Integer> circleSizes;
    private PointF touchPoint;

    public GradeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(DisplayUtils.dpToPx(2));
        selectedColor = Color.parseColor("#DDFF00");
        this.circleSizes = new ArrayList<>();
        this.circleSizes.add(DisplayUtils.dpToPx(7));
        this.circleSizes.add(DisplayUtils.dpToPx(11));
        this.circleSizes.add(DisplayUtils.dpToPx(15));
        this.circleSizes.add(DisplayUtils.dpToPx(22));
        this.circleSizes.add(DisplayUtils.dpToPx(27));
        this.maxSize = this.circleSizes.get(this.circleSizes.size() - 1);
        this.centers = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // The width must fit every column side by side, otherwise layout throws.
        if (w < this.circleSizes.size() * this.maxSize) {
            throw new RuntimeException("长度不够");
        }
        initCenters();
    }

    private void initCenters() {
        this.centers.clear();
        // Free width is shared between the gaps. For example, with sizes 7, 11, 15, 22 and 27 px
        // and a width of 335, spacing is (335 - 135) / 4 = 50 and the centres are 13, 90, 167, 244
        // and 321.
        int spacing = (this.viewWidth - this.circleSizes.size() * this.maxSize) / (this.circleSizes.size() - 1);
        int startX = this.maxSize / 2;
        this.centers.add(startX);
        for (int i = 1; i < this.circleSizes.size(); i++) {
            startX += this.maxSize + spacing;
            this.centers.add(startX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Throws if the centres were never laid out, as happens before the first onSizeChanged.
        if (this.circleSizes.size() != this.centers.size()) {
            throw new RuntimeException("列表个数不一致");
        }
        // getAction is not masked, so secondary-pointer events match no case and are ignored,
        // while returning true keeps the gesture coming.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchPoint = new PointF(event.getX(), event.getY());
                int hitIndex = findTouchedIndex();
                if (hitIndex != -1) {
                    this.index = hitIndex;
                    invalidate();
                    if (this.listener != null) {
                        this.listener.onIndexSelecting(this.index);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                this.touchPoint = new PointF(event.getX(), event.getY());
                int hitIndex2 = findTouchedIndex();
                if (hitIndex2 != -1) {
                    this.index = hitIndex2;
                    invalidate();
                }
                // On release the listener is told even when the finger is off every circle, and it
                // receives the last index.
                if (this.listener != null) {
                    this.listener.onIndexSelected(this.index);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a move of more than 5 px from the last recorded point is tested, and
                // touchPoint advances only then.
                if (isMoved(event)) {
                    this.touchPoint = new PointF(event.getX(), event.getY());
                    int hitIndex3 = findTouchedIndex();
                    if (hitIndex3 != -1) {
                        this.index = hitIndex3;
                        invalidate();
                        if (this.listener != null) {
                            this.listener.onIndexSelecting(this.index);
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }

    private boolean isMoved(MotionEvent event) {
        return distanceTo(event, this.touchPoint) > 5.0f;
    }

    /**
     * Returns the first circle whose column contains the touch point and stores it in index as a
     * side effect; a result of -1 leaves index unchanged.
     */
    private int findTouchedIndex() {
        for (int i = 0; i < this.circleSizes.size(); i++) {
            if (isTouchingItem(i)) {
                this.index = i;
                return this.index;
            }
        }
        return -1;
    }

    private float distanceTo(MotionEvent event, PointF point) {
        float dx = event.getX() - point.x;
        float dy = event.getY() - point.y;
        return (float) Math.sqrt((double) ((dx * dx) + (dy * dy)));
    }

    /**
     * There is no range check; an out-of-range index draws no highlight.
     */
    public void setIndex(int i, boolean shouldNotify) {
        this.index = i;
        invalidate();
        if (shouldNotify && this.listener != null) {
            this.listener.onIndexSelected(this.index);
        }
    }

    private boolean isTouchingItem(int position) {
        int centerX = this.centers.get(position);
        int left = centerX - (this.maxSize / 2);
        int right = left + this.maxSize;
        // The hit column spans the full view height, so only x decides which circle is touched.
        return this.touchPoint.x >= ((float) left) && this.touchPoint.x <= ((float) right) && this.touchPoint.y >= 0.0f && this.touchPoint.y <= ((float) this.viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.circleSizes.size() != this.centers.size()) {
            throw new RuntimeException("列表个数不一致");
        }
        if (this.circleSizes!=null&&!this.circleSizes.isEmpty()) {
            this.paint.setColor(Color.WHITE);
            for (int i = 0; i < this.circleSizes.size(); i++) {
                canvas.drawCircle((float) this.centers.get(i), ((float) this.viewHeight) / 2.0f, ((float) this.circleSizes.get(i)) / 2.0f, this.paint);
            }
            // The line joins the first and last centres with the same paint, 2 dp wide, after the
            // circles are drawn.
            canvas.drawLine((float) this.centers.get(0), ((float) this.viewHeight) / 2.0f, (float) this.centers.get(this.centers.size() - 1), ((float) this.viewHeight) / 2.0f, this.paint);
            if (this.index < this.circleSizes.size() && this.index >= 0) {

                this.paint.setColor(this.selectedColor);
                // The highlight is 85% of the circle's diameter, leaving a white ring; a 27 px
                // circle gets a radius of about 11.5 px.
                canvas.drawCircle((float) this.centers.get(this.index), ((float) this.viewHeight) / 2.0f, ((this.circleSizes.get(this.index)) / 2.0f) * 0.85f, this.paint);
            }

        }
    }


    public int getIndex() {
        return this.index;
    }

    public int getSize() {
        return this.circleSizes.size();
    }

    public interface OnIndexChangeListener {
        void onIndexSelecting(int i);

        void onIndexSelected(int i);
    }
}
