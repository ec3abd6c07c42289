/*
 * Drives the clone-stamp screen and its eraser through real touches on a 300x200 picture whose
 * colour encodes position, so any pixel read back can be traced to where it was copied from. Each
 * touch is followed by a wait on the screen's render thread, so strokes draw frame by frame.
 * Results come out either through Back, as a temp file in the result intent, or through Save, as
 * the project's picture. The tests cover copying along a stroke, undo and redo with a redo list
 * cut by a new stroke, and a round trip to the eraser whose result becomes the stamp screen's new
 * patch.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The clone-stamp screen and its eraser on a 300x200 picture whose colour tells the place (red
 * grows to the right, green downwards), drawn through the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampActivityTest {
    /**
     * Picture size in pixels; colourAt and drag both scale by these.
     */
    private static final int W = 300;
    private static final int H = 200;

    /**
     * Every controller opened by a test, newest first, so closeScreens destroys the eraser before
     * the stamp screen that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ToolScreenFixture fixture;
    private StampActivity stamp;

    /**
     * Red rises with x and green with y by integer division: colourAt(150, 100) is rgb(127, 127,
     * 128). With the tolerance of 8 in assertColour, a red mismatch shows after about 9 px of
     * shift and a green one after about 6 px.
     */
    private static int colourAt(int x, int y) {
        return Color.rgb(x * 255 / W, y * 255 / H, 128);
    }

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                picture.setPixel(x, y, colourAt(x, y));
            }
        }
        fixture = new ToolScreenFixture(picture);
        stamp = open(StampActivity.class, fixture.intent(StampActivity.class));
        // Touches sent before the screen reports GL ready would reach a renderer that is not set
        // up.
        waitFor("the stamp screen", () -> stamp.glReady);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(0, controller);
        return controller.get();
    }

    /**
     * Waits until the render thread has handled everything sent to it so far, and the frames
     * those tasks asked for.
     */
    private static void glIdle(Activity activity) {
        CountDownLatch done = new CountDownLatch(1);
        VideoTextureView view = activity.findViewById(R.id.surfaceView);
        // The outer task runs after everything already queued; the inner one is queued behind
        // whatever those tasks posted in turn, such as the frames they requested. Only then does
        // the latch open.
        view.postRunnable(() -> view.postRunnable(done::countDown));
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Main-thread work posted by the render thread, such as button states, is applied before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One finger over the picture from (x0, y0) to (x1, y1), in picture pixels, in steps of at
     * most 5 px; each touch is drawn before the next, as on a device.
     */
    private static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        View picture = activity.findViewById(R.id.surfaceView);
        View touch = activity.findViewById(R.id.touchPointView);
        // Scale from picture pixels to view pixels: a surface 600 px wide gives sx = 2.
        float sx = picture.getWidth() / (float) W;
        float sy = picture.getHeight() / (float) H;
        // Number of moves is the longer side of the drag divided by 5, rounded up, at least 1.
        // From x=195 to 255 that is 60 / 5 = 12 moves, sent as one down, 12 moves and one up. A
        // zero-length drag still sends down, one move and up at the same point.
        int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 5));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Math.min clamps the final up event onto the end point rather than one step beyond
            // it.
            float x = picture.getLeft() + (x0 + (x1 - x0) * Math.min(i, steps) / steps) * sx;
            float y = picture.getTop() + (y0 + (y1 - y0) * Math.min(i, steps) / steps) * sy;
            // Event times advance 16 ms apiece; coordinates are the scaled picture position plus
            // the surface's offset in its parent.
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x, y, 0));
            glIdle(activity);
        }
    }

    /** Places the clone source at (sx, sy), then stamps a stroke from (x0, y) to (x1, y). */
    private void stampStroke(int sx, int sy, int x0, int x1, int y) {
        // A tap that does not move places the source; its release must leave the stamp tool
        // selected before the stroke is drawn.
        drag(stamp, sx, sy, sx, sy);
        assertTrue("releasing the source switches to stamping", stamp.findViewById(R.id.ivStamp).isSelected());
        drag(stamp, x0, y, x1, y);
    }

    private static void assertColour(String where, int expected, int actual) {
        // Only red, green and blue are compared, each within 8 levels; alpha is ignored.
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            int e = (expected >> shift) & 0xff;
            int a = (actual >> shift) & 0xff;
            assertTrue(where + String.format(": expected #%06x, got #%06x", expected & 0xffffff, actual & 0xffffff),
                    Math.abs(e - a) <= 8);
        }
    }

    /** Back: the picture goes to the edit screen as a temp file. */
    private Bitmap back(Activity activity) {
        click(activity.findViewById(R.id.ivBack));
        waitFor("the result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picture handed back must keep the original 300x200 size.
        Bitmap out = decode(shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
        assertEquals(W, out.getWidth());
        assertEquals(H, out.getHeight());
        return out;
    }

    /** Save: the project's picture is written and the result screen opens. */
    private Bitmap save() {
        click(stamp.findViewById(R.id.ivSave));
        // Polls until the next started activity is the result screen. getNextStartedActivity then
        // removes it, so a later save() waits for a new start instead of seeing this one.
        waitFor("the result screen", () -> {
            Intent next = shadowOf(stamp).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ResultActivity.class.getName());
        });
        shadowOf(stamp).getNextStartedActivity();
        return decode(fixture.project.getImagePath());
    }

    @Test
    public void stampCopiesTheSourceAreaUnderTheStroke() {
        // Source (75, 100) and stroke start (195, 80) fix the copy offset at 120 px left and 20 px
        // down.
        stampStroke(75, 100, 195, 255, 80);

        Bitmap out = back(stamp);
        Intent result = shadowOf(stamp).getResultIntent();
        // getBooleanExtra("redraw", true) defaults to true, so the second check fails if the extra
        // is missing.
        assertTrue(result.getBooleanExtra("drawAgain", false));
        assertFalse(result.getBooleanExtra("redraw", true));
        // Along the stroke the picture is the one 120 px left and 20 px down of it.
        for (int d = 0; d <= 60; d += 30) {
            // At d = 30 the pixel (225, 80) must match colourAt(105, 100) = rgb(89, 127, 128).
            assertColour("stamped at x=" + (195 + d), colourAt(75 + d, 100), out.getPixel(195 + d, 80));
        }
        // Below the stroke, 150 rows down, nothing changes.
        assertColour("untouched", colourAt(195, 150), out.getPixel(195, 150));
        assertColour("untouched source", colourAt(75, 100), out.getPixel(75, 100));
    }

    @Test
    public void undoAndRedoOfAStampStep() {
        // Three strokes copying from 120 px left and 20 px down: A, B (undone), C (undone).
        stampStroke(75, 100, 195, 255, 80);
        // Stroke B reuses the offset from A without placing the source again.
        drag(stamp, 195, 120, 255, 120);
        click(stamp.findViewById(R.id.ivUndo));
        glIdle(stamp);
        assertTrue(stamp.findViewById(R.id.ivRedo).isSelected());
        drag(stamp, 195, 160, 255, 160);
        // Drawing C after the undo empties the redo list, so B can no longer come back.
        assertFalse(stamp.findViewById(R.id.ivRedo).isSelected());
        // Undoing C leaves only A; the redo below can then restore C but not B.
        click(stamp.findViewById(R.id.ivUndo));
        glIdle(stamp);
        Bitmap undone = save();
        // (225, 80) copies from 225 − 120 = 105 and 80 + 20 = 100.
        assertColour("A kept", colourAt(105, 100), undone.getPixel(225, 80));
        assertColour("B undone", colourAt(225, 120), undone.getPixel(225, 120));
        assertColour("C undone", colourAt(225, 160), undone.getPixel(225, 160));

        click(stamp.findViewById(R.id.ivRedo));
        glIdle(stamp);
        Bitmap redone = save();
        assertColour("A kept", colourAt(105, 100), redone.getPixel(225, 80));
        // C's pixel (225, 160) copies from (105, 180).
        assertColour("C redone", colourAt(105, 180), redone.getPixel(225, 160));
    }

    @Test
    public void erasedPartOfTheStrokeShowsThePictureBeneath() {
        // This stroke starts at x=135, so the offset is 60 px left and 20 px down.
        stampStroke(75, 100, 135, 255, 80);
        click(stamp.findViewById(R.id.ivErase));
        // The eraser is started for a result; the test catches the request and opens that screen
        // itself with the same intent.
        waitFor("the eraser", () -> shadowOf(stamp).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(stamp).getNextStartedActivityForResult();
        assertEquals(StampEraserActivity.class.getName(), request.intent.getComponent().getClassName());

        StampEraserActivity eraser = open(StampEraserActivity.class, request.intent);
        waitFor("the eraser screen", () -> eraser.glReady);
        // Erases x 200 to 270 on the stroke's row; the undo and redo that follow must leave the
        // erase in place.
        drag(eraser, 200, 80, 270, 80);
        click(eraser.findViewById(R.id.ivUndo));
        glIdle(eraser);
        click(eraser.findViewById(R.id.ivRedo));
        glIdle(eraser);
        Bitmap erased = back(eraser);
        // (230, 80) shows the original picture again, while (150, 80) still holds the copy from
        // (90, 100).
        assertColour("erased", colourAt(230, 80), erased.getPixel(230, 80));
        assertColour("kept", colourAt(90, 100), erased.getPixel(150, 80));

        // Stamp takes the eraser's picture as its new patch.
        shadowOf(stamp).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(eraser).getResultIntent());
        // The new patch is drawn on the render thread before Back captures the picture.
        glIdle(stamp);
        Bitmap out = back(stamp);
        assertColour("erased", colourAt(230, 80), out.getPixel(230, 80));
        assertColour("kept", colourAt(90, 100), out.getPixel(150, 80));
    }
}
