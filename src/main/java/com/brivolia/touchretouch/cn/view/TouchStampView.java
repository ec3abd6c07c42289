/*
 * View that routes single-finger drags to a TouchListener, passing both position and step, and
 * sends two-finger gestures to a MultiTouchListener as one combined transform step per move. A
 * second finger going down sets the span, angle and midpoint baselines and calls
 * onMultiTouchStart. Every two-finger move reports the change since the previous move and advances
 * all three baselines. The final up always reaches onTouchUp, even after a pinch, and the
 * two-finger gesture has no end callback.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchStampView extends View {
    private double startDistance;
    private double startAngle;
    private Point midPoint;
    PointF lastPoint = new PointF(0, 0);
    /**
     * Set to 2 by two-pointer events and back to 1 by the next down; while it is 2, single-finger
     * moves are not reported.
     */
    public int touchState = 0;
    public TouchListener touchListener;
    public MultiTouchListener multiTouchListener;

    public TouchStampView(Context context, AttributeSet attrs) {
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
            case MotionEvent.ACTION_MOVE:
                double currentDistance = getDistance(event);
                double ds = currentDistance - startDistance;
                // The zoom step is the span change times 1.5, divided by the view width; e.g.
                // width 800 and a span going from 300 to 340 give s 0.075.
                ds *= 1.5;
                double currentAngle = getAngle(event);
                double dangle = currentAngle - startAngle;
                Point finger0 = new Point((int)event.getX(0), (int)event.getY(0));
                Point finger1 = new Point((int)event.getX(1), (int)event.getY(1));
                Point midPoint = new Point((finger0.x + finger1.x) / 2, (finger0.y + finger1.y) / 2);
                float s = (float)(ds / getWidth());
                float transx = midPoint.x - this.midPoint.x;
                float transy = midPoint.y - this.midPoint.y;

                // The baselines advance before the callback, so every onTransform carries only
                // this move's change in scale, angle and pan.
                startDistance = currentDistance;
                startAngle = currentAngle;
                this.midPoint = midPoint;

                multiTouchListener.onTransform(s, (float)dangle, transx, transy);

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
        // Degrees from -180 to 180, so a turn across the ±180 line appears as an angle step of
        // about 360.
        double radians = Math.atan2(y, x);
        return Math.toDegrees(radians);
    }

    /**
     * When one of three fingers lifts, the two that stay become the pinch baselines, so the next
     * two-finger move carries only its own change.
     */
    private void resetTwoTouchBaselines(MotionEvent event) {
        int up = event.getActionIndex();
        // Picks the two pointers other than the lifting one: up 0 keeps 1 and 2, up 1 keeps 0 and
        // 2, up 2 keeps 0 and 1.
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
        // Three or more pointers are declined; when one of three lifts, the remaining two become
        // the baselines.
        if (event.getPointerCount() > 2) {
            if (event.getPointerCount() == 3 && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                resetTwoTouchBaselines(event);
            }
            return false;
        }
        if (event.getPointerCount() == 2) {
            // touchState becomes 2 only when a multi-touch listener is present.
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
                    // Only moves of more than 1 pixel on either axis since the last reported point
                    // are reported. dx and dy are measured from that point, e.g. moving from
                    // (50,50) to (53,48) gives 3 and -2.
                    if (Math.abs(event.getX() - lastPoint.x) > 1 || Math.abs(event.getY() - lastPoint.y) > 1) {
                        touchListener.onTouchMove(pos);
                        touchListener.onStampMove(new PointF(event.getX(), event.getY()),
                                lastPoint,
                                event.getX() - lastPoint.x,
                                event.getY() - lastPoint.y);
                        // lastPoint is replaced rather than changed, so the PointF handed to
                        // onStampMove as lastPos keeps the previous position.
                        lastPoint = new PointF(event.getX(), event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reported whatever touchState is, so a gesture that included a pinch also ends
                // here.
                touchListener.onTouchUp(pos);
                Log.e("TouchStampView", "onTouchEvent: Up");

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
        void onStampMove(PointF pos, PointF lastPos, float dx, float dy);
    }

    public interface MultiTouchListener {
        void onMultiTouchStart();
        void onTransform(float scale, float angle, float dx, float dy);
    }
}
