// Stands in for a device's Bitmap memory layout under Robolectric's native graphics: on a device
// ARGB_8888 pixels sit in memory as premultiplied R, G, B, A bytes, so copyPixelsFromBuffer takes
// and copyPixelsToBuffer gives that order (what glReadPixels returns); the host's Skia keeps B, G,
// R, A. For ARGB_8888 both go through the pixels in device order; other configs and legacy
// graphics keep Robolectric's own behaviour.
package glstub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true,
        shadowPicker = ShadowDeviceBitmap.Picker.class)
public class ShadowDeviceBitmap extends ShadowNativeBitmap {
    @RealObject
    private Bitmap realBitmap;

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        if (realBitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(src instanceof ByteBuffer)) {
            reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer in = (ByteBuffer) src;
        int width = realBitmap.getWidth();
        int height = realBitmap.getHeight();
        int[] colors = new int[width * height];
        int start = in.position();
        for (int i = 0; i < colors.length; i++) {
            int a = in.get(start + i * 4 + 3) & 0xff;
            colors[i] = Color.argb(a, unpremultiply(in.get(start + i * 4), a),
                    unpremultiply(in.get(start + i * 4 + 1), a), unpremultiply(in.get(start + i * 4 + 2), a));
        }
        realBitmap.setPixels(colors, 0, width, 0, 0, width, height);
        in.position(start + colors.length * 4);
    }

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        if (realBitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(dst instanceof ByteBuffer)) {
            reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(dst);
            return;
        }
        ByteBuffer out = (ByteBuffer) dst;
        int width = realBitmap.getWidth();
        int height = realBitmap.getHeight();
        int[] colors = new int[width * height];
        realBitmap.getPixels(colors, 0, width, 0, 0, width, height);
        for (int color : colors) {
            int a = color >>> 24;
            out.put((byte) ((Color.red(color) * a + 127) / 255));
            out.put((byte) ((Color.green(color) * a + 127) / 255));
            out.put((byte) ((Color.blue(color) * a + 127) / 255));
            out.put((byte) a);
        }
    }

    private static int unpremultiply(byte value, int alpha) {
        return alpha == 0 ? 0 : Math.min(255, ((value & 0xff) * 255 + alpha / 2) / alpha);
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsFromBuffer(Buffer src);

        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowLegacyBitmap.class, ShadowDeviceBitmap.class);
        }
    }
}
