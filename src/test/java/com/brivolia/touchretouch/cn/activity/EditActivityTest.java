/*
 * Runs the edit screen under Robolectric, opened with a project id and type 2, through removal,
 * quick repair, the restore brush, tool hand-offs, start over, the tutorial and leaving home.
 * Edits land in RetouchHelper.instance.undoStack, and the type of its top entry shows which step
 * finished. waitForStep is therefore the sync point between the asynchronous drawing work and the
 * next click. Strokes send real sleeps between moves. save decodes the project's image file once
 * the result screen is started, so assertObject checks what was written to disk. closeScreen takes
 * the controller through pause, stop and destroy after each test.
 */
package com.brivolia.touchretouch.cn.activity;

import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.click;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.decode;
import static com.brivolia.touchretouch.cn.activity.ToolScreenFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.util.FileUtils;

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
 * The edit screen on a 300x200 green picture with a magenta 30x16 object in the middle, opened as
 * the album opens it; it draws through the GL stand-in, so saved pictures hold the real result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    private static final int W = 300;
    private static final int H = 200;
    private static final int BACK = 0xFF55AA55;
    private static final int OBJECT = Color.MAGENTA;

    private ToolScreenFixture fixture;
    private ActivityController<EditActivity> controller;
    private EditActivity activity;

    @Before
    public void openScreen() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        picture.eraseColor(BACK);
        // Rows 92..107 and columns 135..164 form the object, centred on (150,100).
        for (int y = 92; y < 108; y++) {
            for (int x = 135; x < 165; x++) {
                picture.setPixel(x, y, OBJECT);
            }
        }
        fixture = new ToolScreenFixture(picture);
        // The extras are set by hand, and type 2 must reappear on the result screen's intent in
        // save.
        Intent intent = new Intent().putExtra("projectId", fixture.project.id).putExtra("type", 2);
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
        // The editor's initialized flag must be set before any click, because the tools read its
        // state.
        waitFor("the editor", () -> activity.initialized);
    }

    @After
    public void closeScreen() {
        // Each test ends with its activity taken through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    /**
     * One finger on the picture, from picture x x0 to x1 along y 100, at finger speed: the GL view
     * draws the latest touch point once per frame, so each move gets time for its frame.
     */
    private void stroke(float x0, float x1) {
        View s = activity.surfaceView;
        View touch = activity.findViewById(R.id.touchPointView);
        float y = s.getTop() + s.getHeight() / 2f;
        // The mapping is linear: on a surface 600 wide at left 0, picture x 125 becomes 250 and
        // 175 becomes 350.
        x0 = s.getLeft() + s.getWidth() * x0 / W;
        x1 = s.getLeft() + s.getWidth() * x1 / W;
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves cover equal tenths of the distance. If both ends are equal, no move is sent,
        // only down and up.
        for (int i = 1; i <= 10 && x1 != x0; i++) {
            pause();
            // Event times step by 100 ms, in line with the real sleep before each move.
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        pause();
        // The up event arrives 1100 ms after down, after the ten 100 ms moves.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y, 0));
        // Idling the main looper runs the work posted by the up event before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time for the render thread (SystemClock.sleep only moves Robolectric's clock). */
    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting a stroke short without notice.
            throw new AssertionError(e);
        }
    }

    /** A stroke through the object, from picture x 125 to 175. */
    private void strokeOverObject() {
        // The stroke from 125 to 175 covers the object's columns 135..164 with 10 pixels to spare
        // on each side, on row 100 inside its rows 92..107.
        stroke(125, 175);
    }

    private void waitForStep(int type) {
        // The wait needs the expected type on top of the history and the progress dialog closed,
        // so the step is both recorded and finished.
        waitFor("history type " + type, () -> !RetouchHelper.instance.undoStack.isEmpty()
                && RetouchHelper.instance.undoStack.peek().type == type && !activity.progressDialog.isShowing());
    }

    /** Save: the result screen opens with the project and the entry type, the picture is on disk. */
    private Bitmap save() {
        click(activity.findViewById(R.id.ivSave));
        // A one-slot array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] result = new Intent[1];
        waitFor("the result screen", () -> {
            // getNextStartedActivity takes intents off the queue, so other started screens are
            // passed over while polling goes on for the result screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ResultActivity.class.getName())) {
                result[0] = next;
            }
            return result[0] != null;
        });
        assertEquals(fixture.project.id, result[0].getLongExtra("projectId", 0));
        assertEquals(2, result[0].getIntExtra("type", 0));
        // The saved picture is read from the project's image path, not from an extra.
        return decode(fixture.project.getImagePath());
    }

    private static void assertObject(Bitmap saved, int colour) {
        // Point (150,100) is the object's centre and (137,94) sits near its top-left corner.
        // Points (20,20) and (150,160) are background and must stay BACK in every case.
        assertEquals(colour, saved.getPixel(150, 100));
        assertEquals(colour, saved.getPixel(137, 94));
        assertEquals(BACK, saved.getPixel(20, 20));
        assertEquals(BACK, saved.getPixel(150, 160));
    }

    @Test
    public void goRemovesTheMarkedObjectAlterRecomputesAndUndoBringsItBack() {
        click(activity.findViewById(R.id.btnRemoval));
        strokeOverObject();
        // The first Go records a type 4 step. A second Go records a type 2 step with level 1, and
        // the saved object is filled with background.
        click(activity.btnGo);
        waitForStep(4);
        click(activity.btnGo);
        waitForStep(2);
        assertEquals(1, RetouchHelper.instance.undoStack.peek().level);
        assertObject(save(), BACK);

        // Two undos step back through type 4 to type 5, and the saved picture shows the object
        // again.
        click(activity.findViewById(R.id.ivUndo));
        waitForStep(4);
        click(activity.findViewById(R.id.ivUndo));
        waitForStep(5);
        assertObject(save(), OBJECT);
    }

    @Test
    public void quickRepairFillsEachStrokeAndKeepsItOnLeaving() {
        click(activity.findViewById(R.id.quickRepairBtn));
        strokeOverObject();
        // Quick repair reports each stroke in CleanserHelper's undo list, not as a RetouchHelper
        // step, so the wait counts one entry there.
        waitFor("the repair", () -> CleanserHelper.instance.undoList.size() == 1 && !activity.progressDialog.isShowing());
        // Leaving quick repair records its work as a type 3 step in the main history.
        click(activity.findViewById(R.id.btnQuickLast));
        waitForStep(3);
        assertObject(save(), BACK);
    }

    @Test
    public void restoreBrushPaintsTheOriginalBack() {
        click(activity.findViewById(R.id.btnRemoval));
        strokeOverObject();
        click(activity.btnGo);
        waitForStep(4);
        // A restore stroke over the removed area is recorded as type 1, and the saved picture has
        // the object back.
        click(activity.findViewById(R.id.restoreBtn));
        strokeOverObject();
        waitForStep(1);
        assertObject(save(), OBJECT);
    }

    /** Taps a tool's button and returns the intent that opens the tool screen with the picture. */
    private Intent openTool(int button) {
        click(activity.findViewById(button));
        Intent[] started = new Intent[1];
        waitFor("the tool screen", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only a started intent that carries imagePath counts, so other screens started on the
            // way are skipped.
            if (next != null && next.hasExtra("imagePath")) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void eachToolGetsThePictureAndItsResultIsRecordedAsThatToolsStep() {
        Bitmap green = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // Every tool's result intent points at this one all-green file.
        String greenPath = FileUtils.getSubDir(".temp") + "green.png";
        FileUtils.saveBitmap(green, greenPath);
        // Each pair holds a button id and the history type that tool's result should be recorded
        // as.
        int[][] tools = {{R.id.stampBtn, 6}, {R.id.mosaicBtn, 8}, {R.id.blurBtn, 9}, {R.id.filtersBtn, 10}, {R.id.drawingBtn, 12}, {R.id.adjustBtn, 13}, {R.id.lineBtn, 14}};
        // The first tool receives the original picture, whose object centre is OBJECT. Each later
        // tool receives the green picture the previous result left.
        int handed = OBJECT;
        for (int[] tool : tools) {
            Intent started = openTool(tool[0]);
            assertEquals(handed, decode(started.getStringExtra("imagePath")).getPixel(150, 100));
            // The tool's result is delivered by hand with RESULT_OK, as the tool screen would
            // return it.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("imagePath", greenPath));
            waitForStep(tool[1]);
            handed = Color.GREEN;
        }
        assertEquals(Color.GREEN, save().getPixel(150, 100));
    }

    @Test
    public void zoomStaysWhenAToolHandsItsPictureBack() {
        // Scale 2 is set on the surface view directly, and the mosaic result must leave it in
        // place.
        activity.surfaceView.setScaleX(2f);
        activity.surfaceView.setScaleY(2f);
        Intent started = openTool(R.id.mosaicBtn);
        // The tool hands back the path it was given, so only the history step and the zoom can
        // change.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("imagePath", started.getStringExtra("imagePath")));
        waitForStep(8);
        assertEquals(2f, activity.surfaceView.getScaleX(), 0.01f);
    }

    @Test
    public void startOverDropsTheEditsAfterAsking() {
        click(activity.findViewById(R.id.btnRemoval));
        strokeOverObject();
        click(activity.btnGo);
        waitForStep(4);
        // Start over asks first. After OK the history empties, and the saved picture still has the
        // object.
        click(activity.findViewById(R.id.ivReDraw));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        waitFor("the start over", () -> RetouchHelper.instance.undoStack.isEmpty());
        assertObject(save(), OBJECT);
    }

    @Test
    public void tutorialOpensTheGuideAtTheToolsPage() {
        click(activity.findViewById(R.id.btnRemoval));
        click(activity.findViewById(R.id.btnLasso));
        // Clearing first makes getNextStartedActivity return the tutorial's intent rather than one
        // queued earlier.
        shadowOf(activity).clearNextStartedActivities();
        click(activity.findViewById(R.id.ivTutorial));
        // With removal and lasso chosen, the guide opens with type 1. After switching to the
        // restore brush it opens with type 2.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
        click(activity.findViewById(R.id.restoreBtn));
        click(activity.findViewById(R.id.ivTutorial));
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void homeAsksBeforeLeavingUnsavedWork() {
        click(activity.findViewById(R.id.btnRemoval));
        strokeOverObject();
        shadowOf(activity).clearNextStartedActivities();
        click(activity.findViewById(R.id.ivHome));
        // With an unsaved stroke, home starts nothing until the dialog's OK is pressed, and then
        // it starts the main screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
    }
}
