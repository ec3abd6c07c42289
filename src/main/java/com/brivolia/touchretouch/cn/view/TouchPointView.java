/*
 * View that routes single-finger touches to a TouchListener and two-finger touches to a
 * MultiTouchListener, with pinch zoom, rotation and pan reported as steps. Each two-finger move
 * sends a zoom step from the span change, an angle measured from the rotation baseline and a pan
 * measured from the midpoint baseline. It then advances those baselines, partly by rules the
 * listener's return values choose. A disabled view declines all touches, and touchState decides
 * whether later single-finger moves are reported and which listener hears the final up.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchPointView extends View {
    private double startDistance;
    private double startAngle;
    private Point midPoint;
    PointF lastPoint = new PointF(0, 0);
    /**
     * 0 before any touch, 1 after a single-finger down, and 2 once any two-pointer event arrives;
     * only the next down clears it.
     */
    public int touchState = 0;
    public TouchListener touchListener;
    public MultiTouchListener multiTouchListener;

    public TouchPointView(Context context) {
        super(context);
        startDistance = 0;
        startAngle = 0;
    }

    public TouchPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startDistance = 0;
        startAngle = 0;
    }

    private boolean handleTwoTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getDistance(event);
                startAngle = getAngle(event);
                Point p0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point p1 = new Point((int)event.getX(1), (int)event.getY(1));
                midPoint = new Point((p0.x + p1.x) / 2, (p0.y + p1.y) / 2);
                // Called without a null check; onTouchEvent reaches this method only after
                // confirming the listener is set.
                multiTouchListener.onMultiTouchStart();
                break;
            case MotionEvent.ACTION_MOVE:
                double currentDistance = getDistance(event);
                double ds = currentDistance - startDistance;
                // The zoom step is the span change times 1.5, divided by the view width; e.g.
                // width 1080 and a span going from 400 to 436 give ds 54 and s 0.05. The span
                // baseline is advanced below, so the next step starts from 436.
                ds *= 1.5;
                double currentAngle = getAngle(event);
                double dangle = currentAngle - startAngle;
                Point finger0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point finger1 = new Point((int)event.getX(1), (int)event.getY(1));
                Point midPoint = new Point((finger0.x + finger1.x) / 2, (finger0.y + finger1.y) / 2);
                float s = (float)(ds / getWidth());
                float transx = midPoint.x - this.midPoint.x;
                float transy = midPoint.y - this.midPoint.y;

                multiTouchListener.onScale(s);
                // If the listener returns true, startAngle holds and the next dangle is measured
                // from the same baseline; if it returns false, the baseline moves to the current
                // angle.
                boolean onRotate = multiTouchListener.onRotate((float)dangle);
                int state = multiTouchListener.onMultiTouchMove(transx, transy);

                // The listener's result chooses which midpoint axes advance: 1 only y, 2 only x,
                // anything else both. An axis that is held keeps its pan measured from the older
                // midpoint.
                if (state == 1) {
                    this.midPoint = new Point(this.midPoint.x, midPoint.y);
                } else if (state == 2) {
                    this.midPoint = new Point(midPoint.x, this.midPoint.y);
                } else {
                    this.midPoint = midPoint;
                }
                startDistance = currentDistance;
                if (!onRotate)
                    startAngle = currentAngle;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            default:
                break;
        }

        invalidate();
        return true;
    }

    private double getAngle(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(y, x);
        // Direction from pointer 1 to pointer 0 in degrees, between -180 and 180.
        return Math.toDegrees(radians);
    }

    /**
     * When one of three fingers lifts, the two that stay become the pinch baselines, so the next
     * two-finger move carries only its own change.
     */
    private void resetTwoTouchBaselines(MotionEvent event) {
        int up = event.getActionIndex();
        // The two pointers left once the lifting one goes: up 0 keeps 1 and 2, up 1 keeps 0 and 2,
        // up 2 keeps 0 and 1.
        int a = up == 0 ? 1 : 0;
        int b = up == 2 ? 1 : 2;
        double x = event.getX(a) - event.getX(b);
        double y = event.getY(a) - event.getY(b);
        startDistance = Math.sqrt(x * x + y * y);
        startAngle = Math.toDegrees(Math.atan2(y, x));
        midPoint = new Point(((int) event.getX(a) + (int) event.getX(b)) / 2, ((int) event.getY(a) + (int) event.getY(b)) / 2);
    }


    double getDistance(MotionEvent event) {
        double distance = 0;
        if (event.getPointerCount() == 2){
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            distance = Math.sqrt(x*x + y*y);
        }

        return distance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so it takes no part in the gesture.
        if (!isEnabled()) {
            return false;
        }
        // Three or more pointers are declined, except for the baseline reset when one of three
        // lifts.
        if (event.getPointerCount() > 2) {
            if (event.getPointerCount() == 3 && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                resetTwoTouchBaselines(event);
            }
            return false;
        }
        if (event.getPointerCount() == 2) {
            if (multiTouchListener == null) {
                return false;
            }
            touchState = 2;
            return handleTwoTouch(event);
        }

        if (touchListener == null) {
            return false;
        }

        PointF pos = new PointF(event.getX(), event.getY());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                lastPoint = new PointF(event.getX(), event.getY());
                touchListener.onTouchDown(pos);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState != 2) {
                    // Moves of at most 1 pixel on both axes since the last reported point are not
                    // reported, and the reference point advances only when a move is reported.
                    if (Math.abs(event.getX() - lastPoint.x) > 1 || Math.abs(event.getY() - lastPoint.y) > 1) {
                        touchListener.onTouchMove(pos);
                        lastPoint = new PointF(event.getX(), event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // touchState was set to 2 only after multiTouchListener was checked, and it lasts
                // until the next down, so an up that ends a pinch goes to onMultiTouchEnd rather
                // than onTouchUp.
                if (touchState == 2) {
                    multiTouchListener.onMultiTouchEnd();
                } else {
                    touchListener.onTouchUp(pos);
                }
                break;
            default:
                break;
        }

        return true;
    }

    public interface TouchListener {
        void onTouchDown(PointF pos);
        void onTouchUp(PointF pos);
        void onTouchMove(PointF pos);
    }

    public interface MultiTouchListener {
        void onMultiTouchStart();
        void onScale(float scale);
        boolean onRotate(float angle);
        int onMultiTouchMove( float dx, float dy);
        void onMultiTouchEnd();
    }
}
