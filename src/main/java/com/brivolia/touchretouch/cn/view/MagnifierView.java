/*
 * Round container that stacks a SurfaceView under a transparent overlay view, both filling the
 * frame. The surface is clipped to an oval inset by 1 px. The overlay's onDraw hands its own Paint
 * and Path to whatever DrawCallback is set. Every touch event is consumed and only logged, and the
 * Surface field is only stored and returned.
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

public class MagnifierView extends FrameLayout {

    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private Surface surface;
    private OverlayView overlay;
    private DrawCallback drawCallback;

    public MagnifierView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(context);
        holder = surfaceView.getHolder();
        overlay = new OverlayView(context, this);
        addView(surfaceView, params);
        addView(overlay, params);
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change so the oval follows the new width and height; clipping to
        // the outline makes the surface content round.
        ViewOutlineProvider provider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(1, 1, w - 1, h - 1);
            }
        };
        surfaceView.setOutlineProvider(provider);
        surfaceView.setClipToOutline(true);
    }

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

        // Returning true claims the whole gesture, so the events stop here instead of reaching the
        // parent's handler.
        return true;
    }

    public interface DrawCallback {
        void draw(Canvas canvas, Paint paint, Path path);
    }

    /**
     * Overlay drawn above the surface. It reaches the parent through a WeakReference and draws
     * nothing when the parent is gone or no callback is set.
     */
    private static class OverlayView extends View {

        private WeakReference<MagnifierView> viewRef;

        /**
         * Reused on every draw and passed to the callback, which may change them.
         */
        private Path circlePath = new Path();
        private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public OverlayView(Context context, MagnifierView mgfView) {
            super(context);
            viewRef = new WeakReference<>(mgfView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (viewRef != null && viewRef.get() != null && viewRef.get().drawCallback != null) {
                viewRef.get().drawCallback.draw(canvas, overlayPaint, circlePath);
            }
        }
    }

    /**
     * Setting the callback does not request a redraw; the overlay uses it on its next onDraw.
     */
    public void setDrawMagnifierCallback(DrawCallback callback) {
        this.drawCallback = callback;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }
}
