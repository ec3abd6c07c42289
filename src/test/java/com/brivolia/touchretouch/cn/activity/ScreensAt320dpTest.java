/*
 * Opens twelve tool screens one after another, each on a grey 60x40 picture, under a 320x470 dp
 * configuration, and checks each screen's view tree. Every visible child of the top bar must have
 * positive inner width and end within the window's width, and each word of a text item must fit
 * that inner width. The whole tree is then walked: every clickable image view needs a content
 * description, shown by itself as a WordImageView or by a sibling TextView with the same text.
 * Each screen is destroyed and the main looper drained before the next opens.
 */
package com.brivolia.touchretouch.cn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.WordImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tool screens on a 320 dp wide phone: every item of the top bar on screen, and every image
 * button showing its word, on itself or on the label beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h470dp")
public class ScreensAt320dpTest {

    @Test
    public void topBarsAreWholeAndImageButtonsHaveWords() {
        Class<?>[] screens = {EditActivity.class, AdjustActivity.class, BlurActivity.class, BlurEraserActivity.class,
                CropActivity.class, DrawingActivity.class, DrawingEraserActivity.class, MosaicActivity.class,
                StampActivity.class, StampEraserActivity.class, LineRemovalActivity.class, FilterActivity.class};
        for (Class<?> screen : screens) {
            // A fresh bitmap and fixture for each screen, since the fixture saves the picture and
            // loads a new project that the screen opens.
            Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ToolScreenFixture fixture = new ToolScreenFixture(picture);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class), fixture.intent(screen)).setup();
            Activity activity = controller.get();
            // Runs the work the screens posted during setup, so sizes and positions below are
            // those after layout.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            ViewGroup bar = activity.findViewById(R.id.topLayout);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View item = bar.getChildAt(i);
                int[] at = new int[2];
                item.getLocationInWindow(at);
                // Hidden or gone items are skipped, because a gone item has zero width and would
                // fail the room check.
                if (item.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // Width left for content: for example a 100 px item with 10 px padding on each
                // side has 80 px of room.
                int room = item.getWidth() - item.getPaddingLeft() - item.getPaddingRight();
                String name = screen.getSimpleName() + " top bar item " + i;
                // Only the right edge is compared with the decor view's width; an item pushed out
                // on the left is not caught.
                assertTrue(name + " off the screen", room > 0 && at[0] + item.getWidth() <= root.getWidth());
                if (item instanceof TextView) {
                    // Words are split on single spaces and measured one by one, so a label may
                    // wrap between words but no single word may be wider than the room.
                    for (String word : ((TextView) item).getText().toString().split(" ")) {
                        assertTrue(name + " cuts " + word, ((TextView) item).getPaint().measureText(word) <= room);
                    }
                }
            }
            assertWords(screen.getSimpleName(), root);
            // Tears the screen down before the next iteration, and the idle after it runs what the
            // teardown posted, so it cannot act on the next screen.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Recurses through every descendant; the decor view itself is not an ImageView, so any image
     * checked here has a parent ViewGroup to search.
     */
    private static void assertWords(String screen, View view) {
        if (view instanceof ImageView && view.isClickable()) {
            String id = view.getResources().getResourceEntryName(view.getId());
            CharSequence word = view.getContentDescription();
            assertTrue(screen + " " + id + " has no word", word != null);
            // A WordImageView counts as showing its own word; otherwise a sibling TextView whose
            // text equals the description is needed, and the image itself never matches because it
            // is not a TextView.
            boolean labelled = view instanceof WordImageView;
            ViewGroup parent = (ViewGroup) view.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View label = parent.getChildAt(i);
                labelled |= label instanceof TextView && ((TextView) label).getText().toString().contentEquals(word);
            }
            assertTrue(screen + " " + id + " shows no word", labelled);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertWords(screen, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
