// Stands in for the device's window compositor for SurfaceView under Robolectric: once the view
// is attached to a window and laid out with a size, its holder has a Surface and tells its
// callbacks surfaceCreated and surfaceChanged; on detach, surfaceDestroyed. As on a device, the
// callbacks run on the main thread.
package glstub;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @RealObject
    private SurfaceView realSurfaceView;
    private final Holder holder = new Holder();
    private boolean listening;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            realSurfaceView.addOnLayoutChangeListener(
                    (View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> update());
            realSurfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    destroy();
                }
            });
        }
        update();
    }

    private void update() {
        int width = realSurfaceView.getWidth();
        int height = realSurfaceView.getHeight();
        if (!realSurfaceView.isAttachedToWindow() || width <= 0 || height <= 0) {
            return;
        }
        if (holder.surface == null) {
            holder.surface = new Surface(new SurfaceTexture(false));
            holder.width = width;
            holder.height = height;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                // The format passed is always RGBA_8888, whatever format was set on the holder,
                // unlike a device's SurfaceView, which passes the format requested through the
                // holder.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        } else if (width != holder.width || height != holder.height) {
            holder.width = width;
            holder.height = height;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
    }

    private void destroy() {
        if (holder.surface == null) {
            return;
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        holder.surface.release();
        holder.surface = null;
    }

    /**
     * Robolectric's holder with the surface filled in.
     */
    static class Holder extends FakeSurfaceHolder {
        private Surface surface;
        private int width;
        private int height;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
