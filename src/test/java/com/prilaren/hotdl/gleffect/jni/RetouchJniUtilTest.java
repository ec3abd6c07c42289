package com.prilaren.hotdl.gleffect.jni;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The inpaint engine's rules on small pictures: a hole is filled from the free known pixels only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchJniUtilTest {
    private static final int S = 80;
    private static final int BLUE = 0xFF3366CC;
    private static final int GREEN = 0xFF33CC66;

    /** A picture of colour `left` for x < split and `right` beyond, with a red 10x10 object at (35, 35). */
    private static Bitmap picture(int left, int right, int split) {
        Bitmap b = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                boolean object = x >= 35 && x < 45 && y >= 35 && y < 45;
                b.setPixel(x, y, object ? Color.RED : x < split ? left : right);
            }
        }
        return b;
    }

    /** White, with black over [x0, x1) x [y0, y1). */
    private static Bitmap mask(int x0, int y0, int x1, int y1) {
        Bitmap b = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                b.setPixel(x, y, Color.BLACK);
            }
        }
        return b;
    }

    private interface Inpaint {
        void run(Bitmap image, Bitmap hole, Bitmap protect, Bitmap out);
    }

    private static Bitmap run(Inpaint inpaint, Bitmap image, Bitmap hole, Bitmap protect) {
        Bitmap out = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        RetouchJniUtil.init(S, S);
        inpaint.run(image, hole, protect, out);
        RetouchJniUtil.dispose();
        return out;
    }

    @Test
    public void holeSurroundedByOneColourFillsWithIt() {
        Bitmap image = picture(BLUE, BLUE, S);
        Bitmap hole = mask(30, 30, 50, 50);
        Bitmap free = mask(0, 0, 0, 0);
        Inpaint[] all = {RetouchJniUtil::inpaintJFA, RetouchJniUtil::inpaintPixmix,
                RetouchJniUtil::inpaintPixmixScale, RetouchJniUtil::inpaintShiftmap};
        for (int k = 0; k < all.length; k++) {
            Bitmap out = run(all[k], image, hole, free);
            for (int y = 0; y < S; y++) {
                for (int x = 0; x < S; x++) {
                    assertEquals("algorithm " + k + " at " + x + "," + y, BLUE, out.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void jumpFloodingTakesTheNearestFreeColourAndSkipsProtectedPixels() {
        // Blue left of x = 40, green right of it; the hole covers x 30..49.
        Bitmap image = picture(BLUE, GREEN, 40);
        Bitmap hole = mask(30, 30, 50, 50);
        Bitmap out = run(RetouchJniUtil::inpaintJFA, image, hole, mask(0, 0, 0, 0));
        assertEquals(BLUE, out.getPixel(31, 40));
        assertEquals(GREEN, out.getPixel(48, 40));
        assertEquals(GREEN, out.getPixel(60, 10));
        // With the blue side protected, the whole hole is filled from the green side.
        out = run(RetouchJniUtil::inpaintJFA, image, hole, mask(0, 0, 40, S));
        assertEquals(GREEN, out.getPixel(31, 40));
        assertEquals(BLUE, out.getPixel(10, 10));
    }
}
