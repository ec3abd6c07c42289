/*
 * Runs the mosaic screen under Robolectric on a 300x200 gradient. It checks that a brush stroke
 * pixelates only the painted band, that undo leaves the saved row as varied as the source, and
 * that the tutorial and home buttons start the expected screens. openScreen waits until the mosaic
 * view has taken its laid-out width, because paintAcross maps fractions through that view's
 * bounds. Red steps up across the width, so counting the distinct colours along a row tells flat
 * blocks apart from untouched gradient.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.drag;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.brivolia.touchretouch.cn.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The mosaic screen on a 300x200 picture whose red channel rises with x and green with y. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicActivityTest {
    private static final int W = 300;
    private static final int H = 200;

    private ToolScreenFixture fixture;
    private Bitmap picture;
    private MosaicActivity activity;
    private View mosaic;

    @Before
    public void openScreen() {
        picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red is x*255/W with integer division, so x 150 gives 127. Green is the row index
                // and blue is fixed at 128.
                picture.setPixel(x, y, Color.rgb(x * 255 / W, y, 128));
            }
        }
        // The fixture receives a copy, and picture stays the source the assertions compare
        // against.
        fixture = new ToolScreenFixture(picture.copy(Bitmap.Config.ARGB_8888, false));
        activity = Robolectric.buildActivity(MosaicActivity.class, fixture.intent(MosaicActivity.class)).setup().get();
        mosaic = activity.findViewById(R.id.mosaicView);
        ImageView image = activity.findViewById(R.id.ivImage);
        waitFor("the picture", () -> image.getDrawable() != null
                && mosaic.getWidth() > 0 && mosaic.getWidth() == mosaic.getLayoutParams().width);
    }

    /** A brush stroke across the middle of the picture, from 10% to 90% of its width. */
    private void paintAcross() {
        View touch = activity.findViewById(R.id.touchPointView);
        float y = mosaic.getTop() + mosaic.getHeight() / 2f;
        // The stroke runs at mid-height from 0.1 to 0.9 of the view, which is picture x 30..270.
        drag(touch, mosaic.getLeft() + 0.1f * mosaic.getWidth(), y, mosaic.getLeft() + 0.9f * mosaic.getWidth(), y);
    }

    /** Colours along row y from x0 to x1 of the picture. */
    private static Set<Integer> colours(Bitmap bitmap, int y, int x0, int x1) {
        // A set holds each colour once, so its size is the number of distinct colours in the span.
        Set<Integer> set = new HashSet<>();
        for (int x = x0; x < x1; x++) {
            set.add(bitmap.getPixel(x, y));
        }
        return set;
    }

    @Test
    public void paintingPixelatesUnderTheBrushAndBackReturnsIt() {
        paintAcross();
        click(activity.findViewById(R.id.btnBack));
        waitFor("the result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("drawAgain", false));
        Bitmap out = decode(result.getStringExtra("imagePath"));

        // Under the stroke, 180 pixels of gradient become a few blocks of one colour each
        // (blocks are 32 view pixels wide, about 30 picture pixels here).
        int blocks = colours(out, H / 2, 60, 240).size();
        // Columns 60..239 lie inside the painted span, and 180 pixels in blocks about 30 wide give
        // about 6 colours. The range 4..8 allows for where the block edges fall.
        assertTrue("blocks: " + blocks, blocks >= 4 && blocks <= 8);
        // Rows 95 and 105 share the colour at x 91, so a block spans rows on both sides of the
        // stroke line.
        assertEquals(out.getPixel(91, H / 2 + 5), out.getPixel(91, H / 2 - 5));
        // Away from the stroke the picture is untouched.
        for (int x = 0; x < W; x += 7) {
            // Row 5 is far from the painted middle, so every seventh pixel there must equal the
            // source.
            assertEquals(picture.getPixel(x, 5), out.getPixel(x, 5));
        }
    }

    @Test
    public void undoRemovesTheStrokeAndSaveOpensResult() {
        paintAcross();
        click(activity.findViewById(R.id.ivUndo));
        assertTrue(activity.findViewById(R.id.ivRedo).isSelected());
        click(activity.findViewById(R.id.ivSave));
        // Saving is taken as done once any screen has been started.
        waitFor("the result page", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fixture.project.id, next.getLongExtra("projectId", 0));
        assertTrue(fixture.project.saved);
        Bitmap saved = decode(fixture.project.getImagePath());
        // After undo the row has as many distinct colours as the source, so no blocks remain in
        // the saved picture.
        assertEquals(colours(picture, H / 2, 60, 240).size(), colours(saved, H / 2, 60, 240).size());
    }

    @Test
    public void tutorialOpensGuideAndHomeAsksFirstWhenUnsaved() {
        click(activity.findViewById(R.id.ivTutorial));
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity.findViewById(R.id.ivHome));
        // Nothing has been saved, so home starts no screen until the dialog's OK is pressed, and
        // then it starts the main screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
