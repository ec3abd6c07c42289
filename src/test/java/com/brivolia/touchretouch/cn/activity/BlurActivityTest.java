/*
 * Robolectric tests for the blur screen and the eraser screen it opens, run on a black-and-white
 * checkerboard whose sharpness is measured in pixels handed back, saved or shown. openScreen
 * writes the preferences the screen reads, launches it through ToolScreenFixture and waits for
 * surfaceReady. The drag helper sends touches one at a time and waits on the GL thread after each,
 * so strokes and slider moves reach the picture before the next event. Tests combine
 * blurAtFullStrength, openEraser and done, then compare the sharpness at chosen points with the
 * thresholds in assertSharp and assertBlurred. The smart-blur tests replace the HumanSegmenter
 * singleton through reflection before tapping the button.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.prilaren.ncnn4j.HumanSegmenter;
import com.prilaren.ncnn4j.Ncnn4J;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The blur and blur eraser screens on a 400x300 checkerboard of 4-pixel squares: a sharp patch has
 * a large mean step between neighbouring pixels, a blurred one a small one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1000dp")
public class BlurActivityTest {
    private static final int W = 400;
    private static final int H = 300;

    private ToolScreenFixture fixture;
    private ActivityController<BlurActivity> screen;
    private BlurActivity blur;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Squares of 4x4 pixels alternate by the parity of x/4 + y/4. Pixel (5,2) gives 1
                // + 0 = 1, white, and (5,5) gives 2, black. Every step across a square edge is 255
                // in red.
                picture.setPixel(x, y, (x / 4 + y / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        fixture = new ToolScreenFixture(picture);
        // The app's own switch for the cloud segmenter: off, so no request leaves the machine.
        SpUtil.getInstance().getDefault().putBoolean("sp.autoeraser.willIgnoreBaidu", true);
        SpUtil.getInstance().getDefault().putBoolean("guideFirstUseShape", false);
        screen = Robolectric.buildActivity(BlurActivity.class, fixture.intent(BlurActivity.class)).setup();
        blur = screen.get();
        // Tests draw and read pixels only after the screen sets its surfaceReady flag.
        waitFor("the blur screen", () -> blur.surfaceReady);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    /** Mean step between neighbouring pixels in the 20x20 patch centred on (cx, cy). */
    private static double sharpness(Bitmap bitmap, int cx, int cy) {
        // The loop covers 400 pixels with two steps each, to the right and below, which is where
        // the 800 divisor comes from. It also reads one pixel past the right and bottom edges, so
        // cx + 10 and cy + 10 must lie inside the picture. On the untouched checkerboard, any 20
        // consecutive pixels cross exactly 5 square edges, so the result is 0.25 * 255 = 63.75.
        double sum = 0;
        for (int y = cy - 10; y < cy + 10; y++) {
            for (int x = cx - 10; x < cx + 10; x++) {
                int p = Color.red(bitmap.getPixel(x, y));
                sum += Math.abs(p - Color.red(bitmap.getPixel(x + 1, y))) + Math.abs(p - Color.red(bitmap.getPixel(x, y + 1)));
            }
        }
        return sum / 800;
    }

    private static void assertSharp(Bitmap bitmap, int cx, int cy) {
        double s = sharpness(bitmap, cx, cy);
        // The threshold of 45 sits below the untouched value of 63.75, leaving room for slight
        // softening.
        assertTrue("sharp at " + cx + "," + cy + ": " + s, s > 45);
    }

    private static void assertBlurred(Bitmap bitmap, int cx, int cy) {
        double s = sharpness(bitmap, cx, cy);
        // The threshold of 30 is under half the untouched value of 63.75.
        assertTrue("blurred at " + cx + "," + cy + ": " + s, s < 30);
    }

    /** One finger along a line, each point drawn by the screen's GL thread before the next. */
    private static void drag(Activity screen, View view, float x0, float y0, float x1, float y1) {
        // Sends thirteen events: DOWN at i 0, MOVE for i 1 to 11 and UP at i 12, each 16 ms apart
        // in event time. f is 0 for i 0 and 1, then rises by 0.1 to reach 1 at i 11. The finger
        // therefore holds on the start point for one move and sits on the end point for the last
        // move and the UP.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(1, Math.max(0, i - 1) / 10f);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
            // Idling runs what the touch posted to the main looper before the GL thread is polled.
            shadowOf(Looper.getMainLooper()).idle();
            // Twice: the work the event posts to the GL thread, then the frame that work asks for.
            for (int k = 0; k < 2; k++) {
                // The runnable is queued behind earlier GL work, so the latch counts down only
                // after that work has run. The ten-second await makes the test fail rather than
                // hang.
                CountDownLatch drawn = new CountDownLatch(1);
                ((VideoTextureView) screen.findViewById(R.id.surfaceView)).postRunnable(drawn::countDown);
                try {
                    assertTrue(drawn.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The blur tool at full strength. */
    private void blurAtFullStrength() {
        click(blur.findViewById(R.id.btnBlur));
        fullStrength();
    }

    /** The strength slider dragged to its end. */
    private void fullStrength() {
        SeekBar strength = blur.findViewById(R.id.intensitySeekBar);
        float y = strength.getHeight() / 2f;
        // The drag starts at 0.4 of the width, matching the progress of 40 that one undo returns
        // to, and ends one pixel inside the right end, which gives progress 100.
        drag(blur, strength, strength.getWidth() * 0.4f, y, strength.getWidth() - 1, y);
        assertEquals(100, strength.getProgress());
    }

    /** Done: the picture handed back to the edit screen. */
    private Bitmap done() {
        // btnLast ends the screen with RESULT_OK. Its result must carry drawAgain true and an
        // imagePath that the test decodes.
        click(blur.findViewById(R.id.btnLast));
        waitFor("the result", blur::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(blur).getResultCode());
        Intent result = shadowOf(blur).getResultIntent();
        assertTrue(result.getBooleanExtra("drawAgain", false));
        return decode(result.getStringExtra("imagePath"));
    }

    @Test
    public void blurBlursTheWholePicture() {
        blurAtFullStrength();
        Bitmap out = done();
        assertEquals(W, out.getWidth());
        // Three points along the diagonal, the near corner, the middle and the far corner, must
        // all be blurred.
        assertBlurred(out, 40, 40);
        assertBlurred(out, W / 2, H / 2);
        assertBlurred(out, W - 40, H - 40);
    }

    @Test
    public void shapeBlurKeepsTheMovedShapeSharpAndReverseSwapsInsideAndOutside() {
        click(blur.findViewById(R.id.btnShape));
        View canvas = blur.findViewById(R.id.touchPointView);
        // The circle, a third of the shorter side across, moved from the middle to a quarter in.
        drag(blur, canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f, canvas.getWidth() / 4f, canvas.getHeight() / 2f);
        // With swReverse on, the moved circle at (W/4, H/2) ends up blurred, while the right
        // middle and the top-right corner stay sharp.
        click(blur.findViewById(R.id.swReverse));
        fullStrength();
        Bitmap out = done();
        assertBlurred(out, W / 4, H / 2);
        assertSharp(out, W * 3 / 4, H / 2);
        // (370, 30) lies outside the circle, and its patch, 360..380 by 20..40, stays inside the
        // 400x300 picture.
        assertSharp(out, W - 30, 30);
    }

    @Test
    public void smartBlurKeepsThePersonSharp() {
        // The segmenter as the app starts it: it reads the setting, then the edit screen hands it
        // the local segmenter.
        ReflectionHelpers.setStaticField(HumanSegmenter.class, "instance", ReflectionHelpers.callConstructor(HumanSegmenter.class));
        // The segmenter is given an initialised Ncnn4J together with the result of its Init call.
        Ncnn4J ncnn = new Ncnn4J();
        HumanSegmenter.getInstance().setNcnn(ncnn, ncnn.Init());
        // The segmenter must have picked up the preference written in openScreen.
        assertTrue(HumanSegmenter.getInstance().ignoreBaidu);
        click(blur.findViewById(R.id.btnSmart));
        // The portrait view turning visible marks the cut-out as finished.
        waitFor("the cut-out", () -> blur.findViewById(R.id.portraitView).getVisibility() == View.VISIBLE);
        fullStrength();
        Bitmap out = done();
        // The picture must be sharp at the centre and blurred 20 pixels in from two opposite
        // corners.
        assertSharp(out, W / 2, H / 2);
        assertBlurred(out, 20, 20);
        assertBlurred(out, W - 20, H - 20);
    }

    /** The eraser screen as the erase button opens it, ready to draw. */
    private ActivityController<BlurEraserActivity> openEraser() {
        // The erase button starts the eraser for a result, but Robolectric does not launch it. The
        // intent is read from the shadow and built into a second controller, which must reach
        // glReady before any drawing.
        click(blur.findViewById(R.id.btnErase));
        waitFor("the eraser screen", () -> shadowOf(blur).peekNextStartedActivityForResult() != null);
        // Peeking leaves the intent queued, so a caller can still take it with
        // getNextStartedActivityForResult for the result round trip.
        Intent toEraser = shadowOf(blur).peekNextStartedActivityForResult().intent;
        ActivityController<BlurEraserActivity> eraserScreen = Robolectric.buildActivity(BlurEraserActivity.class, toEraser).setup();
        waitFor("the eraser", () -> eraserScreen.get().glReady);
        return eraserScreen;
    }

    @Test
    public void smartBlurWithoutAMaskFromTheSegmenterSaysSoAndCutsNothingOut() {
        ReflectionHelpers.setStaticField(HumanSegmenter.class, "instance", ReflectionHelpers.callConstructor(HumanSegmenter.class));
        // HumanSegAlpha is overridden to return no mask, and true is passed as the second setNcnn
        // argument.
        HumanSegmenter.getInstance().setNcnn(new Ncnn4J() {
            @Override
            public synchronized Bitmap HumanSegAlpha(Bitmap bmp, byte[] paramBytes, byte[] modelBytes, int targetSize, int threshold) {
                return null;
            }
        }, true);
        click(blur.findViewById(R.id.btnSmart));
        // The screen must show the Something_went_wrong toast and leave the portrait view not
        // visible.
        waitFor("the failure toast", () -> blur.getString(R.string.Something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(View.VISIBLE, blur.findViewById(R.id.portraitView).getVisibility());
    }

    @Test
    public void erasedBlurComesBackSharpAndEraserUndoRedoWork() {
        blurAtFullStrength();
        ActivityController<BlurEraserActivity> eraserScreen = openEraser();
        BlurEraserActivity eraser = eraserScreen.get();
        // This takes the queued intent, which receiveResult below needs to match the eraser's
        // result with its request.
        Intent toEraser = shadowOf(blur).getNextStartedActivityForResult().intent;
        View canvas = eraser.findViewById(R.id.touchPointView);
        View picture = eraser.findViewById(R.id.surfaceView);
        // The stroke points come from the picture view's bounds: 10% to 90% across, at a quarter
        // and at three quarters of its height.
        float left = picture.getLeft() + 0.1f * picture.getWidth();
        float right = picture.getLeft() + 0.9f * picture.getWidth();
        float top = picture.getTop() + 0.25f * picture.getHeight();
        float bottom = picture.getTop() + 0.75f * picture.getHeight();
        // Erase across the top quarter line, undo and redo it; erase across the bottom one and
        // undo that.
        drag(eraser, canvas, left, top, right, top);
        click(eraser.findViewById(R.id.ivUndo));
        click(eraser.findViewById(R.id.ivRedo));
        drag(eraser, canvas, left, bottom, right, bottom);
        click(eraser.findViewById(R.id.ivUndo));
        click(eraser.findViewById(R.id.ivBack));
        waitFor("the mask", eraser::isFinishing);
        // Passes the eraser's result code and intent to the blur screen, as the platform would,
        // before the eraser controller is torn down.
        shadowOf(blur).receiveResult(toEraser, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        eraserScreen.pause().stop().destroy();

        Bitmap out = done();
        // The redone top stroke must come out sharp, while the undone bottom stroke and the
        // untouched middle stay blurred.
        assertSharp(out, W / 2, H / 4);
        assertBlurred(out, W / 2, H * 3 / 4);
        assertBlurred(out, W / 2, H / 2);
    }

    @Test
    public void undoingBothBlurStepsGivesBackTheSharpPicture() {
        blurAtFullStrength();
        click(blur.findViewById(R.id.ivUndo));
        // The first undo takes back the slider step, restoring its starting progress of 40. The
        // second undo takes back the blur tool step.
        assertEquals(40, ((SeekBar) blur.findViewById(R.id.intensitySeekBar)).getProgress());
        click(blur.findViewById(R.id.ivUndo));
        Bitmap out = done();
        assertSharp(out, W / 2, H / 2);
        assertSharp(out, 40, 40);
    }

    @Test
    public void redoneBlurIsSavedToTheProjectAndTheResultPageOpens() {
        blurAtFullStrength();
        click(blur.findViewById(R.id.ivUndo));
        click(blur.findViewById(R.id.ivUndo));
        // Two redos replay both steps. Save then writes to the project and opens ResultActivity
        // with the project's id.
        click(blur.findViewById(R.id.ivRedo));
        click(blur.findViewById(R.id.ivRedo));
        click(blur.findViewById(R.id.ivSave));
        waitFor("the result page", () -> shadowOf(blur).peekNextStartedActivity() != null);
        Intent next = shadowOf(blur).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fixture.project.id, next.getLongExtra("projectId", 0));
        Bitmap saved = decode(fixture.project.getImagePath());
        assertBlurred(saved, W / 2, H / 2);
    }

    @Test
    public void eraserComparesWithTheOriginalAfterStartingOver() {
        // An edit on the edit screen before: the work picture is no longer the source itself.
        RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        blurAtFullStrength();
        ActivityController<BlurEraserActivity> eraserScreen = openEraser();
        BlurEraserActivity eraser = eraserScreen.get();
        // Start over, confirmed with the dialog's OK. A press on compare must then show the
        // original image view, and drawing that view into a canvas must complete.
        click(eraser.findViewById(R.id.ivReDraw));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        long t = SystemClock.uptimeMillis();
        eraser.findViewById(R.id.ivCompare).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View original = eraser.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, original.getVisibility());
        original.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        eraserScreen.pause().stop().destroy();
    }

    @Test
    public void anUnknownProjectClosesTheScreenInsteadOfLoadingForever() {
        // An id of -5 names no project, so the screen must finish by itself.
        ActivityController<BlurActivity> other = Robolectric.buildActivity(BlurActivity.class,
                fixture.intent(BlurActivity.class).putExtra("projectId", -5L)).setup();
        waitFor("the screen to close", other.get()::isFinishing);
        other.pause().stop().destroy();
    }

    @Test
    public void redrawGivesBackTheOriginalPicture() {
        blurAtFullStrength();
        // After start over is confirmed, Done must hand back redraw true and the sharp original.
        click(blur.findViewById(R.id.ivReDraw));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        click(blur.findViewById(R.id.btnLast));
        waitFor("the result", blur::isFinishing);
        Intent result = shadowOf(blur).getResultIntent();
        assertTrue(result.getBooleanExtra("redraw", false));
        assertSharp(decode(result.getStringExtra("imagePath")), W / 2, H / 2);
    }

    @Test
    public void tutorialOpensTheGuideAndHomeAsksFirst() {
        click(blur.findViewById(R.id.ivTutorial));
        assertEquals(GuideActivity.class.getName(), shadowOf(blur).getNextStartedActivity().getComponent().getClassName());
        // Home first shows a dialog and starts nothing; only the dialog's OK opens MainActivity.
        click(blur.findViewById(R.id.ivHome));
        assertEquals(null, shadowOf(blur).getNextStartedActivity());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertEquals(MainActivity.class.getName(), shadowOf(blur).getNextStartedActivity().getComponent().getClassName());
    }
}
