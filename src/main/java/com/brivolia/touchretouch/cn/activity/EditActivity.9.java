package com.brivolia.touchretouch.cn.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.PermissionHelper;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.prilaren.analytics.EventLogger;
import java.util.concurrent.CountDownLatch;
import screen.notch.Notch;
import screen.notch.NotchHelper;

public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    public static int REQUEST_EXPORT = 1009;

    boolean inpaintDone;
    int brushSize = 32;
    private int glFrameWidth;
    boolean initialized = false;
    private static final PorterDuffXfermode eraseXfermode;
    private int brushCount;
    private int lassoCount;
    private int lastState;
    private int algorithmType;
    int loadCounter;

    private View lastToolView;
    private int editMode;
    private int toolType;
    private int lastBrushTool;

    private int bottomTabIndex;
    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.mainToolsView)
    HorizontalScrollView mainToolsView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;

    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.ivLasso)
    ImageView ivLasso;
    @BindView(R.id.ivMask)
    ImageView ivMask;
    @BindView(R.id.ivBrush)
    ImageView ivBrush;
    @BindView(R.id.llSeek)
    LinearLayout llSeek;
    @BindView(R.id.llGradeSeek)
    LinearLayout llGradeSeek;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;

    boolean finished = false;
    private float guideTopMargin;
    private FrameBuffer magnifierBuffer = new FrameBuffer();
    private int pendingMode;
    private FrameBuffer screenBuffer = new FrameBuffer();
    private boolean magnifierOnLeft = true;
    TipsDialog tipsDialog;

    boolean isPanning;
    FrameUtils.FrameRect frameRect;
    Project project;
    SurfaceTexture surfaceTexture;
    private TextureDrawer textureDrawer;
    EraserFilter effectRenderer;
    MaskCompositeFilter glFilter;
    AlphaReverseFilter brushRenderer;
    FrameBuffer currentActivityTag;
    FrameBuffer eraseLayer;
    FrameBuffer currentLayer;
    GlRenderer glRenderer;
    Bitmap originalBitmap;
    Bitmap sourceBitmap;
    Bitmap brushBitmap;
    Bitmap cleanBitmap;
    Bitmap cacheBitmap;
    Bitmap maskBitmap;
    /**
     * A scale of 1 and an offset of 0 give the untransformed view.
     */
    private float currentScale = 1.0F;
    private float currentXOffset = 0.0F;

    /**
     * This handles every bound button. It is also called directly with lastToolView to re-select a
     * tool.
     */
    @OnClick({R.id.ivUndo, R.id.ivRedo, R.id.ivSave, R.id.ivReset, R.id.ivReDraw, R.id.ivHome, R.id.ivTutorial, R.id.btnBrush,
            R.id.btnErase, R.id.btnLasso, R.id.btnMask, R.id.btnRemoval, R.id.btnRemovalLast, R.id.btnGo, R.id.quickRepairBtn,
            R.id.blurBtn, R.id.mosaicBtn, R.id.drawingBtn, R.id.lineBtn, R.id.filtersBtn,
            R.id.adjustBtn, R.id.cropBtn, R.id.stampBtn, R.id.restoreBtn, R.id.quickBtn, R.id.btnCleanser, R.id.btnQuickLast})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBrush:
                isPanning = false;
                EventLogger.logEvent("主编辑页面_移除物体_画笔");
                selectSubTool(ivBrush);
                // lastBrushTool keeps the tool that was active before this one. toolType is 0 for
                // brush, 1 for eraser, 2 for lasso and 3 for mask.
                lastBrushTool = toolType;
                toolType = 0;
                colorMaskView.setEditType(0);
                break;
            case R.id.btnErase:
                isPanning = false;
                selectSubTool(ivErase);
                lastBrushTool = toolType;
                toolType = 1;
                // The eraser sets its edit type on both mask views. Brush and lasso set only
                // colorMaskView, and mask sets only touchMaskView.
                colorMaskView.setEditType(1);
                touchMaskView.setEditType(1);
                EventLogger.logEvent("主编辑页面_移除物体_橡皮擦");
                break;
            case R.id.btnLasso:
                isPanning = false;
                lastBrushTool = toolType;
                toolType = 2;
                selectSubTool(ivLasso);
                colorMaskView.setEditType(2);
                EventLogger.logEvent("主编辑页面_移除物体_套索");
                break;
            case R.id.btnMask:
                EventLogger.logEvent("主编辑页面_移除物体_遮罩");
                isPanning = false;
                lastBrushTool = toolType;
                toolType = 3;
                selectSubTool(ivMask);
                touchMaskView.setEditType(3);

                // the mask guide is shown only on first use
                if (SpUtil.getInstance().getDefault().getBoolean("guideFirstUseMask", true)) {
                    showTutorialGuide();
                    SpUtil.getInstance().getDefault().putBoolean("guideFirstUseMask", false);
                }

                break;
            case R.id.btnCleanser:
                isPanning = false;
                startCleanserMode();
                break;
            case R.id.btnRemoval:
                isPanning = false;
                EventLogger.logEvent("主编辑页面_移除物体_画笔");
                EventLogger.logEvent("主编辑页面_移除物体");
                // The brush count, lasso count and last state are zeroed before resetRemoval runs.
                brushCount = 0;
                lassoCount = 0;
                lastState = 0;
                resetRemoval();
                break;
            case R.id.btnRemovalLast: {
                // The mask states of both views are stored before the tool is deselected and the
                // removal state is reset, so they hold what the user had drawn.
                RetouchHelper.instance.saveMaskState(colorMaskView.maskState, touchMaskView.maskState);
                selectTool(-1);

                updateRemovalState(false);
                toolType = 0;
                colorMaskView.setEditType(0);
                // With no previous tool, the editor falls back to panning. The size bar is made
                // INVISIBLE, so it keeps its layout space, while the grade bar is made GONE.
                if (lastToolView == null) {
                    isPanning = true;
                    llSeek.setVisibility(View.INVISIBLE);
                    llGradeSeek.setVisibility(View.GONE);
                } else {
                    // This calls onClick again with the stored view, so that view's case runs once
                    // more and re-selects the previous tool.
                    onClick(lastToolView);
                    llGradeSeek.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.btnGo:
                onGo();
                break;
            case R.id.btnQuickLast:
                // bottomTabIndex is read before selectTool(-1) runs, so the check below sees the
                // tab that was open when the button was pressed.
                int h = bottomTabIndex;
                selectTool(-1);
                if (h == 1) {
                    updateScaleLayout();
                }
                if (lastToolView == null) {
                    isPanning = true;
                    llSeek.setVisibility(View.INVISIBLE);
                    llGradeSeek.setVisibility(View.GONE);
                } else {
                    onClick(lastToolView);
                    llGradeSeek.setVisibility(View.GONE);
                }
                applyQuickFix();
                // a single operation of type 7 does not count as a step
                if (RetouchHelper.instance.redoStack.isEmpty() || (RetouchHelper.instance.redoStack.size() == 1 && RetouchHelper.instance.redoStack.peek().type == 7)) {
                    ivRedo.setSelected(false);
                } else {
                    ivRedo.setSelected(true);
                }
                if (!RetouchHelper.instance.undoStack.isEmpty() && (RetouchHelper.instance.undoStack.size() != 1 || RetouchHelper.instance.undoStack.peek().type != 7)) {
                    ivUndo.setSelected(true);
                } else {
                    ivUndo.setSelected(false);
                }
                break;
            case R.id.quickBtn:
                isPanning = false;
                startQuickMode();
                break;
            case R.id.quickRepairBtn:
                isPanning = false;
                // loadCounter, glFrameWidth and ProjectState.counter are set before
                // applyQuickRepair runs.
                loadCounter = algorithmType;
                glFrameWidth = 0;
                ProjectState.counter = 0;
                applyQuickRepair();
                break;
            case R.id.blurBtn:
                EventLogger.logEvent("主编辑页面_模糊");
                pendingMode = 2;
                reloadTextureWithFeedback();
                break;
            case R.id.mosaicBtn:
                EventLogger.logEvent("主编辑页面_马赛克");
                pendingMode = 3;
                reloadTextureWithFeedback();
                break;
            case R.id.drawingBtn:
                EventLogger.logEvent("主编辑页面_涂鸦");
                pendingMode = 7;
                reloadTextureWithFeedback();
                break;
            case R.id.lineBtn:
                pendingMode = 4;
                reloadTextureWithFeedback();
                break;
            case R.id.filtersBtn:
                pendingMode = 5;
                EventLogger.logEvent("主编辑页面_滤镜");
                reloadTextureWithFeedback();
                break;
            case R.id.adjustBtn:
                EventLogger.logEvent("主编辑页面_调节");
                pendingMode = 8;
                reloadTextureWithFeedback();
                break;
            case R.id.cropBtn:
                EventLogger.logEvent("主编辑页面_裁剪旋转");
                pendingMode = 6;
                reloadTextureWithFeedback();
                break;
            case R.id.stampBtn:
                EventLogger.logEvent("主编辑页面_印章");
                pendingMode = 1;
                reloadTextureWithFeedback();
                break;
            case R.id.restoreBtn:
                isPanning = false;
                // The restore button becomes the tool that is re-selected after a removal or quick
                // fix.
                lastToolView = view;
                llSeek.setVisibility(View.VISIBLE);
                EventLogger.logEvent("主编辑页面_恢复");
                onRestoreClicked();
                break;
            case R.id.ivHome:
                EventLogger.logEvent("主编辑页面_首页");
                // An unsaved project asks for confirmation before going home. The dialog is
                // dismissed before MainActivity is started.
                if (!project.saved) {
                    tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                            getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(EditActivity.this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });

                } else {
                    startActivity(new Intent(EditActivity.this, MainActivity.class));
                }
                break;
            case R.id.ivTutorial:
                openTutorial();
                break;
            case R.id.ivUndo: {
                EventLogger.logEvent("主编辑页面_撤销");
                // In edit mode 1 the cleanser keeps its own history, and the undo and redo icons
                // are not updated here.
                if (editMode == 1) {
                    CleanserHelper.instance.undo();
                } else {
                    RetouchHelper.instance.undo();
                    // This uses the same enabling rule as after a quick fix. An empty stack, or
                    // one holding a single type 7 entry, shows the icon as not selected.
                    if (RetouchHelper.instance.redoStack.isEmpty() || (RetouchHelper.instance.redoStack.size() == 1 && RetouchHelper.instance.redoStack.peek().type == 7)) {
                        ivRedo.setSelected(false);
                    } else {
                        ivRedo.setSelected(true);
                    }
                    if (!RetouchHelper.instance.undoStack.isEmpty() && (RetouchHelper.instance.undoStack.size() != 1 || RetouchHelper.instance.undoStack.peek().type != 7)) {
                        ivUndo.setSelected(true);
                    } else {
                        ivUndo.setSelected(false);
                    }
                }
                break;
            }
            case R.id.ivRedo: {
                EventLogger.logEvent("主编辑页面_重做");
                if (editMode == 1) {
                    CleanserHelper.instance.redo();
                } else {
                    RetouchHelper.instance.redo();
                    if (RetouchHelper.instance.redoStack.isEmpty() || (RetouchHelper.instance.redoStack.size() == 1 && RetouchHelper.instance.redoStack.peek().type == 7)) {
                        ivRedo.setSelected(false);
                    } else {
                        ivRedo.setSelected(true);
                    }
                    if (!RetouchHelper.instance.undoStack.isEmpty() && (RetouchHelper.instance.undoStack.size() != 1 || RetouchHelper.instance.undoStack.peek().type != 7)) {
                        ivUndo.setSelected(true);
                    } else {
                        ivUndo.setSelected(false);
                    }
                    Log.d("EditActivity", "onClick: 下一步 " + algorithmType);
                }
                break;
            }
            case R.id.ivSave:
                EventLogger.logEvent("主编辑页面_保存");
                prepareSave();
                break;

            case R.id.ivReDraw:
                EventLogger.logEvent("主编辑页面_重置");
                tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                        getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    EventLogger.logEvent("主编辑页面_重置_确定");
                    // Confirming reset calls restoreProject(false). Both the confirm and cancel
                    // choices are logged before the dialog closes.
                    restoreProject(false);
                    tipsDialog.dismiss();
                });
                tipsDialog.setCancelListener(() -> {
                    EventLogger.logEvent("主编辑页面_重置_取消");
                    tipsDialog.dismiss();
                });

                break;
            case R.id.ivReset:
                EventLogger.logEvent("主编辑页面_缩放_恢复尺寸");
                resetTransform();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        ButterKnife.bind(this);
        //刘海屏设置
        NotchHelper.getInstance().init(this);
        NotchHelper.getInstance().addCallback(this, new Notch.Callback() {
            @Override
            public void onNotchResult(Notch.NotchInfo notchScreenInfo) {
                Log.i("EditActivity", "Is this screen notch? " + notchScreenInfo.hasNotch);
                // 判断当前设备是否存在刘海：
                if (notchScreenInfo.hasNotch) {
                    //遍历设备包含的所有刘海的位置
                    for (Rect rect : notchScreenInfo.rects) {
                        Log.i("EditActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        // If a screen reports several notch rects, the last one in the list sets
                        // both the top margin and guideTopMargin.
                        params.topMargin = rect.bottom;
                        guideTopMargin = rect.bottom;
                        topLayout.setLayoutParams(params);
                    }
                }
            }
        });

        PermissionHelper permissionHelper = new PermissionHelper(this);
        // Both storage permissions are required. If either is missing, the dialog closes the
        // activity and the editor is never set up, so the GL fields stay null for onDestroy.
        if (!permissionHelper.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            permissionHelper.showPermissionDialogByResWithListener(R.string.Oops, R.string.no_photos_permission_tip, dialog -> finish());
        } else {
            restoreSavedState(savedInstanceState);
            setupEditor();
        }
    }

    /**
     * Two countdowns are needed before anything waiting on this latch is released. Each call to
     * surfaceCreated supplies one of them.
     */
    CountDownLatch glReadyLatch = new CountDownLatch(2);

    @Override
    protected void onDestroy() {
        Log.d("EditActivity", "onDestroy: ");
        // When inpaintDone is set, only the superclass teardown runs. The bitmaps, the helper
        // singletons and the GL objects below are left as they are.
        if (inpaintDone) {
            super.onDestroy();
            return;
        }
        // The editor is released first, then the bitmaps and the helper singletons, then the
        // surface and GL objects. The superclass call comes last.
        releaseEditor();
        recycleIfNeeded(originalBitmap);
        recycleIfNeeded(sourceBitmap);
        recycleIfNeeded(brushBitmap);
        recycleIfNeeded(cleanBitmap);
        recycleIfNeeded(cacheBitmap);
        recycleIfNeeded(maskBitmap);
        RetouchHelper.instance.release(true);
        RetouchHelper.instance.reset();
        CleanserHelper.instance.release();
        // Each of these objects is released only if it exists, because the editor may never have
        // been set up.
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (currentActivityTag != null) {
            currentActivityTag.release();
        }
        if (eraseLayer != null) {
            eraseLayer.release();
        }
        if (effectRenderer != null) {
            effectRenderer.release();
        }
        if (glFilter != null) {
            glFilter.release();
        }
        if (brushRenderer != null) {
            brushRenderer.release();
        }
        if (glRenderer != null) {
            glRenderer.release();
        }
        if (currentLayer != null) {
            currentLayer.release();
        }
        if (screenBuffer != null) {
            screenBuffer.release();
        }
        if (magnifierBuffer != null) {
            magnifierBuffer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvToast.reset();
        // A pending finished flag resets the view transform once, on the next resume, and is then
        // cleared.
        if (finished) {
            resetTransform();
            finished = false;
        }
        // The tool strip scrolls back to the last tool only after setup has finished and a tool
        // has been chosen.
        if (initialized && lastToolView != null) {
            mainToolsView.scrollTo(lastToolView.getLeft(), lastToolView.getTop());
        }
        // The surface texture is sent to the view again on each resume.
        if (surfaceView != null && surfaceTexture != null) {
            surfaceView.sendTexture(surfaceTexture);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // projectId is left out of the bundle when no project was loaded.
        outState.putSerializable("frameRect", frameRect);
        if (project != null) {
            outState.putLong("projectId", project.id);
        }
    }


    /**
     * This starts true, so the first surfaceCreated only records the surface. Later calls forward
     * it to the render thread.
     */
    private boolean firstGuideShown = true;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("EditActivity", "surfaceCreated: ");
        magnifierView.setSurface(holder.getSurface());
        // the first surface is skipped; later ones are handed to the render thread
        if (firstGuideShown) {
            firstGuideShown = false;
        } else {
            // The surface is read from magnifierView when the posted task runs on the render
            // thread, not when it is posted.
            surfaceView.postRunnable(() -> {
                surfaceView.sendSurface(magnifierView.getSurface());
            });
        }
        // A surface created after both counts are used up does not count down again.
        if (glReadyLatch != null && glReadyLatch.getCount() > 0) {
            glReadyLatch.countDown();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("EditActivity", "surfaceChanged: ");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
