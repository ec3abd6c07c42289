package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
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
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.GradeView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.prilaren.ai.model.ModelManager;
import com.prilaren.analytics.EventLogger;
import com.prilaren.hotdl.gleffect.jni.RetouchJniUtil;
import com.prilaren.ncnn4j.HumanSegmenter;
import com.prilaren.ncnn4j.Ncnn4J;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.concurrent.CountDownLatch;

public class EditActivity extends DensityFixActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    private static final PorterDuffXfermode eraseXfermode;

    static float minScale = 0.1f;
    private float currentScale = 1.0f;
    private float currentYOffset = 0f;

    Project project;


    private RelativeLayout rootLayout;

    @BindView(R.id.tabContent)
    RelativeLayout tabContent;

    @BindView(R.id.btnBrush)
    View btnBrush;
    @BindView(R.id.btnLasso)
    View btnLasso;
    @BindView(R.id.btnMask)
    View btnMask;


    @BindView(R.id.cleanserLayout)
    RelativeLayout cleanserLayout;
    @BindView(R.id.ivCleanserImage)
    TargetMeshView ivCleanserImage;
    @BindView(R.id.ivCleanserSize)
    ImageView ivCleanserSize;
    @BindView(R.id.cleanserTouchView)
    CleanserTouchView cleanserTouchView;


    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    AlphaReverseFilter brushRenderer;
    MaskCompositeFilter glFilter;

    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;
    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;
    @BindView(R.id.gradeView)
    GradeView gradeView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.meshView)
    TargetMeshView meshView;
    @BindView(R.id.ivCleanser)
    ImageView ivCleanser;
    @BindView(R.id.touchBanView)
    TouchPointView touchBanView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    @BindView(R.id.loadingView)
    AVLoadingIndicatorView loadingView;

    SurfaceTexture surfaceTexture;
    boolean initialized = false;

    Bitmap backgroundBitmap;
    Bitmap initialBitmap;

    LoadingDialog loadingDialog;

    ProgressLoadingDialog progressDialog;
    /**
     * This is written from runnables posted to surfaceView, and volatile lets other threads see
     * the change.
     */
    private volatile boolean renderIdle = true;


    private int toolType;


    private int editMode;

    int savedMode;
    int algorithmType;
    FrameUtils.FloatRect currentRect;
    private int bottomTabIndex;
    private int lastState;


    private int acneTipCount = 0;
    boolean hasLoadData;


    private boolean firstGuideShown = true;
    public String alterPath;
    public String alterName;
    public String prevJfaPath;
    public String prevShiftmapPath;
    public static int REQUEST_CLONE = 1003;
    public static int REQUEST_REPAIR = 1002;
    FrameUtils.FloatRect frameRect;
    private Paint maskPaint;

    boolean isProcessing2 = false;
    private int brushCount;
    Bitmap brushBitmap;
    int brushRadius = 15;
    Bitmap cacheBitmap;
    FrameBuffer currentLayer;

    private HistoryRecord currentTask;
    Bitmap maskBitmap;
    public String eraseMaskPath;
    private Bitmap jfaBitmap;
    private int lastBrushTool;
    private int lassoCount;
    private float guideTopMargin;
    private int currentLevel;
    /**
     * A new latch replaces this one on each onInpaintDone call that gets past the stale check.
     */
    CountDownLatch taskLatch;
    /**
     * Background tasks flip this, and it is false while a native inpaint is running.
     */
    private volatile boolean isProcessing = true;
    Bitmap copyBitmap;
    boolean finished = false;
    boolean hasResult;
    Bitmap maskedBitmap;
    public String lassoMaskPath;

    private boolean loadProjectFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        // A missing extra gives 0. The extra is removed once read, so a later call keeps the
        // current project instead of reloading it.
        long projectId = intent.getLongExtra("projectId", 0);
        intent.removeExtra("projectId");
        Log.d("EditActivity", "initProject: " + projectId);

        Project newProject = DataManager.getInstance().getProject(projectId);
        Log.d("EditActivity", "initProject: " + newProject);

        // A lookup that returns null does not clear a project that is already loaded. The result
        // says whether any project is held.
        if (newProject != null) project = newProject;
        return project != null;
    }

    private void initNcnnModel() {
        // Throwable is caught so that a failed native load leaves the activity running. The same
        // instance and success flag go to both HumanSegmenter and ModelManager.
        try {
            Ncnn4J ncnn4J = new Ncnn4J();
            boolean success = ncnn4J.Init();
            HumanSegmenter.getInstance().setNcnn(ncnn4J, success);
            ModelManager.getInstance().setNcnn(ncnn4J, success);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void initSubviews() {
        // One LayoutParams, sized to frameRect and centred, is shared by the five stacked views so
        // they overlap exactly.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frameRect.wInt(), frameRect.hInt());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        surfaceView.setLayoutParams(layoutParams);
        backImageView.setLayoutParams(layoutParams);
        colorMaskView.setLayoutParams(layoutParams);
        touchMaskView.setLayoutParams(layoutParams);
        meshView.setBitmap(RetouchHelper.instance.sourceBitmap);
        ivCleanserImage.setBitmap(RetouchHelper.instance.sourceBitmap);
        backImageView.setImageBitmap(backgroundBitmap);
        imageView.setImageBitmap(backgroundBitmap);

        cleanserTouchView.attachProject(project, meshView);
        cleanserTouchView.setOriginTargetMeshView(ivCleanserImage);
        cleanserTouchView.setView(ivCleanserSize);

        // The radius is 5.375% of the frame width. An 800 px frame gives 43 px, truncated by the
        // int cast.
        offsetBigView.setRadius((int) (frameRect.width * 0.05375));
        offsetSmallView.setRadius(DisplayUtils.dpToPx(3.0f));
        updateOffsetViews(frameRect.width / 2f, frameRect.height / 2f, true);

        // Textures are created inside the runnable posted to surfaceView 48 ms later, not on the
        // calling thread. frameRect, currentRect and both RetouchHelper bitmaps must be set before
        // then.
        surfaceView.postRunnableDelayed(() -> {
            RetouchHelper helper = RetouchHelper.instance;
            helper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
            helper.overlayTexture = TextureUtils.loadTexture(RetouchHelper.instance.overlayBitmap, -1, false);
            Log.e("EditActivity", "initSubviews:1 surfaceView" + Thread.currentThread());
            initGlParams(true);
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, currentRect.wInt(), currentRect.hInt());
            surfaceView.sendTexture(surfaceTexture);

            // initialized becomes true only a further 1000 ms later, after a second sendTexture.
            // The first-launch guide flag is written before openGuide so the guide opens only
            // once.
            TaskRunner.runOnMainThreadDelayed(() -> {
                initialized = true;
                surfaceView.sendTexture(surfaceTexture);
                loadingDialog.dismiss();
                boolean isFirstShow = SpUtil.getInstance().getDefault().getBoolean("isFirstEnterGuide", true);
                if (isFirstShow) {
                    SpUtil.getInstance().getDefault().putBoolean("isFirstEnterGuide", false);
                    openGuide(0);
                }
            }, 1000);
        }, 48);
        setupListeners();
    }

    /**
     * Runs JFA inpainting into record.baseBitmap, which the caller must allocate at brush size.
     * The result is then merged with brushBitmap, saved to a new .temp file, and true is returned.
     * outputPath is set before the native call, so it is filled even when false is returned. Only
     * Exception is caught, so an Error from the native call propagates.
     */
    final boolean runJfaInpaint(Bitmap original, Bitmap mask, HistoryRecord record) {
        record.outputPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-jfa" + ProjectState.projectEndName;

        try {
            long start = System.currentTimeMillis();
            Log.d("EditActivity", "inpaintJFA: 开始 ");
            RetouchJniUtil.inpaintJFA(brushBitmap, original, mask, record.baseBitmap);
            Log.d("EditActivity", "inpaintJFA: 耗时 " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            Log.d("EditActivity", "inpaintJFA:  出错 -------------------------------" + e);
            e.printStackTrace();
            return false;
        }

        record.baseBitmap = mergeWithMask(record.baseBitmap, brushBitmap, true);
        Log.e("EditActivity", "onDone1: " + record.baseBitmap.getWidth() + " " + record.baseBitmap.getHeight());
        FileUtils.saveBitmap(record.baseBitmap, record.outputPath);
        return true;
    }

    /**
     * This follows the same pattern as runJfaInpaint, writing into record.overlayBitmap and
     * record.targetPath.
     */
    final boolean runPixmixInpaint(Bitmap original, Bitmap mask, HistoryRecord record) {
        record.targetPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-pixMixAlex" + ProjectState.projectEndName;
        try {
            long start = System.currentTimeMillis();
            RetouchJniUtil.inpaintPixmix(brushBitmap, original, mask, record.overlayBitmap);

            Log.d("EditActivity", "inpaintPixmix: 耗时 " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            Log.d("EditActivity", "inpaintPixmix:  出错 ---------------------------" + e);
            e.printStackTrace();
            return false;
        }
        record.overlayBitmap = mergeWithMask(record.overlayBitmap, brushBitmap, true);
        Log.e("EditActivity", "onDone2: " + record.overlayBitmap.getWidth() + " " + record.overlayBitmap.getHeight());
        FileUtils.saveBitmap(record.overlayBitmap, record.targetPath);
        return true;
    }

    /**
     * This follows the same pattern again with record.resultBitmap. The file path is stored in
     * record.filterName.
     */
    final boolean runShiftmapInpaint(Bitmap original, Bitmap mask, HistoryRecord record) {
        record.filterName = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-shiftmap" + ProjectState.projectEndName;

        try {
            long start = System.currentTimeMillis();
            RetouchJniUtil.inpaintShiftmap(brushBitmap, original, mask, record.resultBitmap);
            Log.d("EditActivity", "inpaintShiftmap: 耗时 " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            Log.d("EditActivity", "inpaintShiftmap: 出错------------------------------" + e);
            e.printStackTrace();
            return false;
        }
        record.resultBitmap = mergeWithMask(record.resultBitmap, brushBitmap, true);

        Log.e("EditActivity", "onDone1: " + record.resultBitmap.getWidth() + " " + record.resultBitmap.getHeight());

        FileUtils.saveBitmap(record.resultBitmap, record.filterName);
        return true;
    }

    /**
     * Does nothing when bottomTabIndex is 1 and editMode is 1. touchBanView and loadingView stay
     * visible until the posted work below finishes.
     */
    private void startCleanserMode() {
        if (this.bottomTabIndex == 1 && this.editMode == 1) {
            return;
        }
        EventLogger.logEvent("主编辑页面_快速修复_祛斑点");
        selectBottomTab(ivCleanser);
        gradeView.post(() -> gradeView.setIndex(2, true));
        touchBanView.setVisibility(View.VISIBLE);
        AVLoadingIndicatorView avLoadingIndicatorView = this.loadingView;
        if (avLoadingIndicatorView != null) {
            avLoadingIndicatorView.setVisibility(View.VISIBLE);
        }
        this.isProcessing2 = true;
        surfaceView.sendTexture(surfaceTexture);
        // The layout change is posted through surfaceView's queue and then through cleanserLayout,
        // so it runs after the texture sent above has been queued.
        surfaceView.postRunnable(() -> {
            cleanserLayout.post(() -> {
                meshView.setBitmap(brushBitmap);
                updateScaleLayout();
                cleanserTouchView.loadImage(brushBitmap);
                cleanserLayout.setVisibility(View.VISIBLE);
                tabContent.setVisibility(View.INVISIBLE);
                touchBanView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                // The guide is shown once ever, and that is persisted in SpUtil. After that, the
                // acne toast shows once per activity instance, counted by acneTipCount.
                TaskRunner.runOnMainThreadDelayed(() -> {
                    boolean isFirstUseCleanser = SpUtil.getInstance().getDefault().getBoolean("guideFirstUseCleanser", true);
                    if (isFirstUseCleanser) {
                        showTutorialGuide();
                        SpUtil.getInstance().getDefault().putBoolean("guideFirstUseCleanser", false);
                    } else if (acneTipCount == 0) {
                        ToastUtils.showToastRes(R.string.Tap_to_remove_acne);
                        acneTipCount++;
                    }
                }, 100);
            });
        });


    }

    // Applies an inpainting result to the current image; whenever currentTask has moved on to
    // another record, the intermediate bitmaps are released and the result is dropped.
    private synchronized void onInpaintDone(Bitmap fixedBitmap, HistoryRecord record) {
        if (fixedBitmap == null) {
            //失败
            record.release();
            showMemoryLimitAndExit(false);
            return;
        }
        record.flagged = true;
        if (record.type == 3) {
            record.level = 1;
        } else if (record.type == 4) {
            record.level = 0;
        }
        // Transparency is measured on a 100 x 100 copy (10,000 pixels) instead of the full bitmap.
        // The aspect ratio is not kept, filtering is off, and the copy is recycled straight away.
        Bitmap compress100X100 = Bitmap.createScaledBitmap(fixedBitmap, 100, 100, false);
        float percent = BitmapUtils2.transparentRatio(compress100X100, false);
        if (compress100X100 != null && !compress100X100.isRecycled()) {
            compress100X100.recycle();
        }
        Log.e("EditActivity", "onDone: percent = " + percent);
        // A ratio of 1.0 or more ends the call here. Only the progress dialog is dismissed, and
        // nothing is applied to the image.
        if (percent >= 1.0f) {
            TaskRunner.runOnMainThread(() -> {
                if (progressDialog != null) progressDialog.dismiss();
            });
            return;
        }
        // erasedBrush starts as opaque white at brushBitmap's size. fixedBitmap is stretched from
        // its own size to the full canvas and drawn through eraseXfermode, and filterBitmap
        // smooths that scaling.
        Bitmap erasedBrush = Bitmap.createBitmap(brushBitmap.getWidth(), brushBitmap.getHeight(), brushBitmap.getConfig());
        Canvas canvas = new Canvas(erasedBrush);
        canvas.drawARGB(255, 255, 255, 255);
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setFilterBitmap(true);
        }
        maskPaint.setXfermode(eraseXfermode);
        canvas.drawBitmap(fixedBitmap, new Rect(0, 0, fixedBitmap.getWidth(), fixedBitmap.getHeight()),
                new RectF(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight()), maskPaint);

        Bitmap outputBitmap = Bitmap.createBitmap(brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        copyBitmap = null;
        maskedBitmap = null;
        // copyBitmap is a mutable copy, so erasedBrush can be recycled right below while
        // copyBitmap is still passed to the native calls.
        copyBitmap = erasedBrush.copy(erasedBrush.getConfig(), true);
        maskedBitmap = getTouchRemovalBitmap(fixedBitmap);
        recycleIfNeeded(erasedBrush);

        // If any of the three buffers could not be made, the record and every bitmap from this
        // call are dropped and the dialog is closed.
        if (outputBitmap == null
                || copyBitmap == null
                || maskedBitmap == null) {
            record.release();
            recycleIfNeeded(copyBitmap);
            recycleIfNeeded(maskedBitmap);
            recycleIfNeeded(outputBitmap);
            recycleIfNeeded(fixedBitmap);
            TaskRunner.runOnMainThread(() -> {
                if (progressDialog != null) progressDialog.dismiss();
            });
            return;
        }

        // This is the first stale check. A result for a record that is no longer currentTask is
        // discarded with all its bitmaps, and swap buffers are resumed.
        if (record != currentTask) {
            recycleIfNeeded(copyBitmap);
            recycleIfNeeded(maskedBitmap);
            recycleIfNeeded(fixedBitmap);
            recycleIfNeeded(outputBitmap);
            record.release();
            if (currentTask != null) {
                currentTask.timestamp = System.currentTimeMillis();
            }
            surfaceView.setStopSwapBuffer(false);
            return;
        }

        taskLatch = new CountDownLatch(1);

        if (this.editMode == 1 && this.bottomTabIndex == 0) {
            // In this branch both the success path and the exception path count the latch down and
            // set isProcessing back to true, so the await below is released either way.
            TaskRunner.runInBackground(() -> {
                isProcessing = false;
                try {
                    // init and dispose bracket each native run with the brush dimensions. dispose
                    // comes after the inputs are recycled.
                    RetouchJniUtil.init(brushBitmap.getWidth(), brushBitmap.getHeight());
                    // Each call creates a fresh latch. This synchronized method blocks on it until
                    // the background inpaint counts it down, so a second onInpaintDone waits until
                    // the first has finished.
                    RetouchJniUtil.inpaintPixmixScale(brushBitmap, copyBitmap, maskedBitmap, outputBitmap);
                    recycleIfNeeded(copyBitmap);
                    recycleIfNeeded(maskedBitmap);

                    RetouchJniUtil.dispose();
                    EventLogger.logEvent("开发统计_Quick算法");
                    taskLatch.countDown();
                    isProcessing = true;
                } catch (Exception e) {
                    ToastUtils.showToastRes(R.string.Something_went_wrong);
                    recycleIfNeeded(copyBitmap);
                    recycleIfNeeded(maskedBitmap);
                    recycleIfNeeded(fixedBitmap);
                    recycleIfNeeded(outputBitmap);
                    record.release();
                    TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                    surfaceView.setStopSwapBuffer(false);
                    taskLatch.countDown();
                    isProcessing = true;
                }

            });
            try {
                taskLatch.await(); //主线程等待子任务执行完成
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // The paths written by the previous inpaint run become this run's inputs: outputPath
            // goes to inputPath, targetPath to sourcePath and filterName to extraInfo. The output
            // fields are then cleared so runJfaInpaint fills fresh ones.
            record.inputPath = record.outputPath;
            record.sourcePath = record.targetPath;
            record.extraInfo = record.filterName;
            record.baseBitmap = null;
            record.overlayBitmap = null;
            record.resultBitmap = null;
            record.outputPath = null;
            record.targetPath = null;
            record.filterName = null;

            // inpaintJFA writes into record.baseBitmap, so it must exist at brush size before the
            // background task starts. If it cannot be made, nothing is queued and the dialog is
            // closed.
            record.baseBitmap = Bitmap.createBitmap(brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (record.baseBitmap == null) {
                recycleIfNeeded(copyBitmap);
                recycleIfNeeded(maskedBitmap);
                recycleIfNeeded(fixedBitmap);
                recycleIfNeeded(outputBitmap);
                TaskRunner.runOnMainThread(() -> {
                    ToastUtils.showToastRes(R.string.Something_went_wrong);
                    if (progressDialog != null) progressDialog.dismiss();
                });
                surfaceView.setStopSwapBuffer(false);
                return;
            }

            TaskRunner.runInBackground(() -> {
                isProcessing = false;
                RetouchJniUtil.init(brushBitmap.getWidth(), brushBitmap.getHeight());
                if (!runJfaInpaint(copyBitmap, maskedBitmap, record)) {
                    recycleIfNeeded(copyBitmap);
                    recycleIfNeeded(maskedBitmap);
                    recycleIfNeeded(fixedBitmap);
                    recycleIfNeeded(outputBitmap);
                    ToastUtils.showToastRes(R.string.Something_went_wrong);
                    RetouchJniUtil.dispose();
                    TaskRunner.runOnMainThread(() -> {
                        if (progressDialog != null) progressDialog.dismiss();
                    });
                    surfaceView.setStopSwapBuffer(false);
                    return;
                }

                RetouchJniUtil.dispose();
                FileUtils.saveBitmap(record.baseBitmap, record.outputPath);
                isProcessing = true;
                taskLatch.countDown();
            });

            try {
                taskLatch.await();
            } catch (InterruptedException e) {
                Log.e("EditActivity", "onDone: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // currentTask is checked again because it can change while this thread waits on taskLatch.
        // A record that is no longer current is released, and the current task's timestamp is
        // refreshed.
        if (currentTask != record) {
            recycleIfNeeded(copyBitmap);
            recycleIfNeeded(maskedBitmap);
            recycleIfNeeded(fixedBitmap);
            recycleIfNeeded(outputBitmap);
            record.release();
            if (currentTask != null) {
                currentTask.timestamp = System.currentTimeMillis();
            }
            surfaceView.setStopSwapBuffer(false);
            return;
        }
        // brushBitmap is saved before the new result is applied. This path is handed to the
        // history entry as the pre-edit image.
        String tempPath3 = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-last-show" + ProjectState.projectEndName;
        FileUtils.saveBitmap(brushBitmap, tempPath3);
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            RetouchHelper helper = RetouchHelper.instance;
            // record.width and record.height are reused here to hold texture ids. The previous id
            // in width is copied to height before width takes the texture created below.
            record.height = record.width;
            String path2 = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-quick" + ProjectState.projectEndName;
            if (this.editMode == 1 && 0 == this.bottomTabIndex) {
                // In quick mode the output is merged with brushBitmap, saved under path2 and
                // uploaded. The merged copy is recycled once the texture exists.
                Bitmap mergeWithMask = mergeWithMask(outputBitmap, brushBitmap, true);
                FileUtils.saveBitmap(mergeWithMask, path2);
                record.width = TextureUtils.loadTexture(mergeWithMask, -1, true);
                recycleIfNeeded(mergeWithMask);
            } else {
                outputBitmap.recycle();
                record.width = TextureUtils.loadTexture(record.baseBitmap, -1, false);
            }
            recycleIfNeeded(fixedBitmap);
            recycleIfNeeded(outputBitmap);
            // This is a third check, made on the surface view's queue, because currentTask may
            // have moved on between posting and running. The record's bitmaps are recycled and
            // renderIdle is restored before returning.
            if (this.currentTask != record) {
                surfaceView.setStopSwapBuffer(false);
                recycleIfNeeded(copyBitmap);
                recycleIfNeeded(maskedBitmap);
                recycleIfNeeded(record.baseBitmap);
                recycleIfNeeded(record.overlayBitmap);
                if (currentTask != null) {
                    currentTask.timestamp = System.currentTimeMillis();
                }
                renderIdle = true;
                return;
            }

            if (this.editMode == 1) {
                CleanserHelper.instance.repairTexture = record.width;
                ProjectState.lastStepIndex = currentLevel = record.level;
                recycleIfNeeded(maskedBitmap);
                recycleIfNeeded(copyBitmap);
            } else {
                // The previous paths move to prevJfaPath, prevShiftmapPath and lassoMaskPath
                // before the record's paths overwrite them. The old bitmaps are recycled before
                // this activity takes over the record's bitmaps.
                helper.baseTexture = record.width;
                savedMode = record.endStep;

                prevJfaPath = eraseMaskPath;
                prevShiftmapPath = alterName;
                lassoMaskPath = alterPath;
                recycleIfNeeded(jfaBitmap);
                recycleIfNeeded(cacheBitmap);
                recycleIfNeeded(maskBitmap);
                jfaBitmap = record.baseBitmap;
                cacheBitmap = record.overlayBitmap;
                maskBitmap = record.resultBitmap;
                eraseMaskPath = record.outputPath;
                alterPath = record.targetPath;
                alterName = record.filterName;
                hasResult = record.flagged;
                ProjectState.lastStepIndex = currentLevel = record.level;
                runOnUiThread(() -> {
                    refreshToolState(false);
                    // This reselects the last brush tool: 0 is brush, 2 is lasso and 3 is mask.
                    // Any other value selects nothing.
                    if (this.toolType == 1) {
                        if (lastBrushTool == 0) {
                            onClick(btnBrush);
                        } else if (lastBrushTool == 2) {
                            onClick(btnLasso);
                        } else if (lastBrushTool == 3) {
                            onClick(btnMask);
                        }
                    }
                });

            }

            // renderIdle stays false from the start of this runnable until the new texture has
            // been sent.
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;

            TaskRunner.runOnMainThread(() -> {
                if (this.editMode == 1 && 0 == this.bottomTabIndex) {
                    ProjectState.counter++;
                    CleanserHelper.instance.addRepair(record.mode, currentLevel, tempPath3, path2);
                } else {
                    // Each analytics event is sent only when its counter is above zero.
                    if (this.lastState > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_遮罩_确定");
                    }
                    if (this.lassoCount > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_套索_确定");
                    }
                    if (this.brushCount > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_画笔_确定");
                    }
                    // recordGo is handed the stroke lists of both mask views before clearStrokes
                    // runs below.
                    RetouchHelper.instance.recordGo(copyBitmap, maskedBitmap, toolType, record.mode, currentLevel,
                            prevJfaPath, eraseMaskPath, lassoMaskPath, alterPath, prevShiftmapPath, alterName,
                            tempPath3, this.colorMaskView.strokes, this.touchMaskView.strokes);
                    clearEditState();
                }
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                // Swap buffers resume here only when a progress dialog exists.
                if (progressDialog != null) {
                    surfaceView.setStopSwapBuffer(false);
                    progressDialog.dismiss();
                }
            });
        });
    }

}
