/*
 * View that routes single-finger touches to a TouchListener and two-finger touches to a
 * MultiTouchListener, reporting pinch scale as a running total rather than a step. A pinch's scale
 * is its span divided by the span at its start, times lastScale. lastScale is committed, floored
 * at minScale, when a finger lifts, so successive pinches compound. touchState records whether the
 * current gesture has had two fingers, which decides whether later single-finger moves are
 * reported and which listener hears the final up. Events with more than two pointers are declined,
 * except that baselines are reset when one of three fingers lifts.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchEventView extends View {
    private double startDistance;
    private double startAngle;
    private Point midPoint;
    PointF lastPoint = new PointF(0, 0);
    /**
     * 0 before any touch, 1 after a single-finger down, and 2 once any two-pointer event arrives;
     * it stays 2 until the next down.
     */
    public int touchState = 0;
    public TouchListener touchListener;
    public MultiTouchListener multiTouchListener;
    /**
     * Scale in force at the start of the current pinch; scale holds the live value during it.
     */
    private float lastScale = 1.0f;
    private float scale = 1.0f;
    /**
     * Floor applied when scale is committed into lastScale; the live scale passed to onScale is
     * not floored.
     */
    public float minScale = 0.5f;

    public TouchEventView(Context context, AttributeSet attrs) {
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
                multiTouchListener.onMultiTouchStart();

                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastScale = scale;

                if (lastScale < minScale) {
                    lastScale = minScale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                double currentDistance = getDistance(event);
                double currentAngle = getAngle(event);
                double dangle = currentAngle - startAngle;
                Point finger0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point finger1 = new Point((int)event.getX(1), (int)event.getY(1));
                Log.e("TouchEventView", "handleTwoTouch: " + finger0.toString() + " " +  finger1.toString());
                Point midPoint = new Point((finger0.x + finger1.x) / 2, (finger0.y + finger1.y) / 2);
                // E.g. a span of 200 at the start, 300 now and lastScale 1.2 give scale 1.8.
                // startDistance is not advanced, so the value is absolute for this pinch.
                scale = (float)(currentDistance / startDistance) * lastScale;

                float transx = midPoint.x - this.midPoint.x;
                float transy = midPoint.y - this.midPoint.y;

                multiTouchListener.onScale(scale);
                // If the listener returns true, startAngle stays fixed and dangle keeps growing
                // from the pinch start. If it returns false, the baseline moves to the current
                // angle and the next dangle is a fresh step.
                boolean onRotate = multiTouchListener.onRotate((float)dangle);
                int state = multiTouchListener.onMultiTouchMove(transx, transy);
                Log.e("TouchEventView", "handleTwoTouch: " + this.midPoint.toString() + midPoint.toString() + " " +  transx + ", " + transy );

                // The listener's result chooses which midpoint axes advance: 1 advances only y, so
                // the x pan keeps accumulating from the old midpoint; 2 advances only x; any other
                // value advances both.
                if (state == 1) {
                    this.midPoint = new Point(this.midPoint.x, midPoint.y);
                } else if (state == 2) {
                    this.midPoint = new Point(midPoint.x, this.midPoint.y);
                } else {
                    this.midPoint = midPoint;
                }
                if (!onRotate) {
                    startAngle = currentAngle;
                }
                break;
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        invalidate();
        return true;
    }

    private double getAngle(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        // Degrees from -180 to 180, so a turn across the ±180 line shows up as a change of about
        // 360 in dangle.
        double radians = Math.atan2(y, x);
        return Math.toDegrees(radians);
    }

    /**
     * When one of three fingers lifts, the two that stay become the pinch baselines, so the next
     * two-finger move carries only its own change.
     */
    private void resetTwoTouchBaselines(MotionEvent event) {
        int up = event.getActionIndex();
        // The pointers kept are the two whose indices differ from up: up 0 keeps 1 and 2, up 1
        // keeps 0 and 2, up 2 keeps 0 and 1.
        int a = up == 0 ? 1 : 0;
        int b = up == 2 ? 1 : 2;
        double x = event.getX(a) - event.getX(b);
        double y = event.getY(a) - event.getY(b);
        startDistance = Math.sqrt(x * x + y * y);
        startAngle = Math.toDegrees(Math.atan2(y, x));
        midPoint = new Point(((int) event.getX(a) + (int) event.getX(b)) / 2, ((int) event.getY(a) + (int) event.getY(b)) / 2);
        // Also commits the live scale as the new baseline, floored just as on a normal two-finger
        // lift.
        lastScale = Math.max(scale, minScale);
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
        if (event.getPointerCount() > 2) {
            if (event.getPointerCount() == 3 && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                resetTwoTouchBaselines(event);
            }
            return false;
        }
        if (event.getPointerCount() == 2) {
            // touchState becomes 2 only after this check, so a listener was present when a later
            // up calls onMultiTouchEnd.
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
                    // Moves of 1 pixel or less on both axes since the last reported point are
                    // dropped; e.g. from (100,100), (101,100.5) is skipped and (101.5,100) is
                    // reported.
                    if (Math.abs(event.getX() - lastPoint.x) > 1 || Math.abs(event.getY() - lastPoint.y) > 1) {
                        touchListener.onTouchMove(pos);
                        lastPoint = new PointF(event.getX(), event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a pinch, the final up ends the multi-touch gesture instead of reporting a
                // single-finger release.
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
        int onMultiTouchMove(float dx, float dy);
        void onMultiTouchEnd();
    }

    /**
     * Replaces the baseline that the next pinch's ratio multiplies; the live scale is left
     * unchanged.
     */
    public void setLastScale(float scale) {
        lastScale = scale;
    }
}
