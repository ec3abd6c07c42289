package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.TouchRegion;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.prilaren.analytics.EventLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EditActivity extends BaseActivity implements
        VideoTextureView.Renderer,
        SurfaceHolder.Callback,
        MagnifiersView.DrawMagnifierCallback {

    public static int REQUEST_SHARPEN = 1006;
    public static int REQUEST_ROTATE = 1008;
    public static int REQUEST_EXPORT = 1009;

    /**
     * Lower and upper bounds for the zoom in applyZoomDelta.
     */
    static float minScale = 0.1f;
    static float maxScale = 8f;
    private static final PorterDuffXfermode eraseXfermode;
    private int lastBrushTool;
    List<ImageView> toolIcons = new ArrayList<>();
    private int lastState;
    private int lastMode;
    List<TextView> toolLabels = new ArrayList<>();

    private boolean atFullScale;
    private boolean glReady;
    /**
     * loadImageAndResize waits up to 10 seconds for this to reach zero, so it needs two countDown
     * calls, or the screen exits with the memory message.
     */
    CountDownLatch glReadyLatch = new CountDownLatch(2);
    private boolean firstGuideShown = true;
    public String lassoMaskPath;
    public String eraseMaskPath;
    public String alterName;
    public String alterPath;
    public String prevShiftmapPath;
    public String prevJfaPath;
    private int acneTipCount = 0;
    Bitmap sourceBitmap, brushBitmap;
    Bitmap originalBitmap, displayBitmap, cleanBitmap, maskBitmap, cacheBitmap;
    private Bitmap jfaBitmap;
    private Paint maskPaint;

    FrameUtils.FloatRect viewRect, currentRect, canvasRect;

    boolean isMaskMode;
    int loadCounter;
    boolean inpaintDone;
    boolean isProcessing2 = false, isSaving = false;
    /**
     * False while a render runnable is running on the GL thread. It is volatile because it is
     * written there and read from other threads.
     */
    private volatile boolean renderIdle = true;
    private int toolType;
    private int editMode;

    String currentPath;
    String imagePath;

    boolean hasChanged = false;
    Project project;
    private int bottomTabIndex;
    int savedMode;
    // 线程同步
    CountDownLatch loadLatch;
    FrameBuffer currentLayer;

    private int algorithmType;
    private HistoryRecord currentTask;
    LoadingDialog loadingDialog, goLoadingDialog;
    ProgressLoadingDialog progressDialog;
    private RelativeLayout overlayLayout;

    private float currentScale = 1.0F;
    private float currentXOffset = 0.0F;
    private float currentYOffset = 0.0F;

    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.ivCleanserImage)
    TargetMeshView ivCleanserImage;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;


    @BindView(R.id.cleanserTouchView)
    CleanserTouchView cleanserTouchView;// 清除管理触摸
    @BindView(R.id.meshView)
    TargetMeshView meshView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;

    @BindView(R.id.ivRemoval)
    ImageView ivRemoval;
    @BindView(R.id.btnMask)
    View btnMask;
    @BindView(R.id.btnLasso)
    View btnLasso;
    @BindView(R.id.btnBrush)
    View btnBrush;
    @BindView(R.id.ivquickRepair)
    ImageView ivquickRepair;
    @BindView(R.id.ivQuick)
    ImageView ivQuick;
    @BindView(R.id.btnGo)
    ImageView btnGo;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    // 重置按钮
    @BindView(R.id.ivReset)
    View ivReset;


    @BindView(R.id.tabContent)
    RelativeLayout tabContent;

    @BindView(R.id.tvToast)
    RepeatToast tvToast;

    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    AlphaReverseFilter brushRenderer;
    SurfaceTexture surfaceTexture;

    private void saveResultBitmap(Bitmap result) {
        // On a null result only the dialog and a toast are shown; isSaving is not cleared.
        if (result == null) {
            TaskRunner.runOnMainThread(() -> {
                if (goLoadingDialog != null) {
                    goLoadingDialog.dismiss();
                }
                Toast.makeText(EditActivity.this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        isSaving = false;
        Bitmap bmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
        Canvas canvas = new Canvas(bmp);
        // The original goes underneath, so transparent areas of the result keep the source pixels.
        // The new bitmap takes the result's size and config, not the original's.
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        canvas.drawBitmap(result, 0, 0, null);
        Log.d("EditActivityDev", "onDoneResult: 结果大小 " + bmp.getWidth() + "  " + bmp.getHeight());
        // The result and the composite are recycled only after saveProject returns.
        project.saveProject(bmp);

        if (!result.isRecycled()) {
            result.recycle();
        }

        if (!bmp.isRecycled()) {
            bmp.recycle();
        }

        TaskRunner.runOnMainThread(() -> {
            if (goLoadingDialog != null) {
                goLoadingDialog.dismiss();
            }
            showAdThenResult();
        });
    }

    private void reloadTexture() {
        // 重建
        goLoadingDialog = new LoadingDialog(this);
        goLoadingDialog.show();
        // The dialog cannot be dismissed by the user while the texture is rebuilt.
        goLoadingDialog.setCancelable(false);
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            effectRenderer.resetCurrPoint();
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;
        });
    }

    private void quickRepairTool() {
        // Does nothing if the quick-repair tab in edit mode 1 is already active.
        if (bottomTabIndex == 0 && editMode == 1) {
            return;
        }
        EventLogger.logEvent("主编辑页面_快速修复_修复");
        selectBottomTab(ivQuick);
        updateScaleLayout();

        surfaceView.postRunnable(() -> {
            renderIdle = false;
            CleanserHelper.instance.repairTexture = TextureUtils.loadTexture(meshView.bitmap, -1, false);
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;
        });
    }

    private void applyQuickRepair() {
        EventLogger.logEvent("主编辑页面_快速修复_修复");
        EventLogger.logEvent("主编辑页面_快速移除");
        // toolLabels is indexed with the same i, so it must hold at least as many entries as
        // toolIcons.
        for (int i = 0; i < toolIcons.size(); i++) {
            toolIcons.get(i).setSelected(false);
            toolLabels.get(i).setSelected(false);
        }
        // The calling thread waits here until the GL thread has made the repair texture from
        // brushBitmap.
        CountDownLatch tempLatch = new CountDownLatch(1);
        isProcessing2 = true;
        surfaceView.sendTexture(surfaceTexture);
        surfaceView.postRunnable(() -> {
            CleanserHelper.instance.repairTexture = TextureUtils.loadTexture(brushBitmap, -1, false);
            tempLatch.countDown();
        });

        try {
            tempLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        selectTopTool(ivquickRepair);
        acneTipCount = 0;
        ivRedo.setSelected(false);
        ivUndo.setSelected(false);
        hasChanged = true;

        if (isMaskMode) {
            processAndApply(false, null);
        }
        isMaskMode = false;
    }


    private void resetRemoval() {
        btnGo.setSelected(false);
        bottomTabIndex = -1;
        selectTopTool(ivRemoval);
        if (isMaskMode) {
            renderIdle = false;
            surfaceView.postRunnable(() -> {
                hasChanged = true;
                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
            });
            // A null task only redraws and closes the progress dialog.
            processAndApply(false, null);
        }
        isMaskMode = false;
    }

    private void resetTransform() {
        tvToast.hide();

        // In edit mode 1 on tab 1, only the mesh and cleanser views are reset. Zoom and pan of the
        // surface stay as they are.
        if (editMode == 1 && bottomTabIndex == 1) {
            meshView.rebuildMesh(false);
            ivCleanserImage.rebuildMesh(false);
            cleanserTouchView.resetTransform();
            ivReset.setVisibility(View.INVISIBLE);
            return;
        }

        ProjectState.offsetX = 0f;
        ProjectState.offsetY = 0f;
        // ProjectState.scale is set to 0 while the views go back to a scale of 1.
        ProjectState.scale = 0f;
        currentScale = 1f;
        currentXOffset = 0f;
        currentYOffset = 0f;

        ivReset.setVisibility(View.INVISIBLE);
        surfaceView.setTranslationX(0f);
        surfaceView.setTranslationY(0f);
        backImageView.setTranslationX(0f);
        backImageView.setTranslationY(0f);
        surfaceView.setScaleX(1f);
        surfaceView.setScaleY(1f);
        backImageView.setScaleX(1f);
        backImageView.setScaleY(1f);

        // The renderer scale is set on the GL thread, reading the view scale that was just reset
        // to 1.
        surfaceView.postRunnable(() -> {
            if (effectRenderer != null && surfaceView != null) {
                effectRenderer.setScale(surfaceView.getScaleX());
            }
        });

        this.colorMaskView.resetTransform();
        this.touchMaskView.resetTransform();
    }

    private void onRestoreClicked() {
        Log.d("EditActivity", "onRestore: ");
        colorMaskView.clearStrokes();
        touchMaskView.clearStrokes();
        bottomTabIndex = -1;
        isMaskMode = true;
        selectTopTool(ivRestore);
    }

    private void applyZoomDelta(float v) {
        // A NaN delta would poison the scale, so it is ignored.
        if (Float.isNaN(v)) {
            return;
        }
        // The zoom is clamped to [minScale, maxScale]. For example 1.0 + 0.25 gives 1.25, shown as
        // 125%, and the reset icon is not selected. The int cast truncates, so 0.999 shows as 99%.
        float temp = surfaceView.getScaleX() + v;
        float scale = Math.min(Math.max(minScale, temp), maxScale);
        currentScale = scale;
        ivReset.setVisibility(View.VISIBLE);
        int percent = (int) (scale * 100);
        if (percent > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + percent + "%");
        // It vibrates once when it reaches exactly 100%. atFullScale is cleared on leaving 100%,
        // so the next pass through 100% vibrates again.
        if (percent == 100) {
            ProjectState.offsetX = 0f;
            if (!atFullScale) {
                atFullScale = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.offsetX = scale - 1f;
            atFullScale = false;
        }
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);
        backImageView.setScaleX(scale);
        backImageView.setScaleY(scale);
        surfaceView.postRunnable(() -> effectRenderer.setScale(surfaceView.getScaleX()));
        this.colorMaskView.setScale(scale);
        this.touchMaskView.setScale(scale);
    }

    private synchronized void applyBitmapResult(Bitmap finalBmp, boolean idle) {
        if (finalBmp == null) {
            // The latch is released even on failure, so a thread waiting in processAndApply does
            // not block forever.
            if (loadLatch != null && idle) {
                loadLatch.countDown();
            }
            showMemoryLimitAndExit(false);
            return;
        }

        isProcessing2 = false;

        // 合并图像
        Bitmap finalPicBitmap = Bitmap.createBitmap(finalBmp.getWidth(), finalBmp.getHeight(), finalBmp.getConfig());
        Canvas canvas = new Canvas(finalPicBitmap);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        maskPaint.setXfermode(null);
        // The original is stretched to the result's size and drawn first, so pixels the result
        // leaves transparent show the original.
        canvas.drawBitmap(originalBitmap,
                new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                new Rect(0, 0, finalBmp.getWidth(), finalBmp.getHeight()), maskPaint);
        canvas.drawBitmap(finalBmp, 0, 0, maskPaint);

        // The old brush bitmap is recycled before the field is replaced; it is rebuilt at the
        // result's size from the composited image.
        brushBitmap.recycle();
        brushBitmap = Bitmap.createBitmap(finalBmp.getWidth(), finalBmp.getHeight(), finalBmp.getConfig());
        Bitmap scaleBitmap = BitmapUtils2.scaleBitmap(finalPicBitmap.copy(finalPicBitmap.getConfig(), true), finalBmp.getWidth(), finalBmp.getHeight());

        Canvas canvas2 = new Canvas(brushBitmap);
        canvas2.drawBitmap(scaleBitmap, 0, 0, null);

        scaleBitmap.recycle();
        if (!finalBmp.isRecycled()) {
            finalBmp.recycle();
        }

        if (loadLatch != null) {
            if (idle) {
                loadLatch.countDown();
            }
        }
        // In edit mode 1 the textures are not rebuilt; only the bitmaps above are updated.
        if (editMode == 1) {
            return;
        }
        RetouchHelper helper = RetouchHelper.instance;
        // Keeps the previous base texture id before a new texture replaces it.
        savedMode = helper.baseTexture;
        helper.baseTexture = TextureUtils.loadTexture(finalPicBitmap, -1, true);
        helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap, -1, false);
    }

    private int snapToCenter(float offsetX, float offsetY) {
        // If both axes snap, the Y check runs last, so the result is 2.
        int snapped = 0; // 1: X吸附, 2: Y吸附（Y 优先）
        float newX = surfaceView.getTranslationX() + offsetX;
        float newY = surfaceView.getTranslationY() + offsetY;
        // Integer division: a width of 1081 gives a center of 540.
        float centerX = tabContent.getWidth() / 2;
        float centerY = tabContent.getHeight() / 2;
        // The view snaps when its center is within 10dp of the container center on that axis.
        float snapThreshold = DisplayUtils.dpToPx(10.0F);

        float surfaceCenterX = surfaceView.getLeft() + surfaceView.getWidth() / 2 + newX;
        float surfaceCenterY = surfaceView.getTop() + surfaceView.getHeight() / 2 + newY;
        if (Math.abs(surfaceCenterX - centerX) < snapThreshold) {
            newX = centerX - surfaceView.getWidth() / 2 - surfaceView.getLeft();
            snapped = 1;
        }
        if (Math.abs(surfaceCenterY - centerY) < snapThreshold) {
            newY = centerY - surfaceView.getHeight() / 2 - surfaceView.getTop();
            snapped = 2;
        }
        applyPanOffset(newX, newY);
        return snapped;
    }

    private void openTutorial() {
        Log.d("EditActivity", "onTutorial: ");
        if (editMode == 0 && toolType == 2) {
            EventLogger.logEvent("主编辑页面_移除物体_套索_教程");
        }
        EventLogger.logEvent("主编辑页面_教程");
        Intent intent = new Intent(EditActivity.this, GuideActivity.class);
        // Tutorial type: lasso gives 1 and tool 3 gives 4 in mode 0; tab 1 gives 3 in mode 1; mask
        // mode gives 2 in any other mode. Everything else gives 0.
        int type = 0;
        if (editMode == 0) {
            if (toolType == 2) {
                type = 1;
            } else if (toolType == 3) {
                type = 4;
            }
        } else if (editMode == 1) {
            if (bottomTabIndex == 1) {
                type = 3;
            } else {
                type = 0;
            }
        } else {
            if (isMaskMode) {
                type = 2;
            }
        }
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Null-safe and safe to call twice on the same bitmap.
     */
    private void recycleIfNeeded(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void prepareSave() {
        goLoadingDialog = new LoadingDialog(this);
        goLoadingDialog.show();
        goLoadingDialog.setCancelable(false);
        TaskRunner.runInBackground(() -> {
            if (editMode == 1) {
                Bitmap bmp = null;
                // In edit mode 1, the image to save comes from the last cleanser operation. Type 1
                // is decoded from its file at the project's temp size. Type 2 copies the mesh
                // bitmap. With no operation, only tab 1 saves the brush bitmap.
                TouchRegion last = CleanserHelper.instance.peekLastOperation();
                if (last == null) {
                    if (bottomTabIndex == 1) {
                        bmp = brushBitmap.copy(brushBitmap.getConfig(), true);
                    }
                } else {
                    if (last.type == 1) {
                        if (last != null) {
                            bmp = BitmapUtils2.decodeFileToSize(last.name, project.tempWidth, project.tempHeight, false);
                        }
                    } else if (last.type == 2) {
                        bmp = meshView.bitmap.copy(meshView.bitmap.getConfig(), true);
                    }
                }
                if (bmp != null) {
                    project.saveProject(bmp);
                    recycleIfNeeded(bmp);
                    runOnUiThread(() -> {
                        goLoadingDialog.dismiss();
                        showAdThenResult();
                    });
                    return;
                }
            }
            // Every other case falls through to a render pass, with isSaving set before it is
            // queued.
            isSaving = true;
            renderIdle = false;
            surfaceView.postRunnable(() -> {
                effectRenderer.resetCurrPoint();
                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
            });
        });
    }

    private void processAndApply(boolean idle, HistoryRecord task) {
        EventLogger.logEvent("主编辑页面_loading");
        progressDialog.show();
        isProcessing2 = true;
        // A fresh latch with count 1 for each call, so an earlier countDown cannot release this
        // wait.
        loadLatch = new CountDownLatch(1);
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            effectRenderer.resetCurrPoint();
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;
        });

        // With no task, this only queues a redraw and closes the dialog; no mask is captured.
        if (task == null) {
            progressDialog.dismiss();
            return;
        }
        TaskRunner.runInBackground(() -> {

            try {
                // This blocks the background thread until applyBitmapResult counts the latch down
                // with idle set to true; the mask is captured only after that.
                loadLatch.await();
            } catch (Exception ignored) {
            }

            Bitmap maskBitmap = captureColorMask(true);
            // A newer request replaces currentTask, so a stale mask is dropped here instead of
            // being applied over the newer result.
            if (task != null && task != currentTask) {
                return;
            }
            onInpaintDone(maskBitmap, task);
        });

    }

    private void restoreProject(boolean noRefresh) {
        ProjectState.applyProjectSize(project);
        resetTransform();
        Bitmap bmp = RetouchHelper.instance.sourceBitmap;
        setupBitmaps(bmp);

        algorithmType = -1;

        recycleIfNeeded(maskBitmap);
        recycleIfNeeded(cacheBitmap);
        recycleIfNeeded(jfaBitmap);
        maskBitmap = null;
        cacheBitmap = null;
        jfaBitmap = null;
        eraseMaskPath = null;
        alterName = null;
        alterPath = null;
        lassoMaskPath = null;
        prevShiftmapPath = null;
        prevJfaPath = null;
        // A new temp copy of the source is written, so later steps start from the restored image.
        currentPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
        FileUtils.saveBitmap(sourceBitmap, currentPath);

        btnGo.setVisibility(View.INVISIBLE);
        this.colorMaskView.clearStrokes();
        this.touchMaskView.clearStrokes();
        resetSelection(false);
        ivRedo.setSelected(false);
        ivUndo.setSelected(false);

        CleanserHelper.instance.release();
        // In edit mode 0 with tool 1, the last brush tool is re-selected by replaying its click.
        if (editMode == 0 && toolType == 1) {
            if (lastBrushTool == 0) {
                onClick(btnBrush);
            } else if (lastBrushTool == 2) {
                onClick(btnLasso);
            } else if (lastBrushTool == 3) {
                onClick(btnMask);
            }
        }
        if (editMode == 1 && bottomTabIndex == 1) {
            cleanserTouchView.resetTransform();
            meshView.setBitmap(RetouchHelper.instance.sourceBitmap);
            cleanserTouchView.loadImage(RetouchHelper.instance.sourceBitmap);
        }
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                renderIdle = false;
                RetouchHelper helper = RetouchHelper.instance;
                helper.release(false);
                // The repair texture shares the same texture id as the base texture.
                int tex = helper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
                CleanserHelper.instance.repairTexture = tex;
                helper.overlayTexture = TextureUtils.loadTexture(helper.overlayBitmap, -1, false);
                // With noRefresh, no frame is sent and renderIdle stays false.
                if (noRefresh) {
                    return;
                }
                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
            }
        });
    }

    private void loadImageAndResize() {
        BitmapFactory.Options bounds = BitmapUtils2.readBounds(imagePath);
        // Unreadable bounds (zero or negative) close the screen with an unsupported-type toast.
        if (bounds.outHeight <= 0 || bounds.outWidth <= 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            inpaintDone = true;
            ToastUtils.showCenteredToastRes(R.string.NotSupportedType);
            finish();
            return;
        }

        // Runs 160 ms later on a background thread. It reads the container's width and height, so
        // the container must already be laid out. For example 4000x3000 gives a ratio of about
        // 1.33.
        TaskRunner.runInBackgroundDelayed(() -> {
            float ratio = bounds.outWidth * 1f / bounds.outHeight;
            viewRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            canvasRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            currentRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            sourceBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            if (sourceBitmap == null) {
                showMemoryLimitAndExit(true);
                return;
            }

            currentPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
            FileUtils.saveBitmap(sourceBitmap, currentPath);

            // originalBitmap and sourceBitmap are the same object. brushBitmap is a separate
            // mutable copy.
            originalBitmap = sourceBitmap;
            brushBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
            // The display bitmap is sized to canvasRect, not to the decoded image.
            displayBitmap = Bitmap.createBitmap((int) canvasRect.width, (int) canvasRect.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(displayBitmap);
            if (maskPaint == null) {
                maskPaint = new Paint();
                maskPaint.setFilterBitmap(true);
            }
            maskPaint.setXfermode(null);
            canvas.drawBitmap(originalBitmap,
                    new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                    new RectF(0, 0, canvasRect.width, canvasRect.height), maskPaint);

            Log.e("EditActivity", "resize: "
                    + sourceBitmap.getWidth() + ", " + sourceBitmap.getHeight() + " / "
                    + originalBitmap.getWidth() + ", " + originalBitmap.getHeight() + " / "
                    + viewRect.width + ", " + viewRect.height + " / " + canvasRect.width + ", " + canvasRect.height);

            RetouchHelper.instance.setSourceBitmap(sourceBitmap);
            cleanBitmap = RetouchHelper.instance.overlayBitmap.copy(RetouchHelper.instance.overlayBitmap.getConfig(), true);
            if (RetouchHelper.instance.overlayBitmap == null || RetouchHelper.instance.overlayBitmap.getWidth() == 0) {
                showMemoryLimitAndExit(true);
                return;
            }
            try {
                if (!glReadyLatch.await(10, TimeUnit.SECONDS)) {
                    showMemoryLimitAndExit(true);
                    return;
                }
                EditActivity self = EditActivity.this;
                // Subviews are built on the main thread only after GL is ready.
                TaskRunner.runOnMainThread(self::initSubviews);
            } catch (Exception e) {
            }

        }, 160);
    }

}
