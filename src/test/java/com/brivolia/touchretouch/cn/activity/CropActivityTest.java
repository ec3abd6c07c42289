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
import android.view.View;

import com.brivolia.touchretouch.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The crop screen on a 600x400 picture of three upright bands: red, green, blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    private ToolScreenFixture fixture;
    private CropActivity activity;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Paint paint = new Paint();
            paint.setColor(bands[i]);
            canvas.drawRect(i * 200, 0, i * 200 + 200, 400, paint);
        }
        fixture = new ToolScreenFixture(picture);
        activity = Robolectric.buildActivity(CropActivity.class, fixture.intent(CropActivity.class)).setup().get();
        waitFor("the picture", () -> activity.touchPointView.getParent() != null);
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
        int pixel = out.getPixel((int) (x * out.getWidth()), (int) (y * out.getHeight()));
        assertEquals(Integer.toHexString(pixel), colour, pixel);
    }

    @Test
    public void squareRatioCropsTheCentre() {
        click(activity.findViewById(R.id.ivScale11));
        Bitmap out = back();
        assertSize(400, 400, out);
        assertColour(Color.RED, out, 0.1f, 0.5f);
        assertColour(Color.GREEN, out, 0.5f, 0.5f);
        assertColour(Color.BLUE, out, 0.9f, 0.5f);
    }

    @Test
    public void draggingTheRightEdgeToTheMiddleKeepsTheLeftHalf() {
        View box = activity.findViewById(R.id.cropImageView);
        float y = box.getTop() + box.getHeight() / 2f;
        drag(activity.touchPointView, box.getRight() - 2, y, box.getLeft() + box.getWidth() / 2f, y);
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
        assertColour(Color.RED, out, 0.5f, 0.05f);
        assertColour(Color.GREEN, out, 0.5f, 0.5f);
        assertColour(Color.BLUE, out, 0.5f, 0.95f);
    }

    @Test
    public void undoOfACropGivesBackTheWholePicture() {
        click(activity.findViewById(R.id.ivScale169));
        assertTrue(activity.findViewById(R.id.ivUndo).isSelected());
        click(activity.findViewById(R.id.ivUndo));
        assertTrue(activity.findViewById(R.id.ivRedo).isSelected());
        Bitmap out = back();
        assertSize(600, 400, out);
        assertColour(Color.RED, out, 0.05f, 0.05f);
        assertColour(Color.BLUE, out, 0.95f, 0.95f);
    }
}
