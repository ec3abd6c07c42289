/*
 * Stacks three full-size children in one frame: a SurfaceView at the bottom, then a lower and an
 * upper overlay view. The surface is clipped to an oval whenever the frame is resized. Each
 * overlay draws nothing itself. It hands its canvas, its own paint and path, and its layer index
 * to the one callback stored on the parent, so that callback decides what both layers show. The
 * Surface field is only a holder: it is filled by setSurface and read back by getSurface. Every
 * touch event is consumed and logged.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class MagnifiersView extends FrameLayout {
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    private MagnifierOverlay overlayLower, overlayUpper;
    private Surface surface;
    /**
     * Shared by both overlays and read on every overlay draw, so it can be set or replaced after
     * construction; while it is null the overlays stay empty.
     */
    private MagnifiersView.DrawMagnifierCallback drawCallback;

    public MagnifiersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagnifiersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The order of the addView calls sets the stacking: the surface is at the bottom, the lower
     * overlay is above it and the upper overlay is on top. All three use MATCH_PARENT, so they
     * share the frame's bounds.
     */
    private void initViews(Context context) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(context);
        holder = surfaceView.getHolder();
        overlayLower = new MagnifierOverlay(context, this, MagnifierOverlay.LOWER);
        overlayUpper = new MagnifierOverlay(context, this, MagnifierOverlay.UPPER);
        addView(surfaceView, layoutParams);
        addView(overlayLower, layoutParams);
        addView(overlayUpper, layoutParams);
    }

    /**
     * The alpha dims everything the callback later draws on each overlay; nothing in this view
     * sets it back to 1.
     */
    public void dimOverlays() {
        overlayLower.setAlpha(0.6f);
        overlayUpper.setAlpha(0.6f);
    }

    /**
     * postInvalidate lets this be called off the UI thread; each overlay then redraws through the
     * callback.
     */
    public void invalidateOverlays(boolean dim) {
        overlayLower.postInvalidate();
        overlayUpper.postInvalidate();
    }

    /**
     * This is the inner SurfaceView's holder, not one belonging to the frame.
     */
    public SurfaceHolder getHolder() {
        return holder;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * The provider captures this frame's w and h; the surface has the same bounds because it uses
     * MATCH_PARENT. For a 300x200 frame, the oval runs from (1,1) to (299,199). A new provider is
     * installed on every resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clip the surface to an oval inset by one pixel
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(1, 1, w - 1, h - 1);
            }
        };
        surfaceView.setOutlineProvider(viewOutlineProvider);
        surfaceView.setClipToOutline(true);
    }

    /**
     * Returning true for every action, including ones that are not logged, claims the whole
     * gesture so later events keep coming here instead of reaching views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("MagnifierView", "onTouchEvent: ACTION_DOWN");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("MagnifierView", "onTouchEvent: ACTION_MOVE");
                break;
            case MotionEvent.ACTION_UP:
                Log.d("MagnifierView", "onTouchEvent: ACTION_UP");
                break;
        }
        return true;
    }

    /**
     * Reaches its parent only through a WeakReference, so once the parent is collected it draws
     * nothing.
     */
    private static class MagnifierOverlay extends View {
        public static final int UPPER = 1;
        public static final int LOWER = 0;
        private Path path;
        private Paint paint;
        private WeakReference<MagnifiersView> viewRef;
        /**
         * LOWER (0) or UPPER (1), passed unchanged to the callback so it can tell the two layers
         * apart.
         */
        private int index;


        /**
         * The path and paint are created once and handed to the callback on every draw, so any
         * state the callback leaves on them carries over to the next frame.
         */
        public MagnifierOverlay(Context context, MagnifiersView view, int i) {
            super(context);
            index = i;
            path = new Path();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (viewRef != null
                    && viewRef.get() != null
                    && viewRef.get().drawCallback != null)
                viewRef.get().drawCallback.draw(canvas, paint, path, index);
        }
    }

    /**
     * The canvas belongs to the overlay being drawn, paint and path are that overlay's own
     * objects, and i is LOWER or UPPER.
     */
    public interface DrawMagnifierCallback {
        void draw(Canvas canvas, Paint paint, Path path, int i);
    }

    public void setDrawMagnifierCallback(DrawMagnifierCallback drawMagnifierCallback) {
        this.drawCallback = drawMagnifierCallback;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }
}
