/*
 * FrameLayout that consumes every touch and reports only two-finger gestures, as per-event zoom
 * and pan steps sent to a PinchListener. A second finger going down sets the distance and midpoint
 * baselines and calls onPinchStart. Each later two-finger move reports the change since the
 * previous move and then advances both baselines. When one of three fingers lifts, the baselines
 * move to the two fingers that remain.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchDoubleLayout extends FrameLayout {
    private double startDistance;
    private double currentDistance;
    private Point lastMidPoint;
    /**
     * Must be set before any two-finger gesture, since handleTwoTouch calls it without a null
     * check.
     */
    public PinchListener listener;

    public TouchDoubleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        startDistance = 0;
        currentDistance = 0;
    }

    private boolean handleTwoTouch(MotionEvent event) {
        Log.e("TouchDoubleLayout", "handleTwoTouch: ");
        currentDistance = getDistance(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getDistance(event);
                Point p0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point p1 = new Point((int)event.getX(1), (int)event.getY(1));
                lastMidPoint = new Point((p0.x + p1.x) / 2, (p0.y + p1.y) / 2);
                listener.onPinchStart();
                break;
            case MotionEvent.ACTION_MOVE:
                currentDistance = getDistance(event);
                double ds = currentDistance - startDistance;
                // The zoom step is the span change times 1.5, divided by the layout width; e.g.
                // width 1000 and a span going from 200 to 300 give ds 150 and s 0.15.
                ds *= 1.5;
                Point finger0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point finger1 = new Point((int)event.getX(1), (int)event.getY(1));
                Point midPoint = new Point((finger0.x + finger1.x) / 2, (finger0.y + finger1.y) / 2);
                float s = (float)(ds / getWidth());
                // Midpoints are whole pixels, so the pan steps are integer deltas.
                float transx = midPoint.x - lastMidPoint.x;
                float transy = midPoint.y - lastMidPoint.y;

                listener.onZoom(s);
                listener.onPan(transx, transy);

                // Advancing both baselines makes each callback a step from the previous move
                // rather than a running total.
                startDistance = currentDistance;
                lastMidPoint = midPoint;
                break;
            default:
                break;
        }

        invalidate();
        return true;
    }

    private void resetTwoTouchBaselines(MotionEvent event) {
        int up = event.getActionIndex();
        // Picks the two pointers other than the lifting one: up 0 keeps 1 and 2, up 1 keeps 0 and
        // 2, up 2 keeps 0 and 1.
        int a = up == 0 ? 1 : 0;
        int b = up == 2 ? 1 : 2;
        float x = event.getX(a) - event.getX(b);
        float y = event.getY(a) - event.getY(b);
        startDistance = Math.sqrt(x*x + y*y);
        lastMidPoint = new Point(((int)event.getX(a) + (int)event.getX(b)) / 2,
                ((int)event.getY(a) + (int)event.getY(b)) / 2);
    }

    /**
     * Span between pointers 0 and 1, or 0 when the event does not carry exactly two pointers.
     */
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
        Log.e("TouchDoubleLayout", "TouchDoubleLayout onTouchEvent: " + event.getPointerCount());
        // Two-pointer events go to handleTwoTouch, including a second finger going down and one of
        // two lifting; single-finger events are consumed and do nothing.
        if (event.getPointerCount() == 2) {
            return handleTwoTouch(event);
        }
        if (event.getPointerCount() == 3
                && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            resetTwoTouchBaselines(event);
        }

        return true;
    }

    public interface PinchListener {
        public void onZoom(float factor);
        public void onPan(float x, float y);
        public void onPinchStart();
    }
}
