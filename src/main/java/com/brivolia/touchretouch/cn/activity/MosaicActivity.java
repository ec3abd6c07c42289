/*
 * Runs a screen where the user paints mosaic strokes over a decoded copy of the project image,
 * with pinch zoom, two-finger pan that snaps to the centre, undo/redo and a press-and-hold
 * comparison against the shared work bitmap. onCreate finds the project by id, then sizes and
 * fills the stacked ivImage, mosaicView and ivSource views in a background task posted after
 * layout. Touch points are converted into mosaicView's own coordinates before each stroke call,
 * and zoom and pan are applied to both mosaicView and ivImage and recorded in ProjectState. Back
 * merges the image with the mosaic into a temp file and returns its path, while save stores the
 * merge in the project and opens ResultActivity, sometimes after a pop-up ad.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.MosaicView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.prilaren.AdManager;
import com.prilaren.analytics.EventLogger;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.util.ArrayList;
import java.util.List;

public class MosaicActivity extends BaseActivity {

    /**
     * Bounds for the combined view scale in applyZoom, so zoom stays between 10% and 800%.
     */
    static float MIN_SCALE = 0.1f;
    static float MAX_SCALE = 8.0f;
    /**
     * Created in setupListeners, shown by the save button and dismissed by saveBitmap; saveAndExit
     * uses its own local dialog instead.
     */
    private LoadingDialog loadingDialog;

    //底部 编辑栏
    private List<ImageView> modeImageViews;
    /**
     * Both lists hold one entry each; selectTab indexes them in parallel.
     */
    private List<TextView> modeTextViews;

    private Project project;
    @BindView(R.id.container)
    View container;
    @BindView(R.id.ivSource)
    ImageView ivSource;

    @BindView(R.id.ivRedo)
    View ivRedo;

    @BindView(R.id.ivUndo)
    View ivUndo;

    @BindView(R.id.tvMosaic1)
    TextView tvMosaic1;
    @BindView(R.id.ivMosaicSelect1)
    ImageView ivMosaicSelect1;


    @BindView(R.id.seekBar)
    SeekBar seekBar;

    @BindView(R.id.ivCompare)
    ImageView ivCompare;


    @BindView(R.id.mosaicView)
    MosaicView mosaicView;
    @BindView(R.id.ivImage)
    ImageView ivImage;
    @BindView(R.id.touchPointView)
    TouchPointView touchPointView;
    @BindView(R.id.viewRadius)
    CircleColorView radiusView;

    /**
     * True while the zoom reads exactly 100%, so the vibration fires once on reaching full scale
     * rather than on every scale event there.
     */
    boolean atFullScale;

    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.ivReset)
    ImageView ivReset;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;

    /**
     * Decoded image shown in ivImage and given to mosaicView, and the base layer of
     * createMergedBitmap; it is recycled when replaced in showBitmap and in onDestroy, unless it
     * is the shared source bitmap.
     */
    private Bitmap bitmap;
    /**
     * Latest capture of mosaicView, recycled before each new capture and in onDestroy.
     */
    private Bitmap mosaicBitmap;

    /**
     * Centred frame inside container, assigned in onCreate's posted task and in showBitmap; its
     * size sets the three views and its origin and size drive toMosaicCoords.
     */
    private FrameUtils.FloatRect fitRect;

    //上一次 是否重绘
    private boolean redraw = false;

    //是否 在本页面 再次绘制
    private boolean drawAgain = false;

    private String imagePath;

    @BindView(R.id.topLayout)
    View topLayout;
    /**
     * Read from the intent and only forwarded to ResultActivity.
     */
    private int type;


    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;

    //判断是否是  从  ResultActivity 返回到当前页面，返回时 在OnResume中 重置视图
    boolean returnedFromResult = false;


    /**
     * A null merge only closes the dialog and shows the memory toast on the main thread. Otherwise
     * the project is saved on a background thread, the merged bitmap is recycled because nothing
     * uses it afterwards, and then on the main thread the dialog closes and users with VIP access
     * go straight to the result while others go through showAd.
     */
    private void saveBitmap(Bitmap merged) {
        if (merged == null) {
            TaskRunner.runOnMainThread(() -> {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        TaskRunner.runInBackground(() -> {
            // Must finish before the recycle below, since it reads the merged pixels.
            project.saveProject(merged);
            if (!merged.isRecycled()) {
                merged.recycle();
            }
            TaskRunner.runOnMainThread(() -> {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (VipManager.hasAccess()) {
                    openResult();
                } else {
                    showAd();
                }
            });
        });
    }

    /**
     * Counts saves in a rolling 24-hour window kept in shared preferences and tries a pop-up ad on
     * some of them; every other path opens the result directly.
     */
    private void showAd() {
        long timeMillis = System.currentTimeMillis();

        // When more than 86,400,000 ms have passed since the stored time, a new window starts with
        // the count reset; on first use the stored 0 makes the gap huge, so a window always
        // starts.
        if (timeMillis - SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L) > 24 * 60 * 60 * 1000L) {
            SpUtil.getInstance().getDefault().putLong("lastPopAdTime", timeMillis);
            SpUtil.getInstance().getDefault().putInt("saveTime", 0);
        }
        int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0);
        saveTime++;
        SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);
        // Within one window the ad is tried on the 1st, 4th and 7th save; for example the 2nd, 3rd
        // and 8th saves open the result at once.
        if (saveTime == 1 || saveTime == 4 || saveTime == 7) {
            // A false return means no ad was shown, so the result opens here; on true this method
            // does not open it and leaves the rest to the MosaicCallback built with this activity.
            if (!AdManager.getInstance().showPopAd(mainContainer, null, new MosaicCallback(this))) {
                openResult();
            }
        } else {
            openResult();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mosaic);
        ButterKnife.bind(this);

        //区分[是否是刘海屏]
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override       //   @param notchInfo  包含 是否是刘海屏，以及刘海屏的区域
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("MosaicActivity", "Is this screen notch? " + notchInfo.hasNotch);
                // Each notch rect sets topLayout's top margin to that rect's bottom, so with
                // several rects the last one wins.
                if (notchInfo.hasNotch) {
                    for (Rect r : notchInfo.notchRects) {
                        Log.i("MosaicActivity", "notch screen Rect =  " + r.toShortString());

                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        linearParams.topMargin = r.bottom;
                        topLayout.setLayoutParams(linearParams);
                    }

                }


            }
        });

        Intent intent = getIntent();
        // -1 marks a missing id; the project then stays null and the activity finishes at once.
        long id = intent.getLongExtra("projectId", -1);

        type = intent.getIntExtra("type", 0);
        imagePath = intent.getStringExtra("imagePath");

        if (id != -1) {
            project = DataManager.getInstance().findProject(id);
        }
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        // ivSource holds the shared work bitmap and is only made visible while the compare button
        // is held.
        ivSource.setImageBitmap(RetouchHelper.instance.workBitmap);

        // Posting to container waits for layout so its width and height are real; reading bounds
        // and decoding run off the main thread.
        container.post(() -> TaskRunner.runInBackground(() -> {
            BitmapFactory.Options options = BitmapUtils2.readBounds(imagePath);
            // Ratio from the file's bounds only, without decoding; for example a 4000x3000 file
            // gives 1.333.
            float ratio = 1f * options.outWidth / options.outHeight;
            fitRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            Log.d("MosaicActivity", "onCreate: rect " + fitRect.width + "  " + fitRect.height);

            // ivSource gets its own frame from the work bitmap's ratio, which can differ from the
            // file's.
            float ratio2 = 1f * RetouchHelper.instance.workBitmap.getWidth() / RetouchHelper.instance.workBitmap.getHeight();
            FrameUtils.FloatRect localRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio2);
            ViewGroup.LayoutParams lps = ivSource.getLayoutParams();
            lps.width = (int) localRect.width;
            lps.height = (int) localRect.height;
            // Layout params are applied on the main thread; ivSource uses the work-bitmap frame,
            // the other two use fitRect.
            TaskRunner.runOnMainThread(() -> {
                ViewGroup.LayoutParams lps1 = ivImage.getLayoutParams();
                lps1.width = (int) fitRect.width;
                lps1.height = (int) fitRect.height;
                ivImage.setLayoutParams(lps1);
                ivSource.setLayoutParams(lps);
                mosaicView.setLayoutParams(lps1);
            });

            // Decoded to the project's temp size; mosaicView gets the bitmap plus the displayed
            // frame size it is shown at.
            bitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            mosaicView.setImage(bitmap, (int) fitRect.width, (int) fitRect.height);
            TaskRunner.runOnMainThread(() -> {
                if (ivImage != null) {
                    ivImage.setImageBitmap(bitmap);
                }
            });

        }));


        setupListeners();
        selectTab(0);
    }


    /**
     * Throws away all edits: zoom and pan reset, the work bitmap is recycled unless it is the
     * source itself, the work bitmap points back to the source, that is shown, and all strokes are
     * cleared. redraw and drawAgain are returned to the caller in finishWithResult.
     */
    private void redrawProject() {
        redraw = true;
        drawAgain = false;
        ProjectState.applyProjectSize(project);
        resetView();
        // The identity check keeps the source bitmap alive, since it becomes the work bitmap on
        // the next line.
        if (RetouchHelper.instance.workBitmap != RetouchHelper.instance.sourceBitmap) {
            if (RetouchHelper.instance.workBitmap != null && !RetouchHelper.instance.workBitmap.isRecycled()) {
                RetouchHelper.instance.workBitmap.recycle();
            }
        }
        RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        showBitmap(RetouchHelper.instance.sourceBitmap);
        mosaicView.clearAll();
    }

    /**
     * Recomputes fitRect from the new bitmap and gives all three views the same size, unlike
     * onCreate where ivSource follows the work bitmap.
     */
    private void showBitmap(Bitmap bitmap) {
        float ratio = 1f * bitmap.getWidth() / bitmap.getHeight();
        fitRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
        Log.d("MosaicActivity", "onCreate: rect " + fitRect.width + "  " + fitRect.height);
        ViewGroup.LayoutParams lps1 = ivImage.getLayoutParams();
        lps1.width = (int) fitRect.width;
        lps1.height = (int) fitRect.height;
        ivImage.setLayoutParams(lps1);
        ivSource.setLayoutParams(lps1);
        mosaicView.setLayoutParams(lps1);

        // The old decoded bitmap is recycled only when a different object replaces it; from
        // redrawProject this is the source bitmap, which onDestroy later skips recycling.
        if (this.bitmap != bitmap) {
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
        }
        this.bitmap = bitmap;
        mosaicView.setImage(bitmap, (int) fitRect.width, (int) fitRect.height);

        ivImage.setImageBitmap(this.bitmap);
        ivSource.setImageBitmap(this.bitmap);
    }


    /**
     * Puts zoom and pan back to identity on both transformed views and in ProjectState, and hides
     * the reset button until the next zoom.
     */
    private void resetView() {
        tvToast.hide();
        ProjectState.zoomDelta = 0f;
        ProjectState.panX = 0f;
        ProjectState.panY = 0f;
        ivReset.setVisibility(View.INVISIBLE);
        mosaicView.setTranslationX(0f);
        mosaicView.setTranslationY(0f);
        ivImage.setTranslationX(0f);
        ivImage.setTranslationY(0f);
        mosaicView.setScaleX(1f);
        mosaicView.setScaleY(1f);
        ivImage.setScaleX(1f);
        ivImage.setScaleY(1f);
    }

    /**
     * scale is a delta added to the current scaleX, not a factor. Example: scaleX 1.0 with delta
     * 0.25 gives 1.25, shown as 125%, zoomDelta 0.25 and the reset button not selected; a delta of
     * -0.95 gives -0.05, which is clamped up to 0.1.
     */
    private void applyZoom(float scale) {
        // A NaN delta is dropped so it cannot spread into the view scales.
        if (Float.isNaN(scale)) {
            return;
        }

        float _scaleX = mosaicView.getScaleX() + scale;
        float s = Math.min(Math.max(MIN_SCALE, _scaleX), MAX_SCALE);
        ivReset.setVisibility(View.VISIBLE);
        // The percent is truncated, so for example 1.004 reads as 100 and counts as full scale,
        // storing zoomDelta 0 even though the view keeps 1.004.
        int scalePercent = (int) (100 * s);
        // The reset button is marked selected at or below 100% and unselected above it.
        if (scalePercent > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + (int) (100 * s) + "%");
        if (scalePercent == 100) {
            ProjectState.zoomDelta = 0f;
            if (!atFullScale) {
                atFullScale = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = s - 1f;
            atFullScale = false;
        }

        mosaicView.setScaleX(s);
        mosaicView.setScaleY(s);
        ivImage.setScaleX(s);
        ivImage.setScaleY(s);
    }


    // 偏移 处理
    //传递数值 是 要偏移 的距离//
    // 返回值: 0 未吸附, 1 水平居中吸附, 2 垂直居中吸附
    private int applyTranslation(float tx, float ty) {
        //taxX  代表手机 一个手指触碰后滑动 x 轴的值
        float taxX = mosaicView.getTranslationX() + tx;
        //taxY  代表手机 一个手指触碰后滑动 y 轴的值
        float taxY = mosaicView.getTranslationY() + ty;

        // The snap target is the centre of tabContent, while the image centre is mosaicView's
        // layout position plus the new translation, using integer halves.
        final int halfW = tabContent.getWidth() / 2;
        final int halfH = tabContent.getHeight() / 2;

        float snap = DisplayUtils.dpToPx(10f);

        // Example: left 0, width 1000, halfW 540 and taxX 35 give a centre of 535; on a screen
        // where 10dp is 30px, |535-540| is under 30, so taxX becomes 540-500-0 = 40.
        float imgCenterX = mosaicView.getLeft() + mosaicView.getWidth() / 2 + taxX;
        float imgCenterY = mosaicView.getTop() + mosaicView.getHeight() / 2 + taxY;

        int snapped = 0;

        if (Math.abs(imgCenterX - halfW) < snap) {
            taxX = halfW - mosaicView.getWidth() / 2 - mosaicView.getLeft();
            snapped = 1;
        }
        if (Math.abs(imgCenterY - halfH) < snap) {
            taxY = halfH - mosaicView.getHeight() / 2 - mosaicView.getTop();
            // When both axes snap the result is 2, since the vertical check runs last.
            snapped = 2;
        }
        // Both views get the same translation so the image and its mosaic stay aligned.
        mosaicView.setTranslationX(taxX);
        mosaicView.setTranslationY(taxY);
        ivImage.setTranslationX(taxX);
        ivImage.setTranslationY(taxY);

        return snapped;
    }


    //点击了  教程 图标  ，打开教程页面
    private void openGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
    }

    /**
     * Must run before selectTab, which reads the mode lists filled here; it also wires the seek
     * bar, undo/redo state, comparison and touch routing.
     */
    private void setupListeners() {
        loadingDialog = new LoadingDialog(this);

        modeImageViews = new ArrayList<>(3);
        modeTextViews = new ArrayList<>(3);
        modeImageViews.add(ivMosaicSelect1);
        modeTextViews.add(tvMosaic1);

        setupSeekBar();

        ivUndo.setSelected(false);
        ivRedo.setSelected(false);
        mosaicView.setCallback(new MosaicView.MosaicCallback() {

            @Override
            public void onHistoryChanged() {
                // Once nothing can be undone, mosaicApplied is cleared so back and save skip their
                // analytics events.
                if (!mosaicView.canUndo()) {
                    ProjectState.mosaicApplied = false;
                }
                // The selected state marks undo and redo as available.
                ivUndo.setSelected(mosaicView.canUndo());
                ivRedo.setSelected(mosaicView.canRedo());
            }

            @Override
            public void onStrokeStarted() {
                // Each stroke start marks the project unsaved and sets drawAgain for the returned
                // result.
                drawAgain = true;
                ProjectState.mosaicApplied = true;
                project.saved = false;
            }
        });


        // 视图 的内容 ，点击后 呈现原本的 数据，也就是 原图 对应的视图内容
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The original shows only while the press is down or moving; any other action,
                // including up and cancel, restores the edit views. Returning true keeps the
                // events coming.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    ivSource.setVisibility(View.VISIBLE);
                    mosaicView.setVisibility(View.INVISIBLE);
                    ivImage.setVisibility(View.INVISIBLE);
                } else {
                    ivSource.setVisibility(View.INVISIBLE);
                    mosaicView.setVisibility(View.VISIBLE);
                    ivImage.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {

            @Override
            public void onMultiTouchStart() {

            }

            @Override
            public void onMultiTouchEnd() {

            }

            @Override
            public void onScale(float scaleValue) {
                //缩放
                applyZoom(scaleValue);
            }

            @Override
            public int onMultiTouchMove(float tx, float ty) {
                //applyTranslation  移动
                return applyTranslation(tx, ty);
            }

            //旋转
            @Override
            public boolean onRotate(float degree) {
                // Rotation is not supported and is reported as not handled.
                return false;
            }
        };
        touchPointView.touchListener = new TouchPointView.TouchListener() {

            @Override
            public void onTouchDown(PointF p) {
                // The point is converted in place before the stroke call; the same is done for up
                // and move.
                toMosaicCoords(p);
                mosaicView.startStroke(p.x, p.y);
            }

            @Override
            public void onTouchUp(PointF p) {
                toMosaicCoords(p);
                mosaicView.endStroke(p.x, p.y);
            }

            @Override
            public void onTouchMove(PointF p) {
                toMosaicCoords(p);
                mosaicView.moveStroke(p.x, p.y);
            }
        };
    }


    /**
     * Progress sets the pen or eraser size depending on the current mode, and the radius preview
     * is visible only while the bar is dragged.
     */
    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //根据当前模式 设置画笔 或 橡皮擦 的大小
                if (mosaicView.getMode() == MosaicView.DrawMode.DRAW) {
                    mosaicView.setPenSizeProgress(progress);
                    radiusView.setSize(mosaicView.getPenSize());
                } else {
                    mosaicView.setEraserSizeProgress(progress);
                    radiusView.setSize(mosaicView.getEraserSize());
                }
            }

            //开始滚动
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusView.setVisibility(View.INVISIBLE);
            }
        });
        //进度配置
        seekBar.setProgress(50);
        //隐藏 半径预览
        radiusView.setVisibility(View.INVISIBLE);
        radiusView.color = 0xAADDFF00;
        radiusView.hasPadding = false;
        // The preview starts at the pen size, matching the progress just set.
        radiusView.setSize(mosaicView.getPenSize());

    }


    /**
     * Maps a point in the same space as fitRect into mosaicView's unscaled coordinates by undoing
     * its centred scale and translation. Example: fitRect x 0, y 100, 1000x800, scale 2, no
     * translation, touch (600,500): minus the origin gives (600,400), minus the half size gives
     * (100,0), plus the scaled half size gives (1100,800), divided by 2 gives (550,400).
     */
    private void toMosaicCoords(PointF p) {
        p.x = p.x - fitRect.x;
        p.y = p.y - fitRect.y;

        p.x = p.x - fitRect.width / 2;
        p.y = p.y - fitRect.height / 2;

        // 显示视图 的偏移 transX 尽量值为 0
        p.x = p.x - mosaicView.getTranslationX();
        p.y = p.y - mosaicView.getTranslationY();

        p.x = (float) (p.x + fitRect.width * mosaicView.getScaleX() / 2.0);
        p.y = (float) (p.y + fitRect.height * mosaicView.getScaleY() / 2.0);

        p.x = p.x / mosaicView.getScaleX();
        p.y = p.y / mosaicView.getScaleY();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save and exit as the back button instead of the default
        // finish.
        if (ProjectState.mosaicApplied) {
            EventLogger.log("主编辑页面_马赛克_确定");
        }
        saveAndExit();
    }

    /**
     * Merges on a background thread and writes the result to the .temp folder under a timestamp
     * name, then closes the dialog and returns the path. When there is no merge it finishes with
     * no result set.
     */
    private void saveAndExit() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        TaskRunner.runInBackground(() -> {
            Bitmap mergedBitmap = createMergedBitmap();
            if (mergedBitmap != null) {
                String imagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
                FileUtils.saveBitmap(mergedBitmap, imagePath);
                TaskRunner.runOnMainThread(() -> {
                    loadingDialog.dismiss();
                    finishWithResult(imagePath);
                });
                // The main-thread task only carries the path, so the merged bitmap can be recycled
                // here.
                if (mergedBitmap != null && !mergedBitmap.isRecycled()) {
                    mergedBitmap.recycle();
                }
            } else {
                TaskRunner.runOnMainThread(() -> {
                    loadingDialog.dismiss();
                    finish();
                });
            }
        });
    }


    /**
     * With a null project nothing happens and the activity stays open; otherwise RESULT_OK carries
     * the path and both redraw flags.
     */
    private void finishWithResult(String imagePath) {
        if (project != null) {
            Intent result = new Intent();
            result.putExtra("imagePath", imagePath);
            result.putExtra("redraw", redraw);
            result.putExtra("drawAgain", drawAgain);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @OnClick({R.id.ivReDraw, R.id.ivUndo, R.id.ivRedo, R.id.ivHome, R.id.btnMosaic1, R.id.ivSave, R.id.ivReset, R.id.ivTutorial, R.id.btnBack})
    public void onClick(View view) {

        // Routes all bound toolbar buttons; only btnBack, ivHome and ivSave leave this screen.
        switch (view.getId()) {

            case R.id.btnBack:
                if (ProjectState.mosaicApplied) {
                    EventLogger.log("主编辑页面_马赛克_确定");
                }
                saveAndExit();
                break;
            case R.id.btnMosaic1:
                selectTab(0);
                break;

            case R.id.ivHome:
                // Unsaved work asks for confirmation first; in neither case is this activity
                // finished.
                if (!project.saved) {
                    TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                            getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(MosaicActivity.this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });
                } else {
                    Intent intent = new Intent(this, MainActivity.class);

                    startActivity(intent);
                }

                break;
            case R.id.ivReDraw:
                // Redraw always asks for confirmation, whether or not anything was drawn.
                TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                        getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    redrawProject();
                    tipsDialog.dismiss();
                });
                break;
            case R.id.ivSave:
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                if (ProjectState.mosaicApplied) {
                    EventLogger.log("主编辑页面_马赛克");
                }
                // Unlike saveAndExit, the merge runs here on the main thread before saveBitmap
                // moves the saving off it.
                saveBitmap(createMergedBitmap());
                break;
            case R.id.ivUndo:
                mosaicView.undo();

                break;
            case R.id.ivRedo:
                // Redo sets mosaicApplied directly, while undo relies on onHistoryChanged to clear
                // it.
                ProjectState.mosaicApplied = true;
                mosaicView.redo();

                break;
            case R.id.ivTutorial:
                openGuide();
                break;

            case R.id.ivReset:
                resetView();
                break;
        }
    }

    /**
     * Shows the indicator and selects the label at index i and hides or deselects the rest; with
     * one entry only index 0 has an effect.
     */
    private void selectTab(int i) {


        for (int j = 0; j < modeImageViews.size(); j++) {
            if (j == i) {
                modeImageViews.get(j).setVisibility(View.VISIBLE);
            } else {
                modeImageViews.get(j).setVisibility(View.INVISIBLE);
            }
        }
        for (int j = 0; j < modeTextViews.size(); j++) {
            if (j == i) {
                modeTextViews.get(j).setSelected(true);
            } else {
                modeTextViews.get(j).setSelected(false);
            }
        }


    }



    /**
     * Marking the project saved lets ivHome skip its confirmation, and the flag makes onResume
     * reset zoom and pan on return.
     */
    final void openResult() {
        project.saved = true;
        Intent i = new Intent(this, ResultActivity.class);
        i.putExtra("projectId", project.id);
        i.putExtra("type", type);
        startActivity(i);
        returnedFromResult = true;
    }


    /**
     * Draws this.bitmap at full size, then captures mosaicView and stretches the capture over the
     * same area; for example a 1080x810 view over a 4000x3000 bitmap is scaled about 3.7 times.
     * The capture stays in mosaicBitmap until the next merge or onDestroy.
     */
    private Bitmap createMergedBitmap() {
        Bitmap merged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
            mosaicBitmap.recycle();
        }
        mosaicBitmap = BitmapUtils2.captureView(mosaicView);
        Rect src = new Rect(0, 0, mosaicBitmap.getWidth(), mosaicBitmap.getHeight());
        RectF dst = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(mosaicBitmap, src, dst, null);

        return merged;
    }


    @Override
    protected void onResume() {
        super.onResume();
        tvToast.hide();
        // The flag is cleared first so the view resets only once per return from the result
        // screen.
        if (returnedFromResult) {
            returnedFromResult = false;
            resetView();
        }

    }


    @Override
    protected void onDestroy() {

        // The shared source bitmap is never recycled here, because RetouchHelper still holds it.
        if (bitmap != RetouchHelper.instance.sourceBitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
            mosaicBitmap.recycle();
        }
        // Bitmaps are recycled before super.onDestroy; mosaicView frees its own through
        // recycleBitmaps.
        mosaicView.recycleBitmaps();
        super.onDestroy();

    }
}
