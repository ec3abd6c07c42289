/*
 * Base view that turns raw touches into callbacks for subclasses, and while two fingers are down
 * it pans and zooms the TargetMeshView instances directly. onTouchEvent is the single entry point.
 * An accepted down records the anchor and hands off to onTouchDown. Single-finger moves may pan
 * targetMesh through moveTarget before onDrag is called. A second finger switches to
 * beginTwoFinger, and each later move goes through updateTwoFinger and scaleTarget. lastX/lastY,
 * centerX/centerY and initialDistance are the baselines these steps share, and ignoreTouch shuts
 * out further events after a second finger lifts, until the next accepted down.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.util.Vec2;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;

import java.util.HashMap;

public abstract class AbstractTouchView extends View {

    /**
     * Time of the last ACTION_UP in milliseconds, compared against the next ACTION_DOWN to reject
     * quick re-taps.
     */
    private long lastUpTime;

    /**
     * Position of the last ACTION_UP; updateCenter overwrites it with the middle of the view.
     */
    public float lastUpX;
    public float lastUpY;
    /**
     * Midpoint of the two fingers when the pinch began; the zoom pivots here and the pan is
     * measured from it.
     */
    protected float centerX;
    protected float centerY;
    /**
     * Touch position at which the last single-finger pan was applied; moveTarget adds the offset
     * from here.
     */
    float lastX , lastY ;
    /**
     * Finger span at the start of the pinch, the denominator of every zoom ratio in scaleTarget.
     */
    protected float initialDistance;

    //由于确定各种视图移动控制点和方法
    public boolean dragEnabled;//移动使能
    public boolean multiTouch = false;//多指触摸
    public TargetMeshView originMesh;//目标图片网
    public boolean lockScale;//锁定缩放

    /**
     * Starts true, so moves that arrive before any accepted down are dropped. An accepted down
     * clears it and a second finger lifting sets it again, which also keeps the final up from
     * calling onUp a second time.
     */
    private boolean ignoreTouch = true;

    private Point detectOnlineCenter;
    public Bitmap detectBitmap;
    public TargetMeshView targetMesh;// 网格图

    protected abstract boolean onTouchDown(float newX, float newY);

    protected abstract void onDrag(float newX, float newY);

    protected abstract void onPointerEnd(float newX, float newY);

    protected abstract void onHover(float newX, float newY);

    protected abstract void onUp(float newX, float newY);


    public AbstractTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new HashMap<>();
        this.dragEnabled = true;
        lockScale = false;
    }

    /**
     * Pans targetMesh by the finger's offset since lastX/lastY, added to its current translation.
     * Panning happens only when the scale is more than 0.01 away from 1, and the anchor advances
     * only then. E.g. scale 1.5, transX 10 and a finger moving from 100 to 130 give newX 40.
     */
    public void moveTarget(float touchX, float touchY) {
        float newX = (targetMesh.transX + (touchX - lastX));
        float newY = (targetMesh.transY + (touchY - lastY));
        if (Math.abs(targetMesh.scale - 1.0) > 0.01) {
            onHover(newX, newY);
            targetMesh.translate(newX, newY);
            lastX = touchX;
            lastY = touchY;
        }
    }

    public void updateCenter() {
        lastUpY = (float) getHeight() / 2.0f;
        lastUpX = (float) getWidth() / 2.0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // A down within 200 ms of the previous up is rejected.
                if (System.currentTimeMillis() - this.lastUpTime < 200) {
                    // Returning false from a down declines the gesture, so the view gets no
                    // further events for it.
                    return false;
                }
                this.ignoreTouch = false;
                multiTouch = false;
                this.lastX = event.getX();
                this.lastY = event.getY();
                return onTouchDown(event.getX(), event.getY());
            case MotionEvent.ACTION_UP:
                this.lastUpTime = System.currentTimeMillis();
                this.lastUpX = event.getX();
                this.lastUpY = event.getY();
                if (!this.ignoreTouch) {
                    onUp(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!this.ignoreTouch) {
                    if (!multiTouch) {
                        if (this.dragEnabled) {
                            moveTarget(event.getX(), event.getY());
                        }
                        onDrag(event.getX(), event.getY());
                    } else {
                        // Pointers 0 and 1 act as the pinch fingers, whatever other pointers are
                        // down.
                        updateTwoFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each further finger going down restarts the pinch baselines from pointers 0 and
                // 1.
                multiTouch = true;
                beginTwoFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                multiTouch = false;
                ignoreTouch = true;
                // Both callbacks get the coordinates of pointer 0, which is not necessarily the
                // finger that lifted.
                onPointerEnd(event.getX(), event.getY());
                onUp(event.getX(), event.getY());
                return false;
            default:
                return true;
        }
    }

    /**
     * Captures the pinch baselines. saveState runs on each mesh first, so scaleTarget can build on
     * the transform each mesh had when the pinch began.
     */
    public void beginTwoFinger(float touchX1, float touchY1, float touchX2, float touchY2) {
        if (this.targetMesh != null) {
            this.targetMesh.saveState();
        }
        if (this.originMesh != null) {
            this.originMesh.saveState();
        }
        this.centerX = (touchX1 + touchX2) / 2.0f;
        this.centerY = (touchY1 + touchY2) / 2.0f;
        this.initialDistance = new Vec2(touchX1, touchY1).distanceTo(touchX2, touchY2);
    }

    /**
     * Applies the pinch to both meshes relative to their saved transforms. touchX1/touchY1 is the
     * current finger midpoint, and its shift from centerX/centerY becomes the pan. targetDistance
     * / initialDistance times savedScale becomes the new scale, pivoted on centerX/centerY.
     * Returns the distance actually used after clamping.
     */
    public float scaleTarget(float touchX1, float touchY1, float targetDistance) {
        float distance = targetDistance;
        float VECSCALE = 3;
        // Clamp the zoom so the resulting scale does not exceed VECSCALE
        if (distance / initialDistance * this.targetMesh.savedScale > VECSCALE) {
            // E.g. initialDistance 100, savedScale 2 and a span of 200 would give a scale of 4;
            // distance becomes 100 / 2 * 3 = 150, so the scale lands at exactly 3.
            distance = initialDistance / this.targetMesh.savedScale * VECSCALE;
        }
        this.targetMesh.translate((touchX1 - centerX) + this.targetMesh.savedTransX, (touchY1 - centerY) + this.targetMesh.savedTransY);
        // With lockScale set, the pinch only pans.
        if (!this.lockScale) {
            this.targetMesh.zoomAround(distance / initialDistance * this.targetMesh.savedScale, centerX, centerY);
        }
        // originMesh gets the same pan and the same clamped ratio applied to its own saved scale,
        // so the limit is judged on targetMesh only.
        if (this.originMesh != null) {
            this.originMesh.translate((touchX1 - centerX) + this.originMesh.savedTransX, (touchY1 - centerY) + this.originMesh.savedTransY);
            if (!this.lockScale) {
                this.originMesh.zoomAround(distance / initialDistance * this.originMesh.savedScale, centerX, centerY);
            }
        }
        return distance;
    }

    public void updateTwoFinger(float touchX1, float touchY1, float touchX2, float touchY2) {
        // Passes the midpoint and span of the two fingers, which is the input scaleTarget expects.
        scaleTarget((touchX1 + touchX2) / 2.0f, (touchY1 + touchY2) / 2.0f, new Vec2(touchX1, touchY1).distanceTo(touchX2, touchY2));
        invalidate();
    }

    public void setDetectOnlineCenter(Point detectOnlineCenter) {
        this.detectOnlineCenter = detectOnlineCenter;
    }

    public void setTargetMeshView(TargetMeshView mesh) {
        targetMesh = mesh;
    }

    public void setOriginTargetMeshView(TargetMeshView originMesh) {
        this.originMesh = originMesh;
    }

    public Bitmap getDetectBitmap() {
        return detectBitmap;
    }

    public Point getDetectOnlineCenter() {
        // Created on first use, so callers never get null; a new Point sits at (0, 0).
        if (this.detectOnlineCenter == null) {
            setDetectOnlineCenter(new Point());
        }
        return this.detectOnlineCenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // lastUpX and lastUpY both 0 means no up has been recorded yet, or an up landed exactly at
        // the origin. The center then defaults to the middle of the view.
        if (hasFocus && this.lastUpX == 0.0f && this.lastUpY == 0.0f) {
            updateCenter();
        }
    }
}
