package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.TouchRegion;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.GradeView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.ad.AdManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.analytics.EventLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {
    public static int REQUEST_ROTATE = 1008;

    static float minScale = 0.1F;
    static float maxScale = 8.0F;

    private static final PorterDuffXfermode eraseXfermode;

    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    @BindView(R.id.cleanserTouchView)
    CleanserTouchView cleanserTouchView;
    @BindView(R.id.container)
    RelativeLayout container;
    ProgressLoadingDialog progressDialog;

    Bitmap brushBitmap;
    Bitmap displayBitmap;
    Bitmap cleanBitmap;

    private boolean glReady;
    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    AlphaReverseFilter brushRenderer;
    Bitmap sourceBitmap;
    Bitmap originalBitmap;
    Bitmap maskBitmap;
    Bitmap copyBitmap;
    Bitmap maskedBitmap;
    private Bitmap jfaBitmap;
    Bitmap cacheBitmap;

    public String eraseMaskPath;
    public String alterPath;
    public String alterName;

    private int editMode;
    private int bottomTabIndex;
    boolean isPanning;
    private int toolType;
    private int selectedIndex = -1;

    private float currentScale = 1.0F;
    private float currentXOffset = 0.0F;
    private float currentYOffset = 0.0F;

    int savedMode;
    CountDownLatch taskLatch2;
    /**
     * This is volatile because it is written inside runnables posted to surfaceView, which may run
     * on another thread.
     */
    private volatile boolean renderIdle = true;
    private HistoryRecord currentTask;
    private int algorithmType;

    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.ivTutorial)
    View ivTutorial;
    List<ImageView> toolIcons = new ArrayList<>();
    List<ImageView> subToolViews = new ArrayList<>();
    List<ImageView> bottomTabViews = new ArrayList<>();
    List<TextView> toolLabels = new ArrayList<>();
    List<TextView> subToolLabels = new ArrayList<>();
    List<TextView> bottomTabLabels = new ArrayList<>();
    @BindView(R.id.cleanserLayout)
    RelativeLayout cleanserLayout;
    int editType = 0;
    private boolean firstGuideShown = true;
    private boolean atFullScale;

    @BindView(R.id.gradeView)
    GradeView gradeView;

    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;

    private boolean magnifierOnLeft = true;

    @BindView(R.id.llSeek)
    LinearLayout llSeek;

    SurfaceTexture surfaceTexture;
    int brushSize = 32;
    int brushRadius = 15;

    @BindView(R.id.llGradeSeek)
    LinearLayout llGradeSeek;

    private float guideTopMargin;

    @BindView(R.id.meshView)
    TargetMeshView meshView;
    Project project;
    FrameUtils.FloatRect canvasRect;
    FrameUtils.FloatRect frameRect;
    MaskCompositeFilter glFilter;
    private Paint maskPaint;
    private int glFrameWidth;
    int loadCounter;
    FrameBuffer currentActivityTag;
    FrameBuffer currentMaskTag;

    @BindView(R.id.ivCleanserImage)
    TargetMeshView ivCleanserImage;
    FrameUtils.FloatRect currentRect;

    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;

    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;

    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;

    private RelativeLayout rootLayout;
    float offsetDistance;
    boolean finished = false;

    private void runAlterTask() {
        // The dialog is shown only when one of the three cached variants is missing, since only
        // then may a background computation be needed. Otherwise the variant is decoded from its
        // saved path.
        if (maskBitmap == null || jfaBitmap == null || cacheBitmap == null) {
            progressDialog.show();
        }
        EventLogger.logEvent("主编辑页面_loading");
        surfaceView.postRunnable(() -> {
            // renderIdle is false for as long as this posted runnable rebuilds textures. It is set
            // back to true only on the paths that reach the end of the runnable.
            renderIdle = false;
            Log.d("EditActivity", "onDoneMask之后alter: 执行");
            HistoryRecord task = new HistoryRecord(
                    2,
                    algorithmType,
                    jfaBitmap,
                    eraseMaskPath,
                    cacheBitmap,
                    alterPath,
                    maskBitmap,
                    alterName,
                    true);
            // Setting currentTask to this record lets the task == currentTask checks below tell
            // whether a newer alter replaced it while this one was computing.
            currentTask = task;

            RetouchHelper helper = RetouchHelper.instance;
            // advance to the next of the three alter variants
            switch (Math.abs(++task.level % 3)) {
                case 0: {
                    if (task.baseBitmap == null) {
                        task.baseBitmap = Bitmap.createBitmap(
                                brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        if (task.baseBitmap != null) {
                            // await() returns only after taskLatch2 is counted down, so the posted
                            // runnable blocks until the background runnable counts it down. A
                            // fresh latch is made for each wait because a CountDownLatch cannot be
                            // reset.
                            taskLatch2 = new CountDownLatch(1);
                            TaskRunner.runInBackground(new EditTaskRunnable1(this, task));
                            try {
                                taskLatch2.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            TaskRunner.runOnMainThread(() -> {
                                progressDialog.dismiss();
                                ToastUtils.showCenteredToastText("alter出错");
                            });
                            return;
                        }
                    } else {
                        if (task.outputPath != null) {
                            task.baseBitmap = BitmapUtils2.decodeFileToSize(
                                    task.outputPath, brushBitmap.getWidth(), brushBitmap.getHeight(), false);
                        }
                        if (task.baseBitmap == null || task.baseBitmap.isRecycled()) {
                            TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                            return;
                        }
                    }
                    // Only the newest task uploads a texture. task.width receives the texture id
                    // returned by loadTexture and is later copied into helper.baseTexture.
                    if (task == currentTask) {
                        task.width = TextureUtils.loadTexture(task.baseBitmap,
                                -1, false);
                    }
                }
                break;
                case 1: {
                    if (task.overlayBitmap == null || task.overlayBitmap.isRecycled()) {
                        task.overlayBitmap = Bitmap.createBitmap(
                                brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        if (task.overlayBitmap != null) {
                            taskLatch2 = new CountDownLatch(1);
                            TaskRunner.runInBackground(new EditTaskRunnable2(this, task));
                            try {
                                taskLatch2.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            TaskRunner.runOnMainThread(() -> {
                                progressDialog.dismiss();
                                ToastUtils.showCenteredToastText("alter出错");
                            });
                            return;
                        }
                    } else {
                        if (task.targetPath != null) {
                            task.overlayBitmap = BitmapUtils2.decodeFileToSize(
                                    task.targetPath, brushBitmap.getWidth(), brushBitmap.getHeight(), false);
                        }
                        if (task.overlayBitmap == null || task.overlayBitmap.isRecycled()) {
                            TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                            return;
                        }
                    }
                    if (task == currentTask) {
                        task.width = TextureUtils.loadTexture(task.overlayBitmap, -1,
                                false);
                    }
                    break;
                }
                case 2: {
                    if (task.resultBitmap == null) {
                        task.resultBitmap = Bitmap.createBitmap(
                                brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        if (task.resultBitmap != null) {
                            taskLatch2 = new CountDownLatch(1);
                            TaskRunner.runInBackground(new EditTaskRunnable3(this, task));
                            try {
                                taskLatch2.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                            return;
                        }
                    } else {
                        if (task.filterName != null) {
                            task.resultBitmap = BitmapUtils2.decodeFileToSize(
                                    task.filterName, brushBitmap.getWidth(), brushBitmap.getHeight(), false);
                        }
                        if (task.resultBitmap == null || task.resultBitmap.isRecycled()) {
                            TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                            return;
                        }
                    }
                    if (task == currentTask) {
                        task.width = TextureUtils.loadTexture(task.resultBitmap,
                                -1, false);
                    }
                }
                break;
            }

            // 如果应用的是当前任务
            if (task == currentTask) {
                // algorithmType takes the advanced level, so the next alter starts from this
                // variant. ProjectState.lastStepIndex mirrors the same value.
                ProjectState.lastStepIndex = algorithmType = task.level;
                // Math.abs matters because Java's % keeps the sign of the dividend. A level of -1
                // gives -1 % 3 = -1, so it maps to variant 1, and a level of 5 maps to variant 2.
                // The switch above uses the same mapping, so the variant built there is the one
                // adopted here.
                int levelIndex = Math.abs(task.level % 3);
                switch (levelIndex) {
                    case 0: {
                        // The old bitmap is recycled only when it is a different object. Recycling
                        // the one just adopted would leave jfaBitmap pointing at a recycled
                        // bitmap.
                        if (jfaBitmap != task.baseBitmap) {
                            recycleIfNeeded(jfaBitmap);
                            jfaBitmap = task.baseBitmap;
                            eraseMaskPath = task.outputPath;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                    case 1: {
                        if (cacheBitmap != task.overlayBitmap) {
                            recycleIfNeeded(cacheBitmap);
                            cacheBitmap = task.overlayBitmap;
                            alterPath = task.targetPath;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                    case 2: {
                        if (task.resultBitmap != maskBitmap) {
                            recycleIfNeeded(maskBitmap);
                            maskBitmap = task.resultBitmap;
                            alterName = task.filterName;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                }

                helper.recordAlter(copyBitmap, maskedBitmap, algorithmType,
                        eraseMaskPath, alterPath, alterName);

                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
                TaskRunner.runOnMainThread(() -> {
                    surfaceView.setStopSwapBuffer(false);
                    progressDialog.dismiss();
                });

            } else {
                // A superseded task's bitmaps were never adopted into the activity fields, so
                // recycling all three here frees them without touching what is on screen.
                recycleIfNeeded(task.baseBitmap);
                recycleIfNeeded(task.resultBitmap);
                recycleIfNeeded(task.overlayBitmap);
                surfaceView.setStopSwapBuffer(false);
                renderIdle = true;
            }
        });
    }

    private void applyQuickFix() {
        if (glFrameWidth > 0) {
            EventLogger.logEvent("主编辑页面_快速修复_祛斑点_确定");
        }
        if (ProjectState.counter > 0) {
            EventLogger.logEvent("主编辑页面_快速修复_修复_确定");
        }
        TouchRegion lastRegion = CleanserHelper.instance.peekLastOperation();
        // The bitmap is held in a one-element array because it is assigned in more than one
        // branch, so a plain local would not be effectively final and the lambda could not capture
        // it. Any region type other than 1 or 2 leaves it null.
        Bitmap[] bitmaps = new Bitmap[1];
        if (lastRegion == null) {
            return;
        }
        if (lastRegion.type == 1) {
            bitmaps[0] = BitmapUtils2.decodeFileToSize(lastRegion.name,
                    project.tempWidth, project.tempHeight, false);
        } else if (lastRegion.type == 2) {
            bitmaps[0] = meshView.bitmap;
        }

        surfaceView.postRunnable(() -> {
            renderIdle = false;
            RetouchHelper helper = RetouchHelper.instance;
            // The previous base and overlay texture ids are saved before being replaced, so
            // recordQuickRepair receives both the old and the new ids.
            savedMode = helper.baseTexture;
            helper.pendingTexture = helper.overlayTexture;
            helper.baseTexture = TextureUtils.loadTexture(bitmaps[0], -1, true);
            helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap,
                    -1, false);
            FrameBuffer tag = new FrameBuffer();
            helper.recordQuickRepair(
                    savedMode, helper.baseTexture, currentActivityTag,
                    tag, helper.pendingTexture, helper.overlayTexture, loadCounter,
                    algorithmType);
            // The new FrameBuffer becomes currentActivityTag only after the previous tag has been
            // passed to recordQuickRepair.
            currentActivityTag = tag;

            surfaceView.sendTexture(surfaceTexture);
            CleanserHelper.instance.release();
            renderIdle = true;
        });
    }

    private void toggleMagnifier() {
        magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(17));
        } else {
            // The right-hand position is the container width minus 117dp. For a 1080-px container
            // at 3 px per dp, x = 1080 - 351 = 729.
            magnifierView.setX(container.getWidth() -
                    DisplayUtils.dpToPx(17 + 5 + 77 + 18));
        }
    }

    private void setupBitmaps(final Bitmap bitmap) {
        recycleIfNeeded(brushBitmap);
        recycleIfNeeded(displayBitmap);
        recycleIfNeeded(cleanBitmap);

        float sourceRatio = (bitmap.getWidth() * 1.0f) / bitmap.getHeight();
        frameRect = FrameUtils.fitCenterFrameByRatio(
                container.getWidth(), container.getHeight(), sourceRatio);
        canvasRect = frameRect;
        currentRect = frameRect;

        // sourceBitmap and originalBitmap are recycled only when they are not the helper's shared
        // sourceBitmap, which other code still reads.
        if (sourceBitmap != RetouchHelper.instance.sourceBitmap) {
            recycleIfNeeded(sourceBitmap);
        }
        if (originalBitmap != RetouchHelper.instance.sourceBitmap) {
            recycleIfNeeded(originalBitmap);
        }

        // sizeFactor interpolates linearly from brushRadius (15) to brushSize (32) across the
        // grade steps, then divides by 800. With 5 steps at index 2 it is (15 + 17 / 4 * 2) / 800
        // = 0.029375, giving a radius of 29 on a 1000-px-wide frame. gradeView.getSize() must be
        // at least 2, or the division is by zero.
        float sizeFactor = (brushRadius + (brushSize - brushRadius) * 1.0f / (gradeView.getSize() - 1) * gradeView.getIndex()) / 800f;
        cleanserTouchView.setRadius((int) frameRect.width * sizeFactor);
        sourceBitmap = bitmap;
        originalBitmap = bitmap;

        brushBitmap = bitmap.copy(bitmap.getConfig(), true);

        displayBitmap = Bitmap.createBitmap(
                (int) frameRect.width, (int) frameRect.height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(displayBitmap);
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setFilterBitmap(true);
        }

        // maskPaint is reused, so any transfer mode left on it is cleared before this plain scaled
        // draw of the original.
        maskPaint.setXfermode(null);
        c.drawBitmap(originalBitmap,
                new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                new RectF(0, 0, frameRect.width, frameRect.height), maskPaint);

        selectedIndex = -1;

        RetouchHelper helper = RetouchHelper.instance;
        helper.resetMaskBitmap(sourceBitmap);

        // cleanBitmap must be copied after resetMaskBitmap(sourceBitmap), because it snapshots
        // helper.overlayBitmap as that call leaves it.
        cleanBitmap = helper.overlayBitmap.copy(helper.overlayBitmap.getConfig(), true);

        // One params object is shared by four views, which keeps them the same frame size and
        // centered on each other.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                frameRect.wInt(), frameRect.hInt());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        backImageView.setLayoutParams(params);
        colorMaskView.setLayoutParams(params);
        touchMaskView.setLayoutParams(params);

        meshView.setBitmap(bitmap);
        ivCleanserImage.setBitmap(bitmap);
        backImageView.setImageBitmap(originalBitmap);

        // The big offset circle is 5.375% of the frame width, for example 53 px on a 1000-px
        // frame.
        offsetBigView.setRadius((int)(frameRect.width * 0.05375));
    }

    private void updateOffsetViews(float x, float y, boolean animation) {
        float dis = 0f;
        if (animation) {
            dis = offsetDistance;
        }

        // update small
        int view_Size = DisplayUtils.dpToPx(3f);
        RelativeLayout.LayoutParams smallLayoutParams = new RelativeLayout.LayoutParams(view_Size * 2, view_Size * 2);
        smallLayoutParams.leftMargin = (int) (x - view_Size);
        smallLayoutParams.topMargin = (int) (y - view_Size);
        // Both colors carry 0xAA alpha. toolType 3 selects the first color.
        if (toolType == 3) {
            offsetSmallView.color = 0xAADB490F;
        } else {
            offsetSmallView.color = 0xAADDFF00;
        }
        offsetSmallView.setLayoutParams(smallLayoutParams);

        // update big
        view_Size = offsetBigView.diameter;
        RelativeLayout.LayoutParams bigLayoutParams = new RelativeLayout.LayoutParams(view_Size, view_Size);
        bigLayoutParams.leftMargin = (int) (x - view_Size / 2);
        // The big circle is centered on x and raised by offsetDistance only while animating. The
        // small one stays centered at (x, y) as a 6dp square.
        bigLayoutParams.topMargin = (int) (y - view_Size / 2 - dis);
        if (toolType == 3) {
            offsetBigView.color = 0xAADB490F;
        } else {
            offsetBigView.color = 0xAADDFF00;
        }
        offsetBigView.setLayoutParams(bigLayoutParams);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        frameRect = (FrameUtils.FloatRect) savedInstanceState.getSerializable("frameRect");
        if (project == null) {
            // getLong returns 0 when "projectId" was never saved.
            long projectId = savedInstanceState.getLong("projectId");
            project = DataManager.getInstance().findProject(projectId);
        }
    }

    private void initGlParams(boolean firstCreated) {
        Log.e("EditActivity", "setGLParamsOnGLThread: " + firstCreated);
        // The SurfaceTexture wraps whatever texture id is in helper.baseTexture at this moment.
        surfaceTexture = new SurfaceTexture(RetouchHelper.instance.baseTexture);
        effectRenderer.resetCurrPoint();
        effectRenderer.setAlpha(1.0f);
        effectRenderer.setHardness(0.7f);
        float ratio = ((float) surfaceView.getWidth()) / surfaceView.getHeight();
        effectRenderer.setRatio(ratio);
        effectRenderer.setSmart(0);

        if (firstCreated) {
            // The radius is (defaultSize / 800 + 0.01) scaled by frame width over surface width.
            // With defaultSize 40 and a frame as wide as the surface, it is 0.06.
            float radius = ((ProjectState.defaultSize / 800f + 0.01f) * frameRect.width / surfaceView.getWidth());
            effectRenderer.setRadius(radius);
            effectRenderer.setMode(0);
        } else {
            float radius = ((ProjectState.defaultSize / 800f + 0.01f) * frameRect.width / surfaceView.getWidth());
            effectRenderer.setRadius(radius);
            effectRenderer.setScale(surfaceView.getScaleX());
            effectRenderer.setMode(0);
        }
    }

    private void selectTopTool(ImageView iv) {
        for (int i = 0; i < toolIcons.size(); i++) {
            toolIcons.get(i).setSelected(false);
            toolLabels.get(i).setSelected(false);
        }
        // iv must be in toolIcons. An index of -1 would make toolLabels.get throw. Tools 0 and 1
        // are passed to setToolType and are not highlighted here.
        int index = toolIcons.indexOf(iv);
        if (index == 0 || index == 1) {
            setToolType(index);
        } else {
            setToolType(-1);
            iv.setSelected(true);
            toolLabels.get(index).setSelected(true);
        }
    }

    private void openGuide(int type) {
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void selectBottomTab(ImageView iv) {
        isPanning = false;

        for (int i = 0; i < bottomTabViews.size(); i++) {
            bottomTabViews.get(i).setSelected(false);
            bottomTabLabels.get(i).setSelected(false);
        }
        iv.setSelected(true);
        // Icons and labels are parallel lists, so the same index selects both. iv must belong to
        // bottomTabViews.
        bottomTabIndex = bottomTabViews.indexOf(iv);

        if (bottomTabIndex == 1) {
            llGradeSeek.setVisibility(View.VISIBLE);
            llSeek.setVisibility(View.GONE);
        } else {
            cleanserLayout.setVisibility(View.INVISIBLE);
            tabContent.setVisibility(View.VISIBLE);
            llGradeSeek.setVisibility(View.GONE);
            llSeek.setVisibility(View.VISIBLE);
        }
        bottomTabLabels.get(bottomTabIndex).setSelected(true);
    }

    private void goToResult() {
        // saved is set before the result screen is launched.
        project.saved = true;
        Intent intent = new Intent(EditActivity.this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", editType);
        startActivity(intent);
        finished = true;
    }

    private void selectSubTool(ImageView iv) {
        isPanning = false;

        for (int i = 0; i < subToolViews.size(); i++) {
            subToolViews.get(i).setSelected(false);
            subToolLabels.get(i).setSelected(false);
        }
        iv.setSelected(true);
        // iv must belong to subToolViews, or subToolLabels.get(-1) throws.
        int index = subToolViews.indexOf(iv);
        if (index == 1) {
            llSeek.setVisibility(View.INVISIBLE);
        } else {
            llSeek.setVisibility(View.VISIBLE);
        }
        subToolLabels.get(index).setSelected(true);
    }

    private void showAdThenResult() {
        if (!VipManager.hasAccess()) {
            long time = System.currentTimeMillis();
            long lastTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0);
            // The counter resets 24 hours (86,400,000 ms) after the last reset, not at a calendar
            // day boundary. lastPopAdTime changes only when a reset happens.
            if (time - lastTime > 1000 * 60 * 60 * 24) {
                SpUtil.getInstance().getDefault().putLong("lastPopAdTime", time);
                SpUtil.getInstance().getDefault().putInt("saveTime", 0);
            }
            int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0);
            ++saveTime;
            SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);
            // the ad is offered on the 1st, 4th and 7th save of the day
            if (saveTime == 1 || saveTime == 4 || saveTime == 7) {
                AdManager iapHelper = AdManager.getInstance();
                // If no ad is shown, showPopAd returns false and the result screen opens at once.
                // Otherwise it opens from onFinish.
                if (!iapHelper.showPopAd(mainContainer, null, new AdCallback() {
                    @Override
                    public void onFinish() {
                        goToResult();
                    }
                })) {
                    goToResult();
                }
            } else {
                goToResult();
            }
        } else {
            goToResult();
        }
    }

    public void updateScaleLayout() {
        // Direction matters here. In mode 1 on tab 1, the activity's scale and offsets are pushed
        // into cleanserTouchView. Otherwise they are read back from it.
        if (editMode == 1 && bottomTabIndex == 1) {
            Log.d("EditActivity", "updateScaleLayout: " + currentXOffset + "  " + currentYOffset);
            cleanserTouchView.setPanOffset(currentXOffset, currentYOffset);
            cleanserTouchView.setScaleFactor(currentScale);
        } else {
            setCurrentScale(cleanserTouchView.getCurrScale());
            setOffsets(cleanserTouchView.getCurrXOffset(), cleanserTouchView.getCurrYOffset());
        }
    }

    public void showTutorialGuide() {
        h.a.a.a_2 guide = new h.a.a.a_2(this);
        guide.h(false);
        guide.g();
        guide.e(R.id.ivTutorial, R.layout.mask_shape_guide, (x, y, anchorRect, margins) -> {
            margins.b = anchorRect.left + ivTutorial.getWidth() / 2.0f - DisplayUtils.dpToPx(73.5F);
            margins.a = anchorRect.bottom;
        }, new h.a.a.d.b_2(ivTutorial.getWidth() / 4f, ivTutorial.getWidth() / 4f));
        guide.q();
        View view = LayoutInflater.from(this).inflate(R.layout.view_instead_guide, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.topMargin = (int) guideTopMargin;
        mainContainer.addView(view, params);
        // The inner view has its own click listener, so a tap on it does not also run the outer
        // listener. Both paths remove the overlay.
        view.findViewById(R.id.insteadView).setOnClickListener(v -> {
            openTutorial();
            guide.i();
            mainContainer.removeView(view);
        });
        view.setOnClickListener(v -> {
            Log.d("EditActivity", "guideFirst: 2");
            guide.i();
            mainContainer.removeView(view);
        });
    }
}
