/*
 * Robolectric tests for the crop screen on a 600x400 picture of three 200-wide colour bands. They
 * check the size and colours of the picture it hands back or saves after ratio buttons, a
 * rotation, a drag of the crop edge, a pinch, and undo. openScreen waits for touchPointView to be
 * attached before any touch. back() taps Back and requires the result to match the project's temp
 * size; assertSize then allows 2 pixels of error, and assertColour reads a pixel at fractional
 * positions. touch builds two-finger events placed symmetrically about a centre for the pinch.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

/** The crop screen on a 600x400 picture of three upright bands: red, green, blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    private ToolScreenFixture fixture;
    private ActivityController<CropActivity> controller;
    private CropActivity activity;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Paint paint = new Paint();
            paint.setColor(bands[i]);
            // Band i covers x from 200i to 200i + 200. Any point below a third of the width is
            // red, a third to two thirds is green, and beyond that is blue.
            canvas.drawRect(i * 200, 0, i * 200 + 200, 400, paint);
        }
        fixture = new ToolScreenFixture(picture);
        controller = Robolectric.buildActivity(CropActivity.class, fixture.intent(CropActivity.class)).setup();
        activity = controller.get();
        // Gestures are sent only once touchPointView has a parent.
        waitFor("the picture", () -> activity.touchPointView.getParent() != null);
    }

    /** As in the app, leaving the screen clears the shared transform history. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    /** Back, and the picture the edit screen gets. */
    private Bitmap back() {
        click(activity.findViewById(R.id.btnBack));
        waitFor("the result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("drawAgain", false));
        Bitmap out = decode(result.getStringExtra("imagePath"));
        // The edit screen decodes the result at the project's temp size.
        assertEquals(out.getWidth(), fixture.project.tempWidth);
        assertEquals(out.getHeight(), fixture.project.tempHeight);
        return out;
    }

    private static void assertSize(int width, int height, Bitmap out) {
        assertTrue("size " + out.getWidth() + "x" + out.getHeight(),
                Math.abs(out.getWidth() - width) <= 2 && Math.abs(out.getHeight() - height) <= 2);
    }

    private static void assertColour(int colour, Bitmap out, float x, float y) {
        // x and y are fractions of the output size, so the same point works for any crop: 0.1 of a
        // 400-wide picture is pixel 40. The colour must match exactly.
        int pixel = out.getPixel((int) (x * out.getWidth()), (int) (y * out.getHeight()));
        assertEquals(Integer.toHexString(pixel), colour, pixel);
    }

    @Test
    public void squareRatioCropsTheCentre() {
        click(activity.findViewById(R.id.ivScale11));
        Bitmap out = back();
        // A 1:1 crop of a 600x400 picture keeps the 400-tall centre, x 100..500. Output 0.1 is
        // source x 140 (red), 0.5 is x 300 (green) and 0.9 is x 460 (blue).
        assertSize(400, 400, out);
        assertColour(Color.RED, out, 0.1f, 0.5f);
        assertColour(Color.GREEN, out, 0.5f, 0.5f);
        assertColour(Color.BLUE, out, 0.9f, 0.5f);
    }

    @Test
    public void draggingTheRightEdgeToTheMiddleKeepsTheLeftHalf() {
        View box = activity.findViewById(R.id.cropImageView);
        float y = box.getTop() + box.getHeight() / 2f;
        // The drag goes from the box's right edge to its horizontal middle. The 300x400 result is
        // the left half, and its 0.9 point, x 270, falls in the green band.
        drag(activity.touchPointView, box.getRight(), y, box.getLeft() + box.getWidth() / 2f, y);
        Bitmap out = back();
        assertSize(300, 400, out);
        assertColour(Color.RED, out, 0.1f, 0.5f);
        assertColour(Color.GREEN, out, 0.9f, 0.5f);
    }

    @Test
    public void rotatingRightTurnsThePictureUnderTheBox() {
        click(activity.findViewById(R.id.ivRotate2));
        Bitmap out = back();
        // The picture is now 400x600; the 3:2 box keeps its shape and takes its middle.
        assertSize(400, 267, out);
        // Turned clockwise, the red band becomes the top rows. The box covers rotated y 166..433,
        // so 0.05 down maps to about y 179 (red) and 0.95 to about y 420 (blue).
        assertColour(Color.RED, out, 0.5f, 0.05f);
        assertColour(Color.GREEN, out, 0.5f, 0.5f);
        assertColour(Color.BLUE, out, 0.5f, 0.95f);
    }

    @Test
    public void undoOfACropGivesBackTheWholePicture() {
        click(activity.findViewById(R.id.ivScale169));
        // ivUndo is selected once there is a step to undo, and ivRedo once a step has been undone.
        // After the undo the result is the full 600x400 picture.
        assertTrue(activity.findViewById(R.id.ivUndo).isSelected());
        click(activity.findViewById(R.id.ivUndo));
        assertTrue(activity.findViewById(R.id.ivRedo).isSelected());
        Bitmap out = back();
        assertSize(600, 400, out);
        assertColour(Color.RED, out, 0.05f, 0.05f);
        assertColour(Color.BLUE, out, 0.95f, 0.95f);
    }

    @Test
    public void saveWritesTheCropToTheProjectAndOpensTheResult() {
        click(activity.findViewById(R.id.ivScale11));
        // Save must mark the project saved and store the 400x400 crop at the project's image path.
        click(activity.findViewById(R.id.ivSave));
        waitFor("the result page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(fixture.project.saved);
        assertSize(400, 400, decode(fixture.project.getImagePath()));
    }

    @Test
    public void pinchingOutTwiceZoomsIntoTheMiddle() {
        View box = activity.findViewById(R.id.cropImageView);
        float cx = box.getLeft() + box.getWidth() / 2f, cy = box.getTop() + box.getHeight() / 2f;
        // Two fingers 80 apart spread to 160 in ten moves of 8, a factor of 2. The 600x400 view
        // shrinks to its middle 300x200, x 150..450, so red, green and blue still run across it.
        touch(MotionEvent.ACTION_DOWN, 1, cx, cy, 40);
        // The second finger's down carries pointer index 1 in the action's index bits; the plain
        // constant alone would describe pointer 0.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 40);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, 2, cx, cy, 40 + 4 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 80);
        touch(MotionEvent.ACTION_UP, 1, cx, cy, 80);
        Bitmap out = back();
        assertSize(300, 200, out);
        assertColour(Color.RED, out, 0.05f, 0.5f);
        assertColour(Color.GREEN, out, 0.5f, 0.5f);
        assertColour(Color.BLUE, out, 0.95f, 0.5f);
    }

    /** Fingers at (cx - half, cy) and (cx + half, cy) on the touch layer. */
    private void touch(int action, int count, float cx, float cy, float half) {
        // Pointer 0 goes at cx - half and pointer 1 at cx + half, each with an id equal to its
        // index. With count 1, only the left finger is sent.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments are metaState 0,
        // buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        activity.touchPointView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
