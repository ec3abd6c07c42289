// Stand-in for the app's modified fork of com.edmodo:cropper's CropImageView, which cannot be had
// (the served 1.0.1 has no gesture listener, no getCroppedRect and no touch routing). It keeps the
// members CropActivity uses, under the fork's names: a crop box over the picture, free or held to
// an aspect ratio, resized by its corners and edges; every other touch is reported to the listener
// as pan, pinch and rotation of the picture under the box.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CropImageView extends FrameLayout {
    private static final int NONE = 0, BOX = 1, IMAGE = 2;
    private static final float MIN_CROP_LENGTH_PX = 40;

    /** Listener of the box and picture gestures. */
    public a_2 e;
    /** Whether the box keeps the ratio set by setAspectRatio(). */
    public boolean q;

    private int aspectX = 1, aspectY = 1;
    private boolean hasBitmap;
    private final RectF bounds = new RectF();
    private final RectF cropRect = new RectF();
    private final RectF startRect = new RectF();
    private int mode = NONE;
    private boolean moveLeft, moveTop, moveRight, moveBottom, changed;
    private float downX, downY;
    private int lastCount;
    private float lastMidX, lastMidY, lastDistance, lastAngle;
    private final float handleRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        handleRadius = 24 * getResources().getDisplayMetrics().density;
    }

    /** The box lives on this bitmap's rect, one bitmap pixel to one view pixel. */
    public void setImageBitmap(Bitmap bitmap) {
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        hasBitmap = true;
        initCropWindow();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        q = fixAspectRatio;
        initCropWindow();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        initCropWindow();
    }

    /** The box in view pixels. */
    public RectF getCroppedRect() {
        return new RectF(cropRect);
    }

    /** Free: the whole bitmap. Fixed: the largest box of the ratio, centred. */
    private void initCropWindow() {
        if (!hasBitmap) {
            return;
        }
        cropRect.set(bounds);
        if (q) {
            float ratio = aspectX * 1f / aspectY;
            float w = Math.min(bounds.width(), bounds.height() * ratio);
            float h = w / ratio;
            cropRect.set(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2);
        }
        invalidate();
    }

    /**
     * Takes the events of the touch layer that covers the parent, so they are in the parent's
     * coordinates. A touch on a corner or an edge resizes the box (f() at the start, d() to accept
     * each step, c() on release); any other touch moves the picture (b() pan, g() pinch, a()
     * rotation, e() at the end).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getLeft();
        float y = event.getY() - getTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                changed = false;
                moveLeft = Math.abs(x - cropRect.left) < handleRadius;
                moveRight = !moveLeft && Math.abs(x - cropRect.right) < handleRadius;
                moveTop = Math.abs(y - cropRect.top) < handleRadius;
                moveBottom = !moveTop && Math.abs(y - cropRect.bottom) < handleRadius;
                boolean inX = x > cropRect.left - handleRadius && x < cropRect.right + handleRadius;
                boolean inY = y > cropRect.top - handleRadius && y < cropRect.bottom + handleRadius;
                if (((moveLeft || moveRight) && inY) || ((moveTop || moveBottom) && inX)) {
                    mode = BOX;
                    startRect.set(cropRect);
                    downX = x;
                    downY = y;
                    if (e != null) {
                        e.f();
                    }
                } else {
                    mode = IMAGE;
                    moveImage(event, -1, false);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The fingers change: the gesture goes on from the fingers that stay down.
                if (mode == IMAGE) {
                    int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                    moveImage(event, skip, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == BOX) {
                    dragBox(x - downX, y - downY);
                } else if (mode == IMAGE) {
                    moveImage(event, -1, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (e != null && changed) {
                    if (mode == BOX) {
                        e.c();
                    } else {
                        e.e();
                    }
                }
                mode = NONE;
                break;
        }
        return true;
    }

    private void dragBox(float dx, float dy) {
        float l = startRect.left + (moveLeft ? dx : 0);
        float t = startRect.top + (moveTop ? dy : 0);
        float r = startRect.right + (moveRight ? dx : 0);
        float b = startRect.bottom + (moveBottom ? dy : 0);
        RectF next = new RectF();
        if (q) {
            // The dragged side sets the size; the other follows the ratio, anchored on the
            // opposite corner, or centred for an edge.
            float ratio = aspectX * 1f / aspectY;
            boolean horizontal = moveLeft || moveRight, vertical = moveTop || moveBottom;
            float w = horizontal ? r - l : (b - t) * ratio;
            if (horizontal && vertical) {
                w = Math.max(w, (b - t) * ratio);
            }
            float h = w / ratio;
            l = moveLeft ? startRect.right - w : horizontal ? startRect.left : startRect.centerX() - w / 2;
            t = moveTop ? startRect.bottom - h : vertical ? startRect.top : startRect.centerY() - h / 2;
            next.set(l, t, l + w, t + h);
            if (w < MIN_CROP_LENGTH_PX || h < MIN_CROP_LENGTH_PX || !bounds.contains(next)) {
                return;
            }
        } else {
            if (moveLeft) l = Math.max(bounds.left, Math.min(l, r - MIN_CROP_LENGTH_PX));
            if (moveRight) r = Math.min(bounds.right, Math.max(r, l + MIN_CROP_LENGTH_PX));
            if (moveTop) t = Math.max(bounds.top, Math.min(t, b - MIN_CROP_LENGTH_PX));
            if (moveBottom) b = Math.min(bounds.bottom, Math.max(b, t + MIN_CROP_LENGTH_PX));
            next.set(l, t, r, b);
        }
        RectF old = new RectF(cropRect);
        cropRect.set(next);
        if (e != null && !e.d()) {
            cropRect.set(old);
        }
        changed |= !cropRect.equals(startRect);
        invalidate();
    }

    /**
     * One finger pans; two pan, pinch and rotate about their midpoint, in view coordinates. Pointer
     * skip (lifting) is left out; without report only the starting point is taken.
     */
    private void moveImage(MotionEvent event, int skip, boolean report) {
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i != skip) {
                x1 = event.getX(i) - getLeft();
                y1 = event.getY(i) - getTop();
                if (count++ == 0) {
                    x0 = x1;
                    y0 = y1;
                }
            }
        }
        float midX = (x0 + x1) / 2, midY = (y0 + y1) / 2;
        float distance = (float) Math.hypot(x1 - x0, y1 - y0);
        float angle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
        if (report && count == lastCount && e != null) {
            PointF center = new PointF(midX, midY);
            if (midX != lastMidX || midY != lastMidY) {
                e.b(midX - lastMidX, midY - lastMidY);
                changed = true;
            }
            if (count == 2 && lastDistance > 0 && distance != lastDistance) {
                e.g(distance / lastDistance, center);
                changed = true;
            }
            float degrees = angle - lastAngle;
            degrees = degrees > 180 ? degrees - 360 : degrees < -180 ? degrees + 360 : degrees;
            if (count == 2 && degrees != 0) {
                e.a(degrees, center);
                changed = true;
            }
        }
        lastCount = count;
        lastMidX = midX;
        lastMidY = midY;
        lastDistance = distance;
        lastAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasBitmap) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(0, 0, getWidth(), cropRect.top, paint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x88FFFFFF);
        paint.setStrokeWidth(1);
        for (int i = 1; i < 3; i++) {
            float gx = cropRect.left + cropRect.width() * i / 3, gy = cropRect.top + cropRect.height() * i / 3;
            canvas.drawLine(gx, cropRect.top, gx, cropRect.bottom, paint);
            canvas.drawLine(cropRect.left, gy, cropRect.right, gy, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(handleRadius / 8);
        canvas.drawRect(cropRect, paint);
    }

    /** Gestures of the fork, all on the UI thread. */
    public interface a_2 {
        /** Two-finger rotation by degrees about center. */
        void a(float degrees, PointF center);

        /** Pan of the picture. */
        void b(float dx, float dy);

        /** The box was released after a resize. */
        void c();

        /** Whether the box just moved may stay. */
        boolean d();

        /** A picture gesture ended. */
        void e();

        /** A box resize starts. */
        void f();

        /** Pinch by scale about center. */
        void g(float scale, PointF center);
    }
}
