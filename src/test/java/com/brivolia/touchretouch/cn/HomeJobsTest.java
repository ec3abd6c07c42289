/*
 * Drives the home screen's non-GL paths end to end under Robolectric. Each test reaches
 * MainActivity through the launcher activity, then clicks through the album, the camera, the
 * saved-project list or the guide. It checks the started intents, the project DataManager holds
 * and the views shown. Static singletons are cleared before and after every test, and a
 * StaticFileServer is started and stopped around each one, so tests never share state. Pictures
 * are real files on emulated external storage, and the album reads them through an in-memory media
 * store provider. waitFor runs the main looper while background loading finishes.
 */
package com.brivolia.touchretouch.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivolia.touchretouch.cn.activity.AlbumActivity;
import com.brivolia.touchretouch.cn.activity.EditActivity;
import com.brivolia.touchretouch.cn.activity.GuideActivity;
import com.brivolia.touchretouch.cn.activity.MainActivity;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MutedVideoView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.bumptech.glide.Glide;
import com.prilaren.url.StaticFileServer;

import glstub.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs reached from the home screen without GL: album, camera, saved projects, guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    /**
     * Kept so that stopServer stops the same instance this test started.
     */
    private StaticFileServer fileServer;

    @Before
    public void mountStorageAndServeFiles() throws Exception {
        // Also cleared before each test, so the first test of a run starts without static state
        // left by anything that ran earlier in the same JVM.
        newProcess();
        // Mounted so that code checking Environment.getExternalStorageState sees usable storage;
        // the tests write their pictures under getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fileServer = StaticFileServer.start(new File("stubs/files"));
    }

    @After
    public void stopServer() throws Exception {
        fileServer.stop();
        // images is set only once a test has registered the provider, hence the null check.
        if (MediaStoreProvider.images != null) {
            MediaStoreProvider.images.close();
        }
        // Cleared again so this test's state cannot reach the next test class.
        newProcess();
    }

    /**
     * Robolectric gives each test a new Application but keeps static state (the app's prefs cache,
     * project lists, paths and VIP flags; the event bus, FileProvider roots, Glide): clear it, as a
     * new process starts without it.
     */
    static void newProcess() throws ReflectiveOperationException {
        // Relies on each class keeping its singleton in a private static field named instance. A
        // renamed field makes getDeclaredField throw NoSuchFieldException, and every test then
        // fails in setup.
        for (Class<?> singleton : new Class<?>[]{SpUtil.class, DataManager.class, PathManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Field.set is given false, so each of these VipManager fields must be a boolean or
        // Boolean, or set throws IllegalArgumentException.
        for (String flag : new String[]{"isPaid", "isVip", "freeTrialActive"}) {
            Field field = VipManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        // EventBus.getDefault builds a new bus when defaultInstance is null, so subscribers
        // registered by earlier activities are gone.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider caches the path strategy for each authority in sCache. Clearing it makes
        // the roots be read again against the new Application's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Releases the Glide singleton so the next load builds one for the new Application.
        Glide.tearDown();
    }

    /** The home screen as a later launch reaches it (terms already agreed, storage allowed). */
    static MainActivity home() {
        // Written before the launch so the launcher activity reads the saved state of a later
        // launch.
        SpUtil.getInstance().getDefault().putBoolean("isFirstUseApp", false);
        // Granted up front so that no permission request stands between launch and the home
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity splash = StartPathTest.launch();
        // Runs 32 ms of main-looper time so that tasks the launcher activity posted with a delay
        // get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
        // Robolectric records started activities instead of creating them, so the recorded intent
        // is built here into a real MainActivity.
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A real picture file of one colour, as a camera or a download would leave it. */
    static File picture(File file, int color, int width, int height) throws Exception {
        // Creates the folders that the test's paths need, such as DCIM/Camera.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // The format follows the name: a .png name gives PNG, and any other name gives JPEG at
            // quality 95.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 rounds. Each round runs 50 ms of main-looper time and sleeps 20 ms of
        // real time so that background threads can post their results, which gives about 4 s of
        // real time before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    static void click(View view) {
        // performClick returns true only when a click listener is attached, so a view that ignores
        // clicks fails here.
        assertTrue(view.performClick());
        // Moves both the looper and the clock forward by 1 ms after each click, so clicks made in
        // a row carry different times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        SystemClock.sleep(1);
    }

    /** The device's media store: a table of image rows answered to the album's query. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Replaced each time the provider is created; add and query both use it.
         */
        static SQLiteDatabase images;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so rows last only as long
            // as this object.
            images = SQLiteDatabase.create(null);
            // The columns are named as the MediaStore.Images.Media constants used in add, so the
            // album's projection and sort order resolve against them.
            images.execSQL("CREATE TABLE images (_data TEXT, _display_name TEXT, _size INTEGER, date_added INTEGER, mime_type TEXT)");
            return true;
        }

        static void add(File file, long dateAdded) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            row.put(MediaStore.Images.Media.SIZE, file.length());
            row.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
            // Every row is typed image/jpeg, to match the .jpg files the tests write.
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            images.insert("images", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored: every query goes to the one images table, passing the caller's
            // projection, selection, arguments and order through with no grouping.
            return images.query("images", projection, selection, args, null, null, order);
        }

        /**
         * Only query is backed by data; type, insert, delete and update answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        // Rows are bound during layout on the main looper, so a holder can be absent until waitFor
        // has run the looper.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The project the editor was opened with, checked against the picture it was made from. */
    private static Project openedProject(Activity from, int type, File picture) {
        Intent edit = shadowOf(from).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The tests below expect type 2 for an album pick, 1 for a camera shot and 3 for a saved
        // project that is reopened.
        assertEquals(type, edit.getIntExtra("type", 0));
        Project project = DataManager.getInstance().findProject(edit.getLongExtra("projectId", 0));
        assertNotNull(project);
        // The project keeps its own copy of the picture. It must match the source in width and in
        // colour at pixel (5, 5), and its source image path must name an existing file.
        Bitmap copy = BitmapFactory.decodeFile(project.getImagePath());
        Bitmap original = BitmapFactory.decodeFile(picture.getAbsolutePath());
        assertEquals(original.getWidth(), copy.getWidth());
        assertEquals(original.getPixel(5, 5), copy.getPixel(5, 5));
        assertTrue(new File(project.getSourceImagePath()).isFile());
        return project;
    }

    @Test
    public void albumListsImagesByFolderAndPickOpensEditor() throws Exception {
        // Registered under MediaStore.AUTHORITY so that the album's content queries reach the
        // in-memory table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        File red = picture(new File(root, "DCIM/Camera/red.jpg"), Color.RED, 64, 48);
        File blue = picture(new File(root, "Pictures/Screenshots/blue.jpg"), Color.BLUE, 40, 40);
        File green = picture(new File(root, "DCIM/Camera/green.jpg"), Color.GREEN, 48, 64);
        // The date_added values 100, 300 and 200 make blue the newest, then green, then red.
        MediaStoreProvider.add(red, 100);
        MediaStoreProvider.add(blue, 300);
        MediaStoreProvider.add(green, 200);

        MainActivity home = home();
        click(home.findViewById(R.id.btnAlbum));
        Intent albumIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();

        RecyclerView grid = album.findViewById(R.id.rvFileItem);
        RecyclerView kinds = album.findViewById(R.id.rvFileKind);
        // Loading is asynchronous; the grid is ready once all three rows have arrived.
        waitFor("the images", () -> grid.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, album.findViewById(R.id.tvEmpty).getVisibility());

        // The folder panel: "All" first (newest first), then the camera roll, then the rest.
        View panel = album.findViewById(R.id.fileKindView);
        click(album.findViewById(R.id.titleView));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Three folder rows are expected: All, the camera roll with red and green (count 2, the
        // two files under DCIM/Camera), and Screenshots with blue.
        assertEquals(3, kinds.getAdapter().getItemCount());
        assertEquals(album.getString(R.string.All), ((TextView) row(kinds, 0).itemView.findViewById(R.id.tvName)).getText());
        assertEquals(album.getString(R.string.camera_roll), ((TextView) row(kinds, 1).itemView.findViewById(R.id.tvName)).getText());
        assertEquals("2", ((TextView) row(kinds, 1).itemView.findViewById(R.id.tvCount)).getText());
        assertEquals("Screenshots", ((TextView) row(kinds, 2).itemView.findViewById(R.id.tvName)).getText());
        // Choosing the camera roll closes the panel and narrows the grid to its two images.
        click(row(kinds, 1).itemView);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());

        // The camera roll lists green (added later) before red; picking green opens the editor.
        click(row(grid, 0).itemView);
        // Green's date_added of 200 puts it above red's 100, so row 0 must be green, and the
        // editor's project must carry green's pixels.
        openedProject(album, 2, green);
    }

    @Test
    public void albumWithoutImagesShowsEmptyState() throws Exception {
        // Registered with no rows, so the album's query returns an empty cursor.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity home = home();
        click(home.findViewById(R.id.btnAlbum));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor("the empty state", () -> album.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) album.findViewById(R.id.rvFileItem)).getAdapter().getItemCount());
    }

    @Test
    public void cameraPhotoOpensEditor() throws Exception {
        MainActivity home = home();
        click(home.findViewById(R.id.btnCamera));
        // Grants the permissions the camera click asked for; only after that is the
        // started-for-result intent read.
        StartPathTest.allowRequestedPermissions(home);
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is targeted at a content URI of the app's FileProvider, whose authority is the
        // package name plus ".fileprovider".
        assertEquals(home.getPackageName() + ".fileprovider", output.getAuthority());

        // The camera app writes its photo through the granted URI, then answers RESULT_OK.
        File photo = picture(new File(home.getCacheDir(), "shot.jpg"), Color.MAGENTA, 80, 60);
        // Writes through the content resolver, as the camera app would, so the bytes land in the
        // file behind the URI the app chose.
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // Delivers RESULT_OK with no data intent, so the photo can only come from the URI the app
        // passed out.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        openedProject(home, 1, photo);
    }

    @Test
    public void savedProjectsOpenAndDelete() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Two projects saved by an editor, newest first on the home screen.
        Project first = DataManager.getInstance().createProject(picture(new File(root, "DCIM/a.jpg"), Color.RED, 30, 30).getPath());
        // Each create is followed by limitSavedProjects, the same two calls for both projects, so
        // the saved list holds first and then second.
        DataManager.getInstance().limitSavedProjects(first);
        Project second = DataManager.getInstance().createProject(picture(new File(root, "DCIM/b.jpg"), Color.BLUE, 30, 30).getPath());
        DataManager.getInstance().limitSavedProjects(second);

        MainActivity home = home();
        RecyclerView list = home.findViewById(R.id.rvProject);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlProject).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());

        // Newest first, so row 1 is the older project, first; opening it must pass first's id and
        // type 3.
        click(row(list, 1).itemView);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first.id, edit.getLongExtra("projectId", 0));
        assertEquals(3, edit.getIntExtra("type", 0));

        // Row 0 is second. Its delete button must show a TipsDialog, and only btnOk performs the
        // deletion.
        click(row(list, 0).itemView.findViewById(R.id.ivDelete));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog && tips.isShowing());
        assertEquals(home.getString(R.string.Are_you_sure_to_delete), ((TextView) tips.findViewById(R.id.tvTips)).getText());
        click(tips.findViewById(R.id.btnOk));
        assertFalse(tips.isShowing());
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting removes the project from DataManager and removes its root folder from disk.
        assertNull(DataManager.getInstance().findProject(second.id));
        assertFalse(new File(second.getRootPath()).exists());
    }

    @Test
    public void guidePlaysTutorialPagesFromTypeWithArrowsAndDots() throws Exception {
        MainActivity home = home();
        click(home.findViewById(R.id.ivTutorial));
        // An editor opens the guide at its tool's page through "type".
        Intent intent = shadowOf(home).getNextStartedActivity().putExtra("type", 3);
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        GuideActivity guide = controller.get();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        TextView title = guide.findViewById(R.id.tvName);
        LinearLayout dots = guide.findViewById(R.id.tabPointsView);

        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Clone stamp", title.getText());
        assertTrue(dots.getChildAt(3).isSelected());
        // Each page plays its video, copied out of the assets, on a muted view; the shown one runs.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowVideoView video = Shadow.extract((MutedVideoView) pager.getChildAt(i));
            assertTrue(new File(video.getVideoPath()).isFile());
            // Only the shown page, the one whose video ends in stamp.mp4, must be started; the
            // other pages may be in any state here.
            assertTrue(!video.getVideoPath().endsWith("stamp.mp4") || video.getCurrentVideoState() == ShadowVideoView.START);
        }
        // Leaving the app pauses every video; coming back starts them again.
        controller.pause();
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(ShadowVideoView.PAUSE, ((ShadowVideoView) Shadow.extract(pager.getChildAt(i))).getCurrentVideoState());
        }
        controller.resume();
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(pager.getChildAt(i))).getCurrentVideoState());
        }

        // The right arrow moves to the last page (index 4) and hides itself there; four left
        // clicks then return to page 0, where the left arrow hides.
        click(guide.findViewById(R.id.btnRight));
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Mask", title.getText());
        assertEquals(View.GONE, guide.findViewById(R.id.btnRight).getVisibility());
        for (int i = 0; i < 4; i++) {
            click(guide.findViewById(R.id.btnLeft));
        }
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, guide.findViewById(R.id.btnLeft).getVisibility());
        assertTrue(dots.getChildAt(0).isSelected() && !dots.getChildAt(4).isSelected());
        // Opening the guide records that it has been seen, so the flag reads false instead of the
        // default true.
        assertFalse(SpUtil.getInstance().getDefault().getBoolean("isFirstEnterGuide", true));
    }
}
