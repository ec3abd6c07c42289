package com.brivolia.touchretouch.cn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the edit screen hands a tool screen (EditActivity.goToOperate): a loaded project, the
 * shared source/work bitmaps, and the current picture in .temp; plus touches and waits.
 */
final class ToolScreenFixture {
    final Project project;
    final String imagePath;

    ToolScreenFixture(Bitmap picture) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String source = FileUtils.getSubDir(".temp") + "picture.png";
        FileUtils.saveBitmap(picture, source);
        project = DataManager.getInstance().createProject(source);
        ProjectState.loadProject(project);
        RetouchHelper.instance.sourceBitmap = picture;
        RetouchHelper.instance.workBitmap = picture;
        imagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-goToOperate" + ProjectState.projectEndName;
        FileUtils.saveBitmap(picture, imagePath);
    }

    Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("type", 0).putExtra("imagePath", imagePath).putExtra("projectId", project.id);
    }

    /** Runs the main looper (and lets the background loaders work) until done, at most 15 s. */
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Clicks a bound view; the looper runs after, so the next click is not debounced away. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger from (x0, y0) to (x1, y1) in view coordinates, in 10 moves. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        drag(view, x0, y0, x1, y1, 0);
    }

    /**
     * The same, with a real pause after each event, so that a screen drawing on its own GL thread
     * draws a frame per event as on a device (it drops frames it has fallen behind on).
     */
    static void drag(View view, float x0, float y0, float x1, float y1, long pauseMs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
            try {
                Thread.sleep(pauseMs);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertTrue("no picture at " + path, bitmap != null);
        return bitmap;
    }
}
