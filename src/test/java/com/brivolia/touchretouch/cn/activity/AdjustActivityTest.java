/*
 * Robolectric tests that open the adjust screen on a four-colour picture, move its sliders with
 * touch drags, and check the pixels it hands back through Back or writes to the project through
 * Save. openScreen builds the picture, wraps it in a ToolScreenFixture for the launch intent and
 * waits for the latest dialog to close before any test runs; closeScreen tears the activity down
 * and drains the main looper. A test usually chains slide, back and centres: one slider move, then
 * Back with its result checks, then one sample from the middle of each quarter. The colour
 * assertions then compare those samples with QUARTERS.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.drag;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The adjust screen on a picture of four coloured quarters, drawn through the GL stand-in: what it
 * hands back or saves after its sliders move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustActivityTest {
    private static final int W = 120;
    private static final int H = 80;
    /**
     * Colours of the quarters in index order top-left 0, top-right 1, bottom-left 2, bottom-right
     * 3, the order openScreen's index formula uses. Entry 1 is a dull brown with a small channel
     * spread, and entry 3 is an exact grey that the vibrance test expects to stay put.
     */
    private static final int[] QUARTERS = {Color.rgb(180, 70, 50), Color.rgb(140, 120, 105), Color.rgb(70, 90, 170),
            Color.rgb(120, 120, 120)};

    private ActivityController<AdjustActivity> controller;
    private ToolScreenFixture fixture;
    private AdjustActivity adjust;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The column half adds 0 or 1 and the row half adds 0 or 2. Pixel (70, 50), with
                // W/2 = 60 and H/2 = 40, takes 1 + 2 = 3, the grey.
                picture.setPixel(x, y, QUARTERS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)]);
            }
        }
        fixture = new ToolScreenFixture(picture);
        controller = Robolectric.buildActivity(AdjustActivity.class, fixture.intent(AdjustActivity.class)).setup();
        adjust = controller.get();
        // Setup returns before the picture is ready. Tests read pixels only once the latest dialog
        // is no longer showing, which this wait takes as the picture having reached the GL
        // surface.
        waitFor("the picture on the GL surface", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        // Idling after destroy runs whatever the teardown posted to the main looper, so that work
        // finishes before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a tool tab and moves one slider from its middle to fraction `to` of its width, by a
     * finger on the window, so the slider moves only where its menu shows it.
     */
    private void slide(int tool, int slider, float to) {
        // Tapping the tab opens its slider menu. The bar has zero width until that menu is laid
        // out, so the wait on its width must come before any coordinates are read.
        click(adjust.findViewById(tool));
        View bar = adjust.findViewById(slider);
        waitFor("the menu", () -> bar.getWidth() > 0);
        int[] at = new int[2];
        // Window coordinates are needed because the drag goes to the root view. For a 400-wide bar
        // at x 100 with to = 0.9, the finger moves from 300 to 460 along the bar's vertical
        // middle.
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        drag(bar.getRootView(), at[0] + bar.getWidth() / 2f, y, at[0] + bar.getWidth() * to, y);
        // ivSure is tapped once the drag ends, so each slide call leaves the menu step finished
        // before back or save runs.
        click(adjust.findViewById(R.id.ivSure));
    }

    /**
     * Taps Back, waits for the activity to finish, requires RESULT_OK and decodes the file named
     * by the imagePath extra. The size checks require the adjusted picture to keep its 120x80
     * size.
     */
    private Bitmap back() {
        click(adjust.findViewById(R.id.ivBack));
        waitFor("the result", adjust::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
        Bitmap out = decode(shadowOf(adjust).getResultIntent().getStringExtra("imagePath"));
        assertEquals(W, out.getWidth());
        assertEquals(H, out.getHeight());
        return out;
    }

    /** The centre of each quarter. */
    private static int[] centres(Bitmap out) {
        // The samples are (30,20), (90,20), (30,60) and (90,60), in QUARTERS order. Each is at
        // least 20 pixels from any colour border.
        return new int[]{out.getPixel(W / 4, H / 4), out.getPixel(3 * W / 4, H / 4), out.getPixel(W / 4, 3 * H / 4),
                out.getPixel(3 * W / 4, 3 * H / 4)};
    }

    private static int[] channels(int colour) {
        return new int[]{Color.red(colour), Color.green(colour), Color.blue(colour)};
    }

    @Test
    public void brightnessUpBrightensThePictureHandedBack() {
        slide(R.id.lightTool, R.id.sbBrightness, 0.9f);
        assertTrue("the light tab shows a change", adjust.findViewById(R.id.lightTool).isSelected());

        int[] out = centres(back());
        for (int q = 0; q < 4; q++) {
            for (int c = 0; c < 3; c++) {
                int before = channels(QUARTERS[q])[c];
                int after = channels(out[q])[c];
                // Every channel of every quarter must rise by at least 30, so the grey's 120 must
                // reach 150 or more. No QUARTERS channel is above 180, so each has room to rise.
                assertTrue("quarter " + q + " channel " + c + ": " + before + " -> " + after, after >= before + 30);
            }
        }
    }

    /** Saturation as max - min of the channels. */
    private static int saturation(int colour) {
        int[] c = channels(colour);
        // For the brown (140,120,105) this gives 140 - 105 = 35; for the grey it gives 0.
        return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
    }

    @Test
    public void vibranceUpSaturatesADullColourAndKeepsAGrey() {
        slide(R.id.colorTool, R.id.sbVibrance, 1f);

        int[] out = centres(back());
        // The brown's spread must grow from 35 to at least 55, while each channel of the grey
        // quarter must stay within 3 of 120.
        assertTrue("dull brown: " + Integer.toHexString(out[1]), saturation(out[1]) >= saturation(QUARTERS[1]) + 20);
        for (int c = 0; c < 3; c++) {
            assertTrue("grey channel " + c + ": " + Integer.toHexString(out[3]), Math.abs(channels(out[3])[c] - 120) <= 3);
        }
    }

    @Test
    public void saturationDownSavesAGreyPicture() {
        slide(R.id.colorTool, R.id.sbSaturation, 0f);

        // Save starts the result screen instead of finishing. The test therefore waits for that
        // started intent, then reads the picture from the project's image path.
        click(adjust.findViewById(R.id.ivSave));
        waitFor("the result screen", () -> {
            Intent next = shadowOf(adjust).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ResultActivity.class.getName());
        });
        assertTrue(fixture.project.saved);
        int[] out = centres(decode(fixture.project.getImagePath()));
        for (int q = 0; q < 4; q++) {
            int[] rgb = channels(out[q]);
            int[] was = channels(QUARTERS[q]);
            // The expected grey uses the weights 0.2125, 0.7154 and 0.0721. For (180,70,50) that
            // is 38.25 + 50.08 + 3.61 = 91.9, rounded to 92, and each saved channel must be within
            // 4 of it.
            int luminance = Math.round(0.2125f * was[0] + 0.7154f * was[1] + 0.0721f * was[2]);
            for (int c = 0; c < 3; c++) {
                assertTrue("quarter " + q + " channel " + c + ": grey " + luminance + " expected, got " + rgb[c],
                        Math.abs(rgb[c] - luminance) <= 4);
            }
        }
    }

    @Test
    public void cancelledCompareShowsTheAdjustedPictureAgain() {
        View compare = adjust.findViewById(R.id.ivCompare);
        long t = SystemClock.uptimeMillis();
        // A press on compare hides the GL surface. A cancel rather than an up must still bring the
        // surface back and hide the plain image view again.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.INVISIBLE, adjust.findViewById(R.id.surfaceView).getVisibility());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.INVISIBLE, adjust.findViewById(R.id.ivImage).getVisibility());
    }

    @Test
    public void undoneAdjustmentLeavesThePictureAsItWas() {
        slide(R.id.lightTool, R.id.sbBrightness, 0.9f);
        click(adjust.findViewById(R.id.ivUndo));
        // isSelected serves as the active state of the undo and redo buttons. After one undo there
        // is nothing left to undo and one step to redo.
        assertTrue("nothing left to undo", !adjust.findViewById(R.id.ivUndo).isSelected());
        assertTrue("redo available", adjust.findViewById(R.id.ivRedo).isSelected());

        int[] out = centres(back());
        // Undo alone must bring every channel back to within 3 of the original colours, even
        // though the picture is still handed back through back().
        for (int q = 0; q < 4; q++) {
            for (int c = 0; c < 3; c++) {
                assertTrue("quarter " + q + " channel " + c,
                        Math.abs(channels(out[q])[c] - channels(QUARTERS[q])[c]) <= 3);
            }
        }
    }
}
