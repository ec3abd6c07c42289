package com.brivolia.touchretouch.cn.activity;

import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.prilaren.analytics.EventLogger;

/**
 * Main edit screen: renders the image through VideoTextureView and gets the magnifier's surface
 * lifecycle and draw calls through the implemented callbacks.
 */
public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    /**
     * 主画面
     */
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;

    /**
     * 移除主画面的触摸视图
     */
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    /**
     * 套索主画面的触摸视图
     */
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    /**
     * 放大镜主画面的触摸视图
     */
    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;
    /**
     * 偏移量 大
     */
    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;
    @BindView(R.id.btnRemoval)
    RelativeLayout removalBtn;
    @BindView(R.id.quickRepairBtn)
    RelativeLayout quickRepairBtn;
    @BindView(R.id.lineBtn)
    RelativeLayout lineBtn;
    @BindView(R.id.restoreBtn)
    RelativeLayout restoreBtn;
    @BindView(R.id.stampBtn)
    RelativeLayout stampBtn;
    @BindView(R.id.cropBtn)
    RelativeLayout cropBtn;
    @BindView(R.id.drawingBtn)
    RelativeLayout drawingBtn;
    @BindView(R.id.mosaicBtn)
    RelativeLayout mosaicBtn;
    @BindView(R.id.adjustBtn)
    RelativeLayout adjustBtn;
    @BindView(R.id.blurBtn)
    RelativeLayout blurBtn;
    @BindView(R.id.filtersBtn)
    RelativeLayout filtersBtn;
    @BindView(R.id.ivRemoval)
    ImageView ivRemoval;
    @BindView(R.id.ivquickRepair)
    ImageView ivquickRepair;
    @BindView(R.id.ivLine)
    ImageView ivLine;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.ivStamp)
    ImageView ivStamp;
    @BindView(R.id.removalTextView)
    TextView removalTextView;
    @BindView(R.id.quickRepairTextView)
    TextView quickRepairTextView;
    @BindView(R.id.lineTextView)
    TextView lineTextView;
    @BindView(R.id.restoreTextView)
    TextView restoreTextView;
    @BindView(R.id.stampTextView)
    TextView stampTextView;

    @BindView(R.id.ivBrush)
    ImageView ivBrush;
    @BindView(R.id.ivLasso)
    ImageView ivLasso;
    @BindView(R.id.ivMask)
    ImageView ivMask;
    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.tvBrush)
    TextView tvBrush;
    @BindView(R.id.tvErase)
    TextView tvErase;
    @BindView(R.id.ivQuick)
    ImageView ivQuick;
    @BindView(R.id.ivCleanser)
    ImageView ivCleanser;
    @BindView(R.id.quickTextView)
    TextView quickTextView;
    @BindView(R.id.tvCleanser)
    TextView tvCleanser;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;

    @BindView(R.id.btnGo)
    ImageView btnGo;

    SurfaceTexture surfaceTexture;
    Project project;
    String imagePath;
    LoadingDialog loadingDialog;
    ProgressLoadingDialog progressDialog;
    boolean isPanning;
    int editType = 0;
    FrameUtils.FloatRect currentRect;

    private int editMode;
    private boolean skipDismissStat;
    boolean hasResult;
    EraserFilter effectRenderer;

    private Paint maskPaint;

    boolean applyPending;

    private HistoryRecord currentTask;

    /**
     * Exits early when the project can't be loaded, so nothing below ever runs with a null
     * project.
     */
    private void setupEditor() {
        if (!loadProjectFromIntent()) {
            ToastUtils.showCenteredToastText("项目数据丢失，请选择其他图片。");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        initNcnnModel();

        ProjectState.loadProject(project);
        ivErase.setEnabled(false);
        editMode = -1;

        project.saved = true;
        // Defaults to 0 when the extra is absent. Only 1, 2 and 3 log an entry-source event on top
        // of the generic one.
        editType = getIntent().getIntExtra("type", 0);

        EventLogger.logEvent("主编辑页面_进入主编辑页");
        if (editType == 1) {
            EventLogger.logEvent("主编辑页面_进入_相机");
        } else if (editType == 2) {
            EventLogger.logEvent("主编辑页面_进入_相册");
        } else if (editType == 3) {
            EventLogger.logEvent("主编辑页面_进入_最近项目");
        }

        // Manual cancel path. It sets skipDismissStat so the dismiss listener below logs no
        // duration for an aborted task. Type 3 drops the pending strokes on both mask views, and
        // type 4 rolls back the result flags and the go button.
        progressDialog = new ProgressLoadingDialog(this, () -> {
            // 手动取消时不统计耗时
            skipDismissStat = true;
            if (currentTask != null) {
                if (currentTask.type == 3) {
                    colorMaskView.clearStrokes(); // 去除涂抹
                    touchMaskView.clearStrokes();
                }
                if (currentTask.type == 4) {
                    hasResult = false;
                    applyPending = false;
                    btnGo.setSelected(false);
                }
            }
            // Stops buffer swaps while a job is still running, so a cancelled job's frames are not
            // shown.
            if (isProcessing) {
                surfaceView.setStopSwapBuffer(true);
            }

            currentTask = null;
        });
        // skipDismissStat is one-shot: it is cleared here, so only the dismiss right after a
        // cancel is skipped.
        progressDialog.setOnDismissListener(dialog -> {
            if (skipDismissStat) {
                skipDismissStat = false;
                return;
            }
            if (currentTask != null) {
                // Upper bounds are inclusive and in milliseconds. For example, 5000 ms logs the
                // 1–5 s bucket, 5001 ms the 6–10 s bucket, and anything over 600000 ms the last
                // bucket.
                long duration = System.currentTimeMillis() - currentTask.timestamp;
                if (duration <= 5000) {
                    EventLogger.logEvent("主编辑页面_loading_1_5秒");
                } else if (duration <= 10000) {
                    EventLogger.logEvent("主编辑页面_loading_6_10秒");
                } else if (duration <= 20000) {
                    EventLogger.logEvent("主编辑页面_loading_11_20秒");
                } else if (duration <= 30000) {
                    EventLogger.logEvent("主编辑页面_loading_21_30秒");
                } else if (duration <= 60000) {
                    EventLogger.logEvent("主编辑页面_loading_31_60秒");
                } else if (duration <= 300000) {
                    EventLogger.logEvent("主编辑页面_loading_1_5分钟");
                } else if (duration <= 600000) {
                    EventLogger.logEvent("主编辑页面_loading_5_10分钟");
                } else {
                    EventLogger.logEvent("主编辑页面_loading_10分钟以上");
                }
            }
        });

        RetouchHelper.instance.setSourceBitmap(null);

        // Icons and labels are added in the same order, so the same index pairs an icon with its
        // label.
        toolIcons.add(ivRemoval);
        toolIcons.add(ivquickRepair);
        toolIcons.add(ivLine);
        toolIcons.add(ivRestore);
        toolIcons.add(ivStamp);

        toolLabels.add(removalTextView);
        toolLabels.add(quickRepairTextView);
        toolLabels.add(lineTextView);
        toolLabels.add(restoreTextView);
        toolLabels.add(stampTextView);

        subToolViews.add(ivBrush);
        subToolViews.add(ivLasso);
        subToolViews.add(ivMask);
        subToolViews.add(ivErase);

        subToolLabels.add(tvBrush);
        subToolLabels.add(tvLasso);
        subToolLabels.add(tvMask);
        subToolLabels.add(tvErase);

        bottomTabViews.add(ivQuick);
        bottomTabViews.add(ivCleanser);

        bottomTabLabels.add(quickTextView);
        bottomTabLabels.add(tvCleanser);

        int screenWidth = MyApplication.screenWidth;
        // About three and a half buttons fit across the screen. For example, 1080 / 3.5 = 308.57,
        // truncated to 308 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (screenWidth / 3.5f), RelativeLayout.LayoutParams.MATCH_PARENT);
        // All eleven buttons share this one LayoutParams instance, so a later change to it reaches
        // every button.
        removalBtn.setLayoutParams(params);
        quickRepairBtn.setLayoutParams(params);
        lineBtn.setLayoutParams(params);
        restoreBtn.setLayoutParams(params);
        stampBtn.setLayoutParams(params);
        cropBtn.setLayoutParams(params);
        drawingBtn.setLayoutParams(params);
        mosaicBtn.setLayoutParams(params);
        adjustBtn.setLayoutParams(params);
        blurBtn.setLayoutParams(params);
        filtersBtn.setLayoutParams(params);

        isPanning = true;

        // Non-opaque so views behind the texture view show through transparent pixels.
        surfaceView.setOpaque(false);
        // 主视图
        surfaceView.setRenderer(this);
        // 放大镜
        magnifierView.dimOverlays();
        // Registers this activity for the magnifier surface's create, change and destroy events.
        magnifierView.getHolder().addCallback(this);
        magnifierView.setDrawMagnifierCallback(this);

        imagePath = project.getImagePath();
        // Alpha 0xAA is 170 of 255, about two-thirds opaque.
        offsetBigView.color = 0xAADDFF00;
        offsetBigView.setVisibility(View.INVISIBLE);
        offsetSmallView.color = 0xAADDFF00;
        offsetSmallView.hasPadding = false;
        offsetSmallView.setVisibility(View.INVISIBLE);

        loadingDialog = new LoadingDialog(this);
        // Shown before the load is posted, so the dialog is already up when loadImageAndResize
        // runs.
        loadingDialog.show();
        // Posted to the view's queue, so loading runs after this method returns rather than inside
        // setup.
        tabContent.post(this::loadImageAndResize);
    }

}
