// Stands in for the device's android.opengl.GLUtils under Robolectric: texImage2D uploads the
// bitmap's pixels to Mesa as premultiplied RGBA, first row first, as a device does.
package glstub;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengles.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(GLUtils.class)
public class ShadowGLUtils {
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        if (!MesaGl.isCurrent()) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        ByteBuffer pixels = BufferUtils.createByteBuffer(colors.length * 4);
        for (int color : colors) {
            int a = color >>> 24;
            pixels.put((byte) ((((color >> 16) & 0xff) * a + 127) / 255));
            pixels.put((byte) ((((color >> 8) & 0xff) * a + 127) / 255));
            pixels.put((byte) (((color & 0xff) * a + 127) / 255));
            pixels.put((byte) a);
        }
        pixels.flip();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        // Format and type are always RGBA and unsigned byte here, whatever the bitmap's config,
        // unlike GLUtils, which takes both from the bitmap.
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height, border, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }
}
