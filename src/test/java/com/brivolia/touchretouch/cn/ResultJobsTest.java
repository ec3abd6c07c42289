/*
 * Drives ResultActivity under Robolectric in the state an editor's save leaves it in. The setup
 * resets process state, mounts external storage and starts a local file server on stubs/files. It
 * then opens home and waits for the online config, writes a 300x200 green picture, and creates and
 * loads a project from it. Finally it launches ResultActivity with the project id and type 2. The
 * save() and watermarkBounds() helpers judge each output file by comparing its pixels with the
 * project's image. The tests cover rebuilding, watermarked saves and star rating, a trial earned
 * by rating, declined offers, and sharing.
 */
package com.brivolia.touchretouch.cn;

import static com.brivolia.touchretouch.cn.HomeJobsTest.click;
import static com.brivolia.touchretouch.cn.HomeJobsTest.home;
import static com.brivolia.touchretouch.cn.HomeJobsTest.picture;
import static com.brivolia.touchretouch.cn.HomeJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.touchretouch.cn.activity.GlobalDialogActivity;
import com.brivolia.touchretouch.cn.activity.MainActivity;
import com.brivolia.touchretouch.cn.activity.ResultActivity;
import com.brivolia.touchretouch.cn.activity.SettingActivity;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.FreeRateDialog;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.dialog.StarRateDialog;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.url.StaticFileServer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The result page every editor's save opens: save, watermark and its VIP gate, sharing, rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultJobsTest {

    /**
     * Started before each test and stopped in stopServer; the online config the setup waits for
     * comes through it.
     */
    private StaticFileServer fileServer;
    private Project project;
    /**
     * Kept so a test can call recreate(); result then has to be read again from it, because view()
     * looks up ids on result.
     */
    private ActivityController<ResultActivity> screen;
    private ResultActivity result;

    @Before
    public void openResultAsAnEditorDoes() throws Exception {
        // Runs before storage is mounted or any screen opens, and again in stopServer, so each
        // test begins and ends from the same reset.
        HomeJobsTest.newProcess();
        // Mounted so the app's paths under the external storage directory, DCIM/Camera and
        // DCIM/retouch, can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fileServer = StaticFileServer.start(new File("stubs/files"));
        home();
        // A probability of 100 is the sign that the config from the file server has replaced the
        // bundled one; waitFor polls until then.
        waitFor("the online config", () -> ConfigManager.getInstance().getConfig().getProbability() == 100);
        // What the edit screen leaves: a loaded project whose result image is the edited picture.
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png"), Color.rgb(30, 140, 60), 300, 200);
        // The new project's id is the only link between this setup and the activity, passed as the
        // projectId extra below.
        project = DataManager.getInstance().createProject(photo.getPath());
        ProjectState.loadProject(project);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("projectId", project.id).putExtra("type", 2);
        // setup() runs create, start and resume; the idle that follows runs any main-looper tasks
        // those posted, so the views and result image are ready before a test reads them.
        screen = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        result = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        fileServer.stop();
        HomeJobsTest.newProcess();
    }

    private View view(int id) {
        return result.findViewById(id);
    }

    /**
     * Fails unless a dialog has been shown and the most recent one is still showing.
     */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Saves (a loading dialog while it works, then a toast) and returns the file in DCIM/retouch. */
    private File save() throws InterruptedException {
        // Saving finishes asynchronously, so completion is detected by the toast count rising
        // above this snapshot.
        int toasts = ShadowToast.shownToastCount();
        click(view(R.id.btnSave));
        waitFor("the save", () -> ShadowToast.shownToastCount() > toasts);
        // At least one LoadingDialog must have been shown during the save and be dismissed by the
        // time the toast appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && !d.isShowing()));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(result.getString(R.string.Successfully_Saved), toast.getText().toString());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/retouch").listFiles();
        // Exactly one file is allowed in DCIM/retouch, so a second save() in the same test would
        // fail here.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d+\\.png"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast the application sent must carry the saved file's URI as its data.
        assertEquals(Uri.fromFile(saved[0]), broadcasts.get(broadcasts.size() - 1).getData());
        return saved[0];
    }

    /** The bounds of the file's pixels that differ from the project's image (empty when none). */
    private Rect watermarkBounds(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        Bitmap image = BitmapFactory.decodeFile(project.getImagePath());
        // Only widths are compared; the loops walk the saved bitmap's size and read the same
        // coordinates from the image.
        assertEquals(image.getWidth(), bitmap.getWidth());
        Rect changed = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != image.getPixel(x, y)) {
                    // Union grows the rectangle to cover each differing pixel, and an empty
                    // rectangle takes the first one as is. For example, differences at (280,180)
                    // and (290,190) give bounds (280,180,291,191).
                    changed.union(x, y, x + 1, y + 1);
                }
            }
        }
        return changed;
    }

    /** A watermark in the bottom-right corner of the 300x200 picture, a few pixels from its edges. */
    private void assertWatermarked(File file) {
        Rect bounds = watermarkBounds(file);
        // Each edge must pass its own threshold. Bounds (200,150,295,195) pass, while a clean
        // file's empty Rect (0,0,0,0) fails on every check.
        assertTrue(bounds.toString(), bounds.left > 100 && bounds.top > 100 && bounds.right > 270 && bounds.bottom > 170);
    }

    @Test
    public void aResultPageRebuiltForAConfigurationChangeKeepsItsProject() {
        // recreate() destroys the activity and builds a new one from the same intent, so the old
        // reference is stale.
        screen.recreate();
        result = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt activity did not finish itself, so it found its project again.
        assertFalse(result.isFinishing());
    }

    @Test
    public void saveWithoutVipWritesWatermarkedFileThenAsksForStars() throws Exception {
        // Preconditions: no VIP access, so both the watermark and its remove button show, and the
        // result image is loaded.
        assertFalse(VipManager.hasAccess());
        assertEquals(View.VISIBLE, view(R.id.ivWatermark).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnRemoveWatermark).getVisibility());
        assertNotNull(((ImageView) view(R.id.ivResult)).getDrawable());

        File saved = save();
        assertWatermarked(saved);

        // The first save asks for stars; four stars open the store page.
        Dialog stars = latestDialog();
        assertTrue(stars instanceof StarRateDialog);
        // Child index 3 is the fourth star, which the comment above says leads to the store.
        click(((ViewGroup) stars.findViewById(R.id.starView)).getChildAt(3));
        Intent store = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains(result.getPackageName()));
        // The dialog closes on a delay, so 200 ms of main-looper time passes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(stars.isShowing());

        // Saved, so Home goes straight to the home screen.
        click(view(R.id.ivHome));
        // No confirmation dialog appears first, unlike the unsaved case in the last test.
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingWatermarkByRatingStartsTrialSoTheSaveIsClean() throws Exception {
        // Tapping the remove button offers free removal in exchange for a rating; its confirm
        // button opens a view intent.
        click(view(R.id.btnRemoveWatermark));
        Dialog freeRate = latestDialog();
        assertTrue(freeRate instanceof FreeRateDialog);
        click(freeRate.findViewById(R.id.tvSure));
        assertEquals(Intent.ACTION_VIEW, shadowOf(result).getNextStartedActivity().getAction());

        // Back from the store, five seconds later: the trial, no watermark, and the thanks screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the five seconds, VIP access is on and the watermark overlay is hidden.
        assertTrue(VipManager.hasAccess());
        assertEquals(View.INVISIBLE, view(R.id.ivWatermark).getVisibility());
        // The thanks screen is started from the application context, so its intent is read from
        // the application's shadow rather than the activity's.
        Intent thanks = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GlobalDialogActivity.class.getName(), thanks.getComponent().getClassName());
        // Robolectric only records started intents, so the dialog activity is built by hand from
        // the recorded one.
        Activity global = Robolectric.buildActivity(GlobalDialogActivity.class, thanks).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(latestDialog().findViewById(R.id.btnOk));
        assertTrue(global.isFinishing());

        // An empty rectangle means every pixel of the saved file matches the project image.
        assertTrue(watermarkBounds(save()).isEmpty());

        // Home, then settings: the trial with its end date.
        click(view(R.id.ivHome));
        // Home leaves at once because the work was saved; MainActivity and then SettingActivity
        // are each built from the intent the previous screen recorded.
        Activity home = Robolectric.buildActivity(MainActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
        click(home.findViewById(R.id.ivSetting));
        Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tabVip).getVisibility());
        // The VIP row shows and its date text contains the trial's end date as VipManager formats
        // it.
        assertTrue(((TextView) settings.findViewById(R.id.tvVipDate)).getText().toString().contains(VipManager.getFreeTrialEndDate()));
    }

    @Test
    public void decliningTheFreeRateTwiceLeadsToPurchaseWhichStaysUnpaid() throws Exception {
        // Two cancelled free-rate offers via the delete icon; the third tap, on the watermark
        // itself, offers a purchase instead.
        for (int declined = 0; declined < 2; declined++) {
            click(view(R.id.ivWatermarkDelete));
            Dialog freeRate = latestDialog();
            assertTrue(freeRate instanceof FreeRateDialog);
            click(freeRate.findViewById(R.id.tvCancel));
            assertFalse(freeRate.isShowing());
        }
        click(view(R.id.ivWatermark));
        Dialog purchase = latestDialog();
        assertTrue(purchase instanceof PurchaseDialog);
        // Confirming the purchase closes the dialog without granting access.
        click(purchase.findViewById(R.id.btnOk));
        assertFalse(purchase.isShowing());
        // The billing stand-in answers unpaid; restoring finds no purchase either.
        click(view(R.id.btnRestore));
        // Neither the purchase nor the restore changed anything: still no access, and the
        // watermark stays.
        assertFalse(VipManager.hasAccess());
        assertEquals(View.VISIBLE, view(R.id.ivWatermark).getVisibility());
    }

    @Test
    public void sharesCarryTheWatermarkAndHomeAsksBeforeLeavingUnsavedWork() throws Exception {
        click(view(R.id.btnShare));
        // Sharing prepares the image first, so the test polls until an activity start has been
        // recorded.
        waitFor("the share chooser", () -> shadowOf(result).peekNextStartedActivity() != null);
        // The recorded intent is a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's own file provider, whose authority is the
        // package name plus ".fileprovider".
        assertEquals(result.getPackageName() + ".fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/watermark-result.png"));
        // The file that was shared is the project's watermarked copy, which has to carry the mark.
        assertWatermarked(new File(project.getWatermarkImagePath()));

        click(view(R.id.btnIns));
        waitFor("the Instagram share", () -> shadowOf(result).peekNextStartedActivity() != null);
        // The second share targets one package directly, using share.png in the app's external
        // "share" directory, which must also be watermarked.
        assertEquals("com.instagram.android", shadowOf(result).getNextStartedActivity().getPackage());
        assertWatermarked(new File(result.getExternalFilesDir("share"), "share.png"));

        click(view(R.id.ivHome));
        Dialog ask = latestDialog();
        // With unsaved work, Home asks first; confirm reads Save and cancel reads leave.
        assertEquals(result.getString(R.string.Save), ((TextView) ask.findViewById(R.id.btnOk)).getText().toString());
        assertEquals(result.getString(R.string.leave), ((TextView) ask.findViewById(R.id.btnCancel)).getText().toString());
        click(ask.findViewById(R.id.btnCancel));
        // Choosing leave still goes to MainActivity, dropping the unsaved result.
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }
}
