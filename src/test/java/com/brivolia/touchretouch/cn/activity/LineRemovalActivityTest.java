/*
 * Runs the line removal screen under Robolectric on a sky-coloured picture crossed by a black
 * wire, paints along part of the wire through the touch overlay, and checks the picture handed
 * back through btnLast. paintAlongTheWire waits for the undo button to become selected, and that
 * is how the tests know the removal has finished before they confirm or undo. confirm requires
 * RESULT_OK and drawAgain true, then decodes the picture from imagePath.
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
import android.view.View;

import com.brivolia.touchretouch.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The line removal screen on a 300x200 sky crossed by a black wire, 3 pixels thick, at y 99-101. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineRemovalActivityTest {
    private static final int SKY = Color.rgb(100, 150, 220);

    private LineRemovalActivity activity;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(SKY);
        for (int x = 0; x < 300; x++) {
            // Rows 99..101 on every column form the wire.
            for (int y = 99; y <= 101; y++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        ToolScreenFixture fixture = new ToolScreenFixture(picture);
        activity = Robolectric.buildActivity(LineRemovalActivity.class, fixture.intent(LineRemovalActivity.class)).setup().get();
        // The drag below reads backImageView's bounds, so the picture must be shown there first.
        waitFor("the picture", () -> activity.backImageView.getDrawable() != null);
    }

    /** Paints along the wire from 20% to 80% of the picture's width and waits for the removal. */
    private void paintAlongTheWire() {
        View image = activity.backImageView;
        // 100.5/200 of the height puts the finger at the middle of rows 99..101. For example, in a
        // view 400 high at top 0 that is y 201.
        float y = image.getTop() + image.getHeight() * 100.5f / 200;
        // Fractions 0.2..0.8 cover picture x 60..240.
        drag(activity.touchPointView, image.getLeft() + 0.2f * image.getWidth(), y, image.getLeft() + 0.8f * image.getWidth(), y);
        waitFor("the removal", () -> activity.ivUndo.isSelected());
    }

    private Bitmap confirm() {
        click(activity.findViewById(R.id.btnLast));
        waitFor("the result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default false makes a missing extra fail the assertion.
        assertTrue(result.getBooleanExtra("drawAgain", false));
        return decode(result.getStringExtra("imagePath"));
    }

    @Test
    public void thePaintedWireIsFilledFromTheSky() {
        paintAlongTheWire();
        Bitmap out = confirm();
        // Every fifth column from 70 to 225 is checked on all three wire rows, staying 10 pixels
        // inside the painted span 60..240.
        for (int x = 70; x < 230; x += 5) {
            for (int y = 99; y <= 101; y++) {
                assertEquals("pixel " + x + "," + y, SKY, out.getPixel(x, y));
            }
        }
        // The wire beyond the painted part stays.
        assertEquals(Color.BLACK, out.getPixel(10, 100));
        assertEquals(Color.BLACK, out.getPixel(290, 100));
    }

    @Test
    public void undoBringsTheWireBack() {
        paintAlongTheWire();
        click(activity.ivUndo);
        // Undo after one removal selects redo, and the picture handed back has the wire at its
        // centre again.
        assertTrue(activity.ivRedo.isSelected());
        Bitmap out = confirm();
        assertEquals(Color.BLACK, out.getPixel(150, 100));
    }
}
