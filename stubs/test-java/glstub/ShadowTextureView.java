// Stands in for the device's hardware-accelerated TextureView under Robolectric: once the view is
// attached to a window and laid out with a size, it gets a SurfaceTexture and tells its
// SurfaceTextureListener onSurfaceTextureAvailable, as a device does at the first frame. Size
// changes and the release on detach are then TextureView's own code.
package glstub;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {
    @RealObject
    private TextureView realTextureView;
    private boolean listening;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realTextureView).onAttachedToWindow();
        if (!listening) {
            listening = true;
            realTextureView.addOnLayoutChangeListener(
                    (View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> createSurface());
        }
        createSurface();
    }

    private void createSurface() {
        int width = realTextureView.getWidth();
        int height = realTextureView.getHeight();
        if (!realTextureView.isAttachedToWindow() || width <= 0 || height <= 0
                || realTextureView.getSurfaceTexture() != null) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        ReflectionHelpers.setField(realTextureView, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = realTextureView.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
