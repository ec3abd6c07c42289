/*
 * Runs the filter screen under Robolectric on a 120x80 picture of four solid quarters, while a
 * local StaticFileServer serves the files under stubs/files. Setup clears ConfigManager's static
 * instance and calls MyApplication.initAfterAgreement so the filter groups are built for this
 * test's storage, then waits for the latest dialog to close. Tests look up filters by id through
 * ConfigManager and tap them in the RecyclerView at their index in FilterHelper.instance.filters.
 * They check the picture handed back, a download into a filter's image path, a locked filter's
 * purchase dialog, and saving after start over.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.bean.FilterGroup;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.edit.FilterHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.download.DownloadState;
import com.prilaren.url.StaticFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The filter screen on a picture of four coloured quarters, drawn through the GL stand-in, with
 * the filter images the file-server stand-in serves (stubs/files/filter).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterActivityTest {
    private static final int W = 120;
    private static final int H = 80;
    /**
     * The order is top-left, top-right, bottom-left, bottom-right, matching the index (right half
     * ? 1 : 0) + (bottom half ? 2 : 0) used in setup.
     */
    private static final int[] QUARTERS = {Color.rgb(180, 70, 50), Color.rgb(60, 150, 90), Color.rgb(70, 90, 170),
            Color.rgb(120, 120, 120)};

    private StaticFileServer fileServer;
    private ToolScreenFixture fixture;
    private ActivityController<FilterActivity> controller;
    private FilterActivity screen;

    @Before
    public void openScreen() throws Exception {
        // The server starts before the activity is built and is stopped last in closeScreen.
        fileServer = StaticFileServer.start(new File("stubs/files"));
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // For example, x 70 and y 10 give index 1 + 0, the top-right colour.
                picture.setPixel(x, y, QUARTERS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)]);
            }
        }
        fixture = new ToolScreenFixture(picture);
        // The filter list, with each filter's download state, is read once per process: read it
        // again for this test's storage, as the app does at its start.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        MyApplication.initAfterAgreement();
        controller = Robolectric.buildActivity(FilterActivity.class, fixture.intent(FilterActivity.class)).setup();
        screen = controller.get();
        // The wait ends once the latest dialog is no longer showing.
        waitFor("the picture on the GL surface", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        // Idling the looper after destroy runs any posted work before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        fileServer.stop();
    }

    /**
     * Searches every group for the id, and fails the test if none matches.
     */
    private static Filter filter(int id) {
        for (FilterGroup group : ConfigManager.getInstance().getFilterGroups()) {
            for (Filter filter : group.filters) {
                if (filter.id == id) {
                    return filter;
                }
            }
        }
        throw new AssertionError("no filter " + id);
    }

    /** Taps the filter in the list. */
    private void tap(Filter filter) {
        RecyclerView list = screen.findViewById(R.id.rvList);
        // The adapter position is the filter's index in FilterHelper's list, found with equals.
        int position = FilterHelper.instance.filters.indexOf(filter);
        // A holder exists only once the RecyclerView has laid out that row.
        waitFor("the filter list", () -> list.findViewHolderForAdapterPosition(position) != null);
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The colour the 512x512 lookup image gives (8x8 tiles: blue picks the tile, red x, green y). */
    private static int lookup(Bitmap lut, int colour) {
        // Blue picks one of 64 tiles. For example, quarter 2, rgb(70,90,170), gives tile
        // round(42.0) = 42 at column 2, row 5, so its origin is (128,320). Red 70 and green 90
        // then offset it by 17 and 22, giving pixel (145,342).
        int tile = Math.round(Color.blue(colour) * 63 / 255f);
        return lut.getPixel(tile % 8 * 64 + Math.round(Color.red(colour) * 63 / 255f),
                tile / 8 * 64 + Math.round(Color.green(colour) * 63 / 255f));
    }

    @Test
    public void chosenFilterAppliesItsLookupToThePictureHandedBack() {
        Filter warm = filter(1010);
        tap(warm);
        assertEquals(warm, FilterHelper.instance.currentFilter);

        // Tapping ivLast hands the filtered picture back, and the expected colours come from the
        // lookup image at the filter's own path.
        click(screen.findViewById(R.id.ivLast));
        waitFor("the result", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap out = decode(shadowOf(screen).getResultIntent().getStringExtra("imagePath"));
        Bitmap lut = decode(warm.getImagePath());
        // The quarter centres are (30,20), (90,20), (30,60) and (90,60).
        int[][] centres = {{W / 4, H / 4}, {3 * W / 4, H / 4}, {W / 4, 3 * H / 4}, {3 * W / 4, 3 * H / 4}};
        for (int q = 0; q < 4; q++) {
            int expected = lookup(lut, QUARTERS[q]);
            int actual = out.getPixel(centres[q][0], centres[q][1]);
            String where = String.format("quarter %d: #%06x -> #%06x expected, got #%06x", q,
                    QUARTERS[q] & 0xffffff, expected & 0xffffff, actual & 0xffffff);
            // Each channel may differ from the lookup value by at most 8.
            assertTrue(where, Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                    && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
        }
    }

    @Test
    public void savingAfterStartingOverWithoutAFilterSavesTheSourceShown() {
        // The project's source before the edits that the picture handed in carries.
        Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        // Set straight into RetouchHelper, so start over has a known picture to return to, unlike
        // any quarter.
        RetouchHelper.instance.sourceBitmap = source;
        click(screen.findViewById(R.id.ivReDraw));
        // Start over asks through a dialog, and OK confirms it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        click(screen.findViewById(R.id.ivSave));
        waitFor("the result page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // White at a quarter's centre shows the save used the source that start over brought back,
        // not the filtered or handed-in picture.
        assertEquals(Color.WHITE, decode(fixture.project.getImagePath()).getPixel(W / 4, H / 4));
    }

    @Test
    public void filterWithoutItsImageIsDownloadedIntoItsPath() throws Exception {
        Filter cool = filter(1011);
        File image = new File(cool.getImagePath());
        assertFalse(image.exists());
        // Before the tap the file is missing and the state reads FAIL, as the config read in setup
        // left it.
        assertEquals(DownloadState.FAIL, cool.downloadState);

        tap(cool);
        // The wait follows the filter's own state. The file written afterwards must match, byte
        // for byte, the one the server serves.
        waitFor("the download", () -> cool.downloadState == DownloadState.SUCCESS);
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/filter/lut_cool.png").toPath()),
                Files.readAllBytes(image.toPath()));
        assertEquals("chosen once its image is there", cool, FilterHelper.instance.currentFilter);
    }

    @Test
    public void lockedFilterOpensThePurchaseDialogAndStaysLocked() {
        Filter mono = filter(1012);
        // The show state starts at 1 and must still be 1 after the dialog is confirmed.
        assertEquals(1, mono.getShowState());
        tap(mono);
        // The tap alone makes the locked filter current, and the dialog appears only when
        // confirming with ivLast.
        waitFor("the filter", () -> mono.equals(FilterHelper.instance.currentFilter));

        click(screen.findViewById(R.id.ivLast));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PurchaseDialog);
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.btnOk));
        // After OK and an idle looper the screen is still open, so no picture went back.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no picture handed back", screen.isFinishing());
        assertEquals("the billing stand-in answers unpaid", 1, mono.getShowState());
    }
}
