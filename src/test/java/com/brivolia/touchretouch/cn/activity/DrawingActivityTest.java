/*
 * Drives the drawing screen under Robolectric with native graphics. Each test builds a green and
 * blue picture, opens the activity on the fixture's intent and uses the touch overlay to stroke,
 * undo, pick a colour or erase. It then presses Back and checks pixels of the bitmap decoded from
 * the result intent. The stroke helper reads the doodle view's position and size, so openScreen
 * has to finish its wait for a sized doodle view before any stroke. Every test goes through back,
 * so all of them share one hand-off: RESULT_OK, drawAgain true, redraw false and a picture W wide.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.drag;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.ColorSwatchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The drawing screen on a 300x200 picture: green left half, blue right half. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {
    private static final int W = 300;
    private static final int H = 200;
    /**
     * Green fills columns 0..149 and blue 150..299, so x W/4 = 75 samples green and x 3W/4 = 225
     * samples blue.
     */
    private static final int GREEN = Color.rgb(0, 160, 0);
    private static final int BLUE = Color.rgb(0, 0, 200);

    private ToolScreenFixture fixture;
    private DrawingActivity activity;
    /**
     * The doodle view's bounds are the reference for turning picture fractions into touch
     * coordinates.
     */
    private View doodle;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        picture.eraseColor(GREEN);
        for (int y = 0; y < H; y++) {
            // The loop starts at W/2 = 150, so columns 150..299 turn blue over the green fill.
            for (int x = W / 2; x < W; x++) {
                picture.setPixel(x, y, BLUE);
            }
        }
        fixture = new ToolScreenFixture(picture);
        // setup() runs the activity through create, start and resume, so its views can be looked
        // up right away.
        activity = Robolectric.buildActivity(DrawingActivity.class, fixture.intent(DrawingActivity.class)).setup().get();
        doodle = activity.findViewById(R.id.doodleView);
        View image = activity.findViewById(R.id.ivImage);
        // The drawable must be set, and the doodle view's width must also equal its layout params
        // width. Until both hold, stroke would map fractions onto a view not yet sized to the
        // picture, and a width of 0 would put every stroke at one point.
        waitFor("the picture", () -> ((ImageView) image).getDrawable() != null
                && doodle.getWidth() > 0 && doodle.getWidth() == doodle.getLayoutParams().width);
    }

    /** A stroke across the picture at height fy, from fx0 to fx1 (fractions of the picture). */
    private void stroke(float fx0, float fx1, float fy) {
        // The drag goes to the touch overlay, not to the doodle view itself. The start and end
        // share one y, so the stroke is horizontal.
        View touch = activity.findViewById(R.id.touchPointView);
        // For example, fy 0.5 on a doodle 400 high with top 100 gives y 300.
        float y = doodle.getTop() + fy * doodle.getHeight();
        drag(touch, doodle.getLeft() + fx0 * doodle.getWidth(), y, doodle.getLeft() + fx1 * doodle.getWidth(), y);
    }

    /** Back: the picture goes back to the edit screen as a temp file. */
    private Bitmap back() {
        click(activity.findViewById(R.id.btnBack));
        // The result is read only once the activity is finishing, so it holds what Back set.
        waitFor("the result", activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertTrue(result.getBooleanExtra("drawAgain", false));
        assertFalse(result.getBooleanExtra("redraw", true));
        Bitmap out = decode(result.getStringExtra("imagePath"));
        // A width of W lets the tests' pixel coordinates address the same spots as in the source
        // picture.
        assertEquals(W, out.getWidth());
        return out;
    }

    @Test
    public void strokeInPaletteColourReturnsToEditScreen() {
        // The third swatch of the palette row is the stroke colour. The assertions use its
        // getColor value, so they hold whatever colour that swatch carries.
        ColorSwatchView red = (ColorSwatchView) ((LinearLayout) activity.findViewById(R.id.colorBaseLayout)).getChildAt(2);
        click(red);
        // Fractions 0.2..0.8 at mid-height cover picture x 60..240 on row 100, crossing both
        // halves.
        stroke(0.2f, 0.8f, 0.5f);

        Bitmap out = back();
        // Points (75,100) and (225,100) lie under the stroke, one in each half. Rows H/5 = 40 and
        // 4H/5 = 160 are away from it and keep their colours.
        assertEquals(red.getColor(), out.getPixel(W / 4, H / 2));
        assertEquals(red.getColor(), out.getPixel(W * 3 / 4, H / 2));
        assertEquals(GREEN, out.getPixel(W / 4, H / 5));
        assertEquals(BLUE, out.getPixel(W * 3 / 4, H * 4 / 5));
    }

    @Test
    public void undoTakesOffTheLastStroke() {
        // The two strokes lie on rows 60 and 140.
        stroke(0.2f, 0.8f, 0.3f);
        stroke(0.2f, 0.8f, 0.7f);
        // Undo takes off only the second stroke, and the redo button turning selected shows there
        // is a step to redo.
        click(activity.findViewById(R.id.ivUndo));
        assertTrue(activity.findViewById(R.id.ivRedo).isSelected());

        Bitmap out = back();
        // Row 60 keeps the first stroke, drawn in the colour the screen starts with, which is
        // white here. Row 140 is green again because its stroke was undone.
        assertEquals(Color.WHITE, out.getPixel(W / 4, (int) (H * 0.3f)));
        assertEquals(GREEN, out.getPixel(W / 4, (int) (H * 0.7f)));
    }

    @Test
    public void pickerTakesColourFromPictureAndKeepsIt() {
        click(activity.findViewById(R.id.ivPicker));
        View picker = activity.findViewById(R.id.colorPickerView);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Press and let go over the blue half.
        float x = doodle.getLeft() + 0.75f * doodle.getWidth();
        float y = doodle.getTop() + 0.5f * doodle.getHeight();
        long t = SystemClock.uptimeMillis();
        // The events go straight to the picker view rather than the overlay, and a down and up at
        // one point make one pick.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // After the pick the picker hides, and the colour becomes the only swatch in the
        // recent-colour row.
        assertEquals(View.INVISIBLE, picker.getVisibility());
        LinearLayout recent = activity.findViewById(R.id.colorPickerLayout);
        assertEquals(1, recent.getChildCount());
        assertEquals(BLUE, ((ColorSwatchView) recent.getChildAt(0)).getColor());

        // This stroke covers x 30..120, all in the green half. Pixel (75,100) turning blue shows
        // that the picked colour, not the picture under the finger, sets the stroke.
        stroke(0.1f, 0.4f, 0.5f);
        assertEquals(BLUE, back().getPixel(W / 4, H / 2));
    }

    @Test
    public void eraserTakesOffTheStrokeWhereErased() {
        // The stroke runs across both halves on row 100, from x 30 to 270.
        stroke(0.1f, 0.9f, 0.5f);

        click(activity.findViewById(R.id.ivErase));
        // The eraser opens as a separate activity for a result, so the test builds it by hand from
        // the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrawingActivity.REQUEST_ERASE, started.requestCode);
        DrawingEraserActivity eraser = Robolectric.buildActivity(DrawingEraserActivity.class, started.intent).setup().get();
        // The wait ends only when the eraser reports its surface ready and its init dialog has
        // closed.
        waitFor("the eraser's GL layer", () -> eraser.surfaceReady && !eraser.initDialog.isShowing());

        // Erase along the left third of the stroke (the eraser's surface covers the same picture).
        View surface = eraser.findViewById(R.id.surfaceView);
        View touch = eraser.findViewById(R.id.touchPointView);
        float y = surface.getTop() + surface.getHeight() / 2f;
        // Surface fractions 0.1..0.4 cover picture x 30..120. The extra argument 100 is passed on
        // to drag.
        drag(touch, surface.getLeft() + 0.1f * surface.getWidth(), y, surface.getLeft() + 0.4f * surface.getWidth(), y, 100);
        click(eraser.findViewById(R.id.ivBack));
        waitFor("the erased layer", eraser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());

        // The eraser's result is delivered by hand under the recorded request, so the drawing
        // screen handles it as it would a returning eraser.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(eraser).getResultIntent());
        Bitmap out = back();
        // Point (75,100) was erased and shows the green beneath it. Point (225,100) lies past the
        // erased part and keeps the white stroke.
        assertEquals(GREEN, out.getPixel(W / 4, H / 2));
        assertEquals(Color.WHITE, out.getPixel(W * 3 / 4, H / 2));
    }
}
