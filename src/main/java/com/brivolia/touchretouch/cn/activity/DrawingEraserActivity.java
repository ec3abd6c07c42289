/*
 * Lets the user erase or restore parts of a painted layer over a background image, with the
 * strokes rendered in OpenGL on surfaceView and a zoomed view on the magnifier SurfaceView.
 * onCreate binds the views and looks up the project, then loadImage decodes the background on a
 * worker thread and waits on surfaceLatch, which onGlCreated and surfaceCreated each count down,
 * before initSubviews lays out the views and loads the textures on the GL thread. Touch handlers
 * convert finger positions to normalized image coordinates and post them to the GL thread, where
 * drawFrame runs the eraser pass into a frame buffer, feeds the result back as the next mask,
 * records undo entries and composites to screen. Saving sets pendingSave so the next drawFrame
 * renders at full size and calls saveResult while that buffer is bound. State is shared through
 * the StampEraserHelper.instance textures and undo stacks and through ProjectState statics for
 * brush settings and the view transform.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.MagnifierHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.StampEraserHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.edit.history.layer.LayerOp;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.LutRenderer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MagnifierRenderer;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CircleGradientColorView;
import com.brivolia.touchretouch.cn.view.MagnifierView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.analytics.EventLogger;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Renderer callbacks (onGlCreated, drawFrame, onFrameEnd) run with a GL context current and
 * are fed by surfaceView.postRunnable and sendTexture; the SurfaceHolder callbacks track the
 * magnifier's surface.
 */
public class DrawingEraserActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback {

    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.eraseBtn)
    View eraseBtn;
    @BindView(R.id.restoreBtn)
    View restoreBtn;
    @BindView(R.id.settingBtn)
    View settingBtn;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;
    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.ivSetting)
    ImageView ivSetting;
    @BindView(R.id.eraseTextView)
    TextView eraseTextView;
    @BindView(R.id.restoreTextView)
    TextView restoreTextView;
    @BindView(R.id.settingTextView)
    TextView settingTextView;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.tvSize)
    TextView tvSize;
    @BindView(R.id.tvOffset)
    TextView tvOffset;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.magnifierView)
    MagnifierView magnifierView;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.touchPointView)
    TouchPointView touchPointView;
    @BindView(R.id.redoContainer)
    View redoContainer;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;
    @BindView(R.id.offsetBigView)
    CircleGradientColorView offsetBigView;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;

    /**
     * On-screen rectangle the image is fit-centred into within container; set by loadImage and
     * setBackBitmap, and used by toImageCoords, the brush radius and the view layouts, so nothing
     * that reads it may run before loadImage has filled it.
     */
    FrameUtils.FloatRect imageRect;
    /**
     * Vertical gap in pixels between the finger and the brush point; the offset seek bar sets it
     * to imageRect.height times progress/200, so height 1000 and progress 40 gives 200.
     */
    float offsetY;

    String backImagePath;
    long projectId;
    private Project project;
    Bitmap backBitmap;
    /**
     * Copy of backBitmap scaled to imageRect; onFrameEnd uploads it once as the magnifier's
     * backdrop texture.
     */
    Bitmap maskBitmap;
    LoadingDialog initDialog;
    LoadingDialog saveDialog;
    TipsDialog tipsDialog;

    /**
     * Lower clamp (0.1) for zoomBy and for the magnifier scale in onFrameEnd; maxZoom is the upper
     * clamp.
     */
    static float minZoom = 7f / 70f;
    static float maxZoom = 8;


    /**
     * Created in setupGlParams around baseTexture; every sendTexture call passes it to ask
     * surfaceView for a new frame.
     */
    SurfaceTexture surfaceTexture;
    /**
     * drawFrame draws nothing until this is set, one second after initSubviews has loaded the
     * textures.
     */
    boolean surfaceReady = false;
    /**
     * Set by startSave and cleared at the start of saveResult; while set, drawFrame also renders
     * at full size into maskBuffer and saves.
     */
    boolean pendingSave = false;
    /**
     * True only for the ivSave path: saveResult then merges into the project and opens the result;
     * false writes a temp PNG and returns it to the caller.
     */
    boolean saveToProject = false;


    //***************** GL
    Bitmap previousBitmap = null;
    /**
     * -1 means the magnifier backdrop is not uploaded; onFrameEnd uploads maskBitmap lazily and
     * redrawFromOriginal deletes it and resets to -1 so the new image is uploaded.
     */
    private int bitmapTexture = -1;
    EraserFilter eraserRenderer;
    MaskCompositeFilter blendRenderer;
    /**
     * Target of each eraser pass; drawFrame swaps in a fresh buffer at the start of a stroke so
     * the before and after buffers stay distinct for undo.
     */
    FrameBuffer frameBuffer;
    /**
     * Sized to backBitmap and used only for the full-resolution save render.
     */
    FrameBuffer maskBuffer;
    LutRenderer overlayRenderer;
    //***************** GL


    boolean strokeStarted = false;
    /**
     * Set on touch up and cleared by drawFrame after it records the undo entry for the finished
     * stroke.
     */
    boolean stateChangePending = false;
    /**
     * Parallel to tabLabels: selectTab matches an icon to its label by index, so both lists must
     * be filled in the same order.
     */
    List<ImageView> tabIcons = new ArrayList<>();
    List<TextView> tabLabels = new ArrayList<>();

    /**
     * Which side the magnifier sits on; toggleMagnifierSide flips it and isNearMagnifier uses it
     * to locate the magnifier's centre.
     */
    private boolean magnifierOnLeft = true;

    /**
     * Passed on unchanged to ResultActivity as the "type" extra.
     */
    int projectType = 0;

    /**
     * The first surfaceCreated only stores the surface because onGlCreated forwards it; later
     * recreations must forward the new surface themselves.
     */
    private boolean firstSurfaceCreated = true;
    /**
     * Set by redrawFromOriginal and returned to the caller as the "redraw" extra.
     */
    private boolean redraw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_eraser);
        ButterKnife.bind(this);

        ///适配刘海屏
        NotchHelper.getInstance()
                .setDisplayInNotch(this);
        // Each reported notch rectangle pushes topLayout down to that rectangle's bottom edge;
        // with several rectangles the last one processed wins.
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("DrawingEraserActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    List<Rect> rects = notchInfo.notchRects;
                    for (Rect rect : rects) {
                        Log.i("DrawingEraserActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        lp.topMargin = rect.bottom;
                        topLayout.setLayoutParams(lp);
                    }
                }
            }
        });


        // Prepared before loadImage, which rejects the run if
        // StampEraserHelper.instance.blackBitmap is missing or zero-width.
        StampEraserHelper.instance.initBitmaps(null, 0, 0);
        tabIcons.add(ivErase);
        tabIcons.add(ivRestore);
        tabIcons.add(ivSetting);
        tabLabels.add(eraseTextView);
        tabLabels.add(restoreTextView);
        tabLabels.add(settingTextView);
        selectTab(ivErase);
        surfaceView.setOpaque(false);
        surfaceView.setRenderer(this);
        // Registering here makes surfaceCreated count down surfaceLatch, one of the two signals
        // loadImage waits for.
        magnifierView.getHolder().addCallback(this);


        backImagePath = getIntent().getStringExtra("backImagePath");
        projectId = getIntent().getLongExtra("projectId", -1);
        projectType = getIntent().getIntExtra("type", 0);

        // A missing project finishes the activity before loadImage is scheduled or the loading
        // dialog is shown.
        project = DataManager.getInstance().findProject(projectId);
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        // The small dot marks the finger position; both preview circles stay hidden until a touch
        // or a seek-bar drag shows them.
        offsetSmallView.hasPadding = false;
        offsetSmallView.color = 0xAADDFF00;
        offsetSmallView.setVisibility(View.INVISIBLE);
        offsetBigView.setVisibility(View.INVISIBLE);

        ivErase.setSelected(true);
        eraseTextView.setSelected(true);

        // loadImage measures container, which has no size until layout has run, so it is posted
        // with a delay instead of being called here.
        tabContent.postDelayed(() -> {
            loadImage();
        }, 48);

        // Stays up until initSubviews' delayed GL task finishes or showMemoryLimitError closes the
        // activity.
        initDialog = new LoadingDialog(this);
        initDialog.show();
    }

    @OnClick({R.id.eraseBtn, R.id.ivUndo, R.id.ivRedo, R.id.restoreBtn, R.id.ivHome, R.id.ivSave, R.id.settingBtn, R.id.ivTutorial, R.id.ivBack, R.id.ivReset, R.id.ivReDraw})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivRedo://重做
                EventLogger.b("主编辑页面_重做");
                redo();
                break;
            case R.id.ivUndo://撤销
                EventLogger.b("主编辑页面_撤销");
                undo();
                break;
            case R.id.ivHome:
                EventLogger.b("主编辑页面_首页");
                // An unsaved project asks for confirmation first; either way MainActivity is
                // started without finishing this activity.
                if (!project.saved) {
                    tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        tipsDialog.dismiss();
                    });
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.ivSave://保存并跳转到下一个页面
                EventLogger.b("主编辑页面_保存");
                // Must be set before startSave, because saveResult reads it on the GL thread to
                // pick the merge-and-open branch.
                saveToProject = true;
                startSave();
                break;
            case R.id.ivBack://保存并返回上一个页面
                // saveToProject stays false here, so saveResult writes a temp PNG and finishes
                // with RESULT_OK.
                startSave();
                break;
            case R.id.eraseBtn://擦除
                EventLogger.b("主编辑页面_印章_橡皮擦_擦除");
                selectErase();
                break;
            case R.id.restoreBtn://恢复
                EventLogger.b("主编辑页面_印章_橡皮擦_恢复");
                selectRestore();
                break;
            case R.id.settingBtn://设置
                EventLogger.b("主编辑页面_印章_橡皮擦_设置");
                selectSetting();
                break;
            case R.id.ivReset:
                EventLogger.b("主编辑页面_缩放_恢复尺寸");
                resetTransform();
                break;
            case R.id.ivTutorial:
                openTutorial();
                break;
            case R.id.ivReDraw:
                // After confirmation the image is reloaded from the source bitmap and the painted
                // mask is dropped.
                tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    redrawFromOriginal();
                    tipsDialog.dismiss();
                });
                break;
            default:
                break;
        }
    }

    /**
     * Maps a screen point to normalized image coordinates (0..1 across the image, y growing
     * downward), undoing the brush offset, the pan and the scale about the view centre. With
     * imageRect at (0,100) sized 1000x800, no pan and scale 2, the point (750,500) becomes (250,0)
     * after centring, (1250,800) after adding half the scaled size, and (0.625,0.5) after dividing
     * by 2000 and 1600.
     */
    private PointF toImageCoords(PointF screen) {
        PointF vec = new PointF(screen.x, screen.y);

        vec.x -= imageRect.x;
        vec.y -= imageRect.y;

        // Subtracting offsetY makes the brush act at the large preview circle, which
        // updateOffsetViews draws offsetY above the finger.
        vec.y -= offsetY;
        vec.x -= imageRect.width / 2;// center
        vec.y -= imageRect.height / 2;// center

        // Pan is removed while the point is still relative to the centre, so the scaling below
        // happens about the view's centre.
        vec.x -= surfaceView.getTranslationX();
        vec.y -= surfaceView.getTranslationY();

        // Adds half the scaled size back, so the point is now measured from the scaled image's
        // top-left corner.
        vec.x += imageRect.width * surfaceView.getScaleX() / 2;// center
        vec.y += imageRect.height * surfaceView.getScaleY() / 2;// center


        // Divides by the scaled width and height to get fractions, e.g. 250 px into a 1000 px
        // image at scale 2 gives 0.125.
        vec.x /= imageRect.width;
        vec.x /= surfaceView.getScaleX();
        vec.y /= imageRect.height;
        vec.y /= surfaceView.getScaleY();

        return vec;
    }

    private void bindTouchListeners() {
        // A second finger ends the current stroke and switches to pan and zoom; the magnifier and
        // brush previews are hidden.
        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                magnifierActive = false;
                magnifierView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                strokeStarted = false;
                // If the first finger moved less than 10dp before the second arrived, maskTexture
                // is set back to overlayTexture, the pre-stroke mask parked by drawFrame, so the
                // accidental dab disappears.
                surfaceView.postRunnable(() -> {
                    double distance = Math.pow(Math.pow(downPoint.x - lastPoint.x, 2) + Math.pow(downPoint.y - lastPoint.y, 2), 0.5);
                    Log.e("DrawingEraserActivity", "onDoubleDown: " + downPoint.toString() + lastPoint.toString() + distance);
                    // downPoint and lastPoint are written by the touch handlers on the UI thread
                    // and read here on the GL thread.
                    if (distance < DisplayUtils.dpToPx(10)) {
                        StampEraserHelper.instance.maskTexture = StampEraserHelper.instance.overlayTexture;
                    }
                    // Clearing the current point before redrawing stops the eraser from stamping
                    // again at the last position.
                    eraserRenderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            // Rotation is consumed but not applied; only scale and translation change the view.
            @Override
            public boolean onRotate(float radian) {
                return true;
            }

            @Override
            public void onScale(float factor) {
                zoomBy(factor);
            }

            // Returns the snap bits from translateSnapped to TouchPointView.
            @Override
            public int onMultiTouchMove(float dx, float dy) {
                return translateSnapped(dx, dy);
            }

            @Override
            public void onMultiTouchEnd() {
                // A zero zoomDelta means the zoom is at 100%; in that case the pan is discarded too
                // and the view recentres.
                if (ProjectState.zoomDelta != 0) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                // Undo and redo controls come back once the gesture ends; onTouchDown hides them
                // during a stroke.
                redoContainer.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
            }
        };

        // Single-finger handlers drive the stroke: down starts it, move feeds points, and up
        // schedules the undo record.
        touchPointView.touchListener = new TouchPointView.TouchListener() {
            @Override
            public void onTouchDown(PointF point) {
                EventLogger.b("主编辑页面_放大镜");
                magnifierActive = true;
                ivReset.setVisibility(View.INVISIBLE);
                redoContainer.setVisibility(View.INVISIBLE);

                // Any stroke marks the project unsaved, so the Home button asks for confirmation
                // afterwards.
                project.saved = false;

                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                downPoint = point;
                lastPoint = point;
                // drawFrame consumes this on its next frame to park the pre-stroke mask and buffer
                // before any dab is drawn.
                strokeStarted = true;
                updateOffsetViews(point.x, point.y);
                PointF vector = toImageCoords(point);
                // The magnifier uses a bottom-up y axis, so y is flipped against the view height;
                // with a height of 800 and a normalized y of 0.25 the centre y is 600.
                MagnifierHelper.instance.setCenter(vector.x * imageRect.width, surfaceView.getHeight() - vector.y * imageRect.height);

                // A finger close to the magnifier makes it jump to the other side so it does not
                // cover the stroke.
                if (isNearMagnifier(point)) {
                    toggleMagnifierSide();
                }
                // The first task moves the eraser point and renders the stroke; the second, queued
                // after it, triggers the magnifier refresh.
                surfaceView.postRunnable(() -> {
                    eraserRenderer.setCurrPoint(vector);
                    surfaceView.sendTexture(surfaceTexture);
                });
                // 触发刷新magnifier
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }

            @Override
            public void onTouchMove(PointF point) {
                lastPoint = point;
                updateOffsetViews(point.x, point.y);
                PointF vector = toImageCoords(point);
                // The magnifier only appears once the finger moves; a plain tap leaves it hidden.
                magnifierView.setVisibility(View.VISIBLE);
                MagnifierHelper.instance.setCenter(
                        vector.x * imageRect.width,
                        surfaceView.getHeight() - vector.y * imageRect.height
                );
                if (isNearMagnifier(point)) {
                    toggleMagnifierSide();
                }
                surfaceView.postRunnable(() -> {
                    eraserRenderer.setCurrPoint(vector);
                    surfaceView.sendTexture(surfaceTexture);
                });
                // 触发刷新magnifier
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }

            // Ends the stroke: restores the controls, keeps the reset button only when zoomed, and
            // flags the frame that records the undo entry.
            @Override
            public void onTouchUp(PointF point) {
                magnifierActive = false;
                if (ProjectState.zoomDelta != 0) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                redoContainer.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                // Set before the post below so the frame it requests records the finished stroke,
                // using the mode active in eraserRenderer at that time.
                stateChangePending = true;
                surfaceView.postRunnable(() -> {
                    eraserRenderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });
                magnifierView.setVisibility(View.INVISIBLE);
            }
        };

        // One bar serves two settings: brush hardness while the settings tab is selected, brush
        // size otherwise.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ivSetting.isSelected()) {
                    ProjectState.defaultStrength = progress;
                    // Hardness is progress divided by 100, so 60 gives 0.6 for both the preview
                    // circle and the eraser.
                    float realHardness = progress / 100f;
                    offsetBigView.setHardness(realHardness);
                    surfaceView.postRunnable(() -> {
                        eraserRenderer.setHardness(realHardness);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                } else {
                    ProjectState.defaultSize = progress;
                    // Radius as a fraction of image width: progress 0 gives 0.01, 80 gives 0.11
                    // and 100 gives 0.135. With a 1000 px wide image and progress 80 the preview
                    // radius is 110 px and the eraser gets 110 divided by the view width.
                    float p = 0.01f + progress / 800f;
                    offsetBigView.setRadius((int) (imageRect.width * p));
                    // The preview is drawn at the middle of tabContent while dragging so the user
                    // can see the new size.
                    updateOffsetViews(tabContent.getWidth() / 2f, tabContent.getHeight() / 2f);
                    float val = (imageRect.width * p) / surfaceView.getWidth();
                    surfaceView.postRunnable(() -> eraserRenderer.setRadius(val));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ivSetting.isSelected()) {
                    EventLogger.b("主编辑页面_印章_橡皮擦_设置_硬度");
                } else {
                    EventLogger.b("主编辑页面_尺寸");
                }
                Log.e("DrawingEraserActivity", "onStartTrackingTouch: ");
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                Log.e("DrawingEraserActivity", "onStopTrackingTouch: ");
            }
        });
        // Listener is attached first so a restored value that differs from the current progress is
        // applied through onProgressChanged.
        radiusSeekBar.setProgress(ProjectState.defaultSize);

        // One bar serves two settings: opacity while the settings tab is selected, finger offset
        // otherwise.
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ivSetting.isSelected()) {
                    ProjectState.maxStrength = progress;
                    // easeCurve leaves values above 0.3 unchanged and maps 0..0.3 onto 0.2..0.3,
                    // so opacity never falls below 0.2; progress 15 gives 0.2125.
                    float real = easeCurve(progress / 100f, 0.3f, 0.2f);
                    offsetBigView.setOpacity(real);
                    surfaceView.postRunnable(() -> {
                        eraserRenderer.setAlpha(real);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                } else {
                    ProjectState.offset = progress;
                    // Offset is up to half the image height: progress 100 on an 800 px image puts
                    // the brush 400 px above the finger.
                    offsetY = imageRect.height * ((progress / 100f) * 0.5f);
                    updateOffsetViews(tabContent.getWidth() / 2f, tabContent.getHeight() / 2f);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ivSetting.isSelected()) {
                    EventLogger.b("主编辑页面_印章_橡皮擦_设置_不透明度");
                } else {
                    EventLogger.b("主编辑页面_偏移");
                }

                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                offsetBigView.postInvalidate();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
            }
        });
        // Applies the stored offset through the listener registered above.
        offsetSeekBar.setProgress(ProjectState.offset);
        // Press-and-hold comparison: while held, imageView shows the working bitmap and the
        // rendered layers are hidden.
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN and MOVE keep the comparison visible; any other action, including UP and
                // CANCEL, switches back to the rendered view.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    imageView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.INVISIBLE);
                    backImageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    surfaceView.setVisibility(View.VISIBLE);
                    backImageView.setVisibility(View.VISIBLE);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EventLogger.b("主编辑页面_对比");
                }
                // Returning true keeps this view receiving the rest of the gesture, so MOVE and UP
                // arrive here.
                return true;
            }
        });

        // These handlers swap the mask and frame buffer on the GL thread. beforeTextureId and
        // beforeFrameBuffer hold the state before a stroke; afterTextureId and afterFrameBuffer
        // hold the state after. A missing beforeFrameBuffer is replaced by an empty FrameBuffer so
        // drawFrame always has one to bind.
        StampEraserHelper.instance.eraseHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    frameBuffer = op.beforeFrameBuffer;
                    if (frameBuffer == null) {
                        frameBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void redoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    Log.e("DrawingEraserActivity", "onUndo: " + op.beforeTextureId);
                    frameBuffer = op.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };
        // Same body as eraseHandler; kept in its own slot of StampEraserHelper.
        StampEraserHelper.instance.restoreHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    frameBuffer = op.beforeFrameBuffer;
                    if (frameBuffer == null) {
                        frameBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void redoEntry(LayerOp op) {
                Log.e("DrawingEraserActivity", "onUndo: " + op.beforeTextureId + "," + op.afterTextureId);
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    frameBuffer = op.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };
        // Same body as eraseHandler; drawFrame itself records only erase and restore entries.
        StampEraserHelper.instance.reverseHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    frameBuffer = op.beforeFrameBuffer;
                    if (frameBuffer == null) {
                        frameBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void redoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    frameBuffer = op.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };

        // Posted to the UI thread so the helper may report from any thread; each button's selected
        // state is set to the inverse of the reported flag.
        StampEraserHelper.instance.stateListener = new StampEraserHelper.UndoStateListener() {
            @Override
            public void onUndoStateChanged(boolean canUndo) {
                runOnUiThread(() -> ivUndo.setSelected(!canUndo));
            }

            @Override
            public void onRedoStateChanged(boolean canRedo) {
                runOnUiThread(() -> ivRedo.setSelected(!canRedo));
            }
        };
    }


    private void initSubviews() {
        // backImageView and surfaceView are placed exactly over imageRect so the painted layer
        // lines up with the background.
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        lp3.leftMargin = imageRect.xInt();
        lp3.topMargin = imageRect.yInt();
        lp3.width = imageRect.wInt();
        lp3.height = imageRect.hInt();
        backImageView.setLayoutParams(lp3);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageRect.wInt(), imageRect.hInt());
        lp.leftMargin = imageRect.xInt();
        lp.topMargin = imageRect.yInt();
        surfaceView.setLayoutParams(lp);

        // Decodes the project image at project size only when no working bitmap exists yet;
        // workBitmap then refers to the same object as sourceBitmap.
        if (RetouchHelper.instance.workBitmap == null) {
            RetouchHelper.instance.sourceBitmap = BitmapUtils2.decodeFileToSize(
                    project.getImagePath(),ProjectState.projectWidth,ProjectState.projectHeight,false);
            RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        }
        // The comparison view is sized from the working bitmap's own aspect ratio, fit-centred in
        // container.
        float pRatio = RetouchHelper.instance.workBitmap.getWidth() / (float) RetouchHelper.instance.workBitmap.getHeight();
        FrameUtils.FloatRect rect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), pRatio);


        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = (int) rect.width;
        layoutParams.height = (int) rect.height;

        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);
        backImageView.setImageBitmap(backBitmap);

        // Read before resetTransform, which zeroes these ProjectState fields.
        float savedZoom = ProjectState.zoomDelta;
        float savedPanX = ProjectState.panX;
        float savedPanY = ProjectState.panY;
        resetTransform();

        // Restores the transform stored by saveResult. resetTransform above sets the scale to 1,
        // so adding zoomDelta gives back the saved scale, e.g. 0.5 restores 1.5. The two
        // translations are then replayed and may snap to the centre.
        if (savedZoom != 0) {
            zoomBy(savedZoom);
            ivReset.setVisibility(View.VISIBLE);
            translateSnapped(savedPanX, savedPanY);
        }

        // Initial preview radius is 3.5% of the image width, e.g. 35 px for 1000 px; a size change
        // on the seek bar replaces it.
        offsetBigView.setRadius((int) (imageRect.width * 0.035));
        offsetSmallView.setRadius(DisplayUtils.dpToPx(3));
        offsetBigView.setHardness(ProjectState.defaultStrength / 100f);
        float real = easeCurve(ProjectState.maxStrength / 100f, 0.3f, 0.2f);
        offsetBigView.setOpacity(real);

        // Runs on the GL thread. The mask starts as the black bitmap's texture, and setupGlParams
        // must run before sendTexture because it creates surfaceTexture.
        surfaceView.postRunnableDelayed(() -> {
            StampEraserHelper.instance.baseTexture = TextureUtils.loadTexture(StampEraserHelper.instance.sourceBitmap, -1, false);
            StampEraserHelper.instance.resultTexture = TextureUtils.loadTexture(StampEraserHelper.instance.blackBitmap, -1, false);
            StampEraserHelper.instance.sourceTexture = TextureUtils.loadTexture(StampEraserHelper.instance.transparentBitmap, -1, false);
            StampEraserHelper.instance.maskTexture = StampEraserHelper.instance.resultTexture;
            Log.e("DrawingEraserActivity", "initSubviews:1 surfaceView" + Thread.currentThread());

            // Passing true puts the eraser in mode 0, erase, to match the selected Erase tab.
            setupGlParams(true);

            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, imageRect.wInt(), imageRect.hInt());
            surfaceView.sendTexture(surfaceTexture);
            // drawFrame stays blocked for a further second after the textures are loaded; then the
            // first real frame is requested and the dialog is closed.
            TaskRunner.runOnMainThreadDelayed(() -> {
                surfaceReady = true;
                surfaceView.sendTexture(surfaceTexture);
                initDialog.dismiss();
            }, 1000);
        }, 48);


        // Listeners are bound last because they and the seek-bar setProgress calls read imageRect
        // and the preview views sized above.
        bindTouchListeners();
    }

    /**
     * Runs on the GL thread from drawFrame while maskBuffer is bound, so captureBitmap reads the
     * full-size composite.
     */
    private void saveResult() {
        Bitmap maskBitmap = captureBitmap();
        pendingSave = false;
        // A failed capture closes the dialog and shows a message; the activity stays open.
        if (maskBitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Draws the background first, then the captured layer stretched over the whole background,
        // and saves that merged bitmap into the project.
        if (saveToProject) {
            Bitmap temp = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), backBitmap.getConfig());

            Canvas c = new Canvas(temp);
            c.drawBitmap(backBitmap, 0, 0, null);
            c.drawBitmap(maskBitmap,
                    new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                    new RectF(0, 0, backBitmap.getWidth(), backBitmap.getHeight()),
                    null
            );


            saveToProject = false;

            // Both bitmaps are recycled right after saving; only the project copy is kept.
            project.saveProject(temp);
            if (!temp.isRecycled()) {
                temp.recycle();
            }
            if (!maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }

            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }

                // Ad frequency for users without access: the counter resets once more than 24
                // hours have passed since the stored reset time, and the 1st, 4th and 7th save in
                // that window try a pop-up ad. If it shows, DrawingEraserCallback takes over
                // instead of openResult here.
                if (!VipManager.hasAccess()
                ) {
                    long currentTime = System.currentTimeMillis();
                    long last = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L);
                    // The stored time only moves when the window expires, so each 24-hour window
                    // is counted from the first save after the previous one ended.
                    if (currentTime - last > 1000L * 60 * 60 * 24) {
                        SpUtil.getInstance().getDefault().putLong("lastPopAdTime", currentTime);
                        SpUtil.getInstance().getDefault().putInt("saveTime", 0);
                    }
                    int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0);
                    saveTime++;
                    SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);
                    // With eight saves in a window, ads are tried on saves 1, 4 and 7.
                    if (saveTime == 1 || saveTime == 4 || saveTime == 7) {
                        if (AdManager.getInstance().showPopAd(mainContainer, null,
                                new DrawingEraserCallback(DrawingEraserActivity.this))) {
                            return;
                        }
                    }
                }
                openResult();

            });


        } else {
            // The captured layer is written to a timestamped PNG in the ".temp" subdirectory and
            // its path is returned to the caller.
            String imagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ".png";
            FileUtils.saveBitmap(maskBitmap, imagePath);

            // The PNG now holds the capture, so the bitmap is recycled here.
            if (previousBitmap != null && !previousBitmap.isRecycled()) {
                previousBitmap.recycle();
            }
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }

            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                // The view transform is stored for the next entry: zoomDelta is scale minus one,
                // panX and panY the translation. initSubviews reads them back in the same roles.
                ProjectState.zoomDelta = surfaceView.getScaleX() - 1;
                ProjectState.panX = surfaceView.getTranslationX();
                ProjectState.panY = surfaceView.getTranslationY();


                // The intent only carries the result data; setResult and finish return it to the
                // activity that started this one.
                Intent intent = new Intent(this, DrawingActivity.class);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("redraw", redraw);
                setResult(RESULT_OK, intent);
                finish();

            });
        }
    }

    /**
     * Leaving the settings tab stores hardness and opacity from the bars before switching, because
     * once selectTab runs the listeners treat the bars as size and offset again.
     */
    private void selectErase() {
        if (ivErase.isSelected()) return;

        // The order matters: selectTab first, then setProgress, so the restored size and offset
        // values go through the size/offset branches of the listeners.
        if (ivSetting.isSelected()) {
            tvSize.setText(R.string.Size);
            tvOffset.setText(R.string.Offset);
            ProjectState.defaultStrength = radiusSeekBar.getProgress();
            ProjectState.maxStrength = offsetSeekBar.getProgress();
            selectTab(ivErase);
            radiusSeekBar.setProgress(ProjectState.defaultSize);
            offsetSeekBar.setProgress(ProjectState.offset);
        } else {
            selectTab(ivErase);
        }

        // Mode 0 is erase; drawFrame records strokes in this mode with recordErase.
        surfaceView.postRunnable(() -> {
            eraserRenderer.resetCurrPoint();
            eraserRenderer.setMode(0);
        });
    }

    /**
     * Mirror of selectErase that sets mode 1; any non-zero mode is recorded as a restore by
     * drawFrame.
     */
    private void selectRestore() {
        if (ivRestore.isSelected()) return;

        if (ivSetting.isSelected()) {
            tvSize.setText(R.string.Size);
            tvOffset.setText(R.string.Offset);
            ProjectState.defaultStrength = radiusSeekBar.getProgress();
            ProjectState.maxStrength = offsetSeekBar.getProgress();
            selectTab(ivRestore);
            radiusSeekBar.setProgress(ProjectState.defaultSize);
            offsetSeekBar.setProgress(ProjectState.offset);
        } else {
            selectTab(ivRestore);
        }

        surfaceView.postRunnable(() -> {
            eraserRenderer.resetCurrPoint();
            eraserRenderer.setMode(1);
        });
    }

    /**
     * Stores size and offset before the bars are reused; selectTab runs first so the setProgress
     * calls below are read as hardness and opacity.
     */
    private void selectSetting() {
        if (ivSetting.isSelected()) return;

        selectTab(ivSetting);
        tvSize.setText(R.string.Hardness);
        tvOffset.setText(R.string.Opacity);
        ProjectState.defaultSize = radiusSeekBar.getProgress();
        ProjectState.offset = offsetSeekBar.getProgress();
        radiusSeekBar.setProgress(ProjectState.defaultStrength);
        offsetSeekBar.setProgress(ProjectState.maxStrength);
    }

    /**
     * After returning from ResultActivity the view is reset to 100% once; a frame is requested so
     * the layer is redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resultLaunched) {
            resetTransform();
            resultLaunched = false;
        }
        tvToast.hide();

        if (surfaceView != null && surfaceTexture != null) {
            surfaceView.sendTexture(surfaceTexture);
        }
    }

    /**
     * Called with a new GL context. Every renderer and both frame buffers are rebuilt here because
     * GL objects belong to a context.
     */
    @Override
    public void onGlCreated(EglCore glSurface) {
        Log.e("DrawingEraserActivity", "onGLSurfaceCreated: ");
        // Hands the magnifier surface to the GL side on first creation; surfaceCreated does this
        // for later recreations.
        surfaceView.sendSurface(magnifierView.getSurface());

        // A non-null eraser means a context was created before, so the parameters must be
        // reapplied to the new renderer, including the current view scale.
        boolean recreate = eraserRenderer != null;

        copyRenderer = new TextureDrawer();
        compositor = new MagnifierRenderer();
        eraserRenderer = new EraserFilter();
        blendRenderer = new MaskCompositeFilter();
        frameBuffer = new FrameBuffer();
        maskBuffer = new FrameBuffer();
        overlayRenderer = new LutRenderer();
        if (recreate) {
            setupGlParams(false);
        }
        // One of the two countdowns loadImage waits for; the count check keeps later context
        // recreations from affecting it.
        if (surfaceLatch != null && surfaceLatch.getCount() > 0) {
            surfaceLatch.countDown();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.e("DrawingEraserActivity", "onGLSurfaceChanged: " + width + ", " + height);
    }

    /**
     * Each frame runs the eraser pass into frameBuffer at texture size, makes its output the new
     * mask, records undo entries when a stroke ends, then composites base and mask to screen, to
     * strokeBuffer for the magnifier, and to maskBuffer when saving.
     */
    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        // Requests that arrive before initSubviews finishes are ignored, so backBitmap and the
        // textures are not read before they exist.
        if (!surfaceReady) {
            return;
        }
        // The mask is rendered at the background's size multiplied by
        // StampEraserHelper.instance.TEXTURE_SIZE_FACTOR.
        int w = (int) (backBitmap.getWidth() * StampEraserHelper.instance.TEXTURE_SIZE_FACTOR);
        int h = (int) (backBitmap.getHeight() * StampEraserHelper.instance.TEXTURE_SIZE_FACTOR);

        // strokeStarted is set on touch down and cleared by the next frame drawn or by a second
        // finger. The pre-stroke texture and buffer are parked in overlayTexture and cachedBuffer,
        // and a fresh FrameBuffer takes the stroke, so undo can return to the untouched pair.
        if (strokeStarted) {
            // 新笔画开始，保存笔画前的结果用于撤销
            strokeStarted = false;
            StampEraserHelper.instance.overlayTexture = StampEraserHelper.instance.maskTexture;
            StampEraserHelper.instance.cachedBuffer = frameBuffer;
            frameBuffer = new FrameBuffer();
        }

        // The viewport must be set to the buffer size after binding, or the pass would be drawn at
        // the screen viewport.
        frameBuffer.bind(w, h);
        GLES20.glViewport(0, 0, w, h);
        // Reads the current mask and writes the new one, so dabs accumulate frame by frame over
        // the stroke.
        eraserRenderer.render(
                StampEraserHelper.instance.baseTexture,
                StampEraserHelper.instance.maskTexture,
                GlBuffers.VERTEX_BUFFER,
                GlBuffers.TEXTURE_BUFFER,
                GlBuffers.TEXTURE_BUFFER);
        frameBuffer.unbind();
        // 更新最新涂抹结果
        int m2 = frameBuffer.getTexture();
        // The next frame reads this texture as its input mask.
        StampEraserHelper.instance.maskTexture = m2;

        // Set on touch up. The record pairs cachedBuffer and overlayTexture (before) with
        // frameBuffer and m2 (after). Undo later restores op.beforeTextureId with
        // beforeFrameBuffer, and redo restores op.afterTextureId with afterFrameBuffer. Mode 0
        // records an erase; any other mode records a restore.
        if (stateChangePending) {
            // 笔画结束，记录本次擦除/恢复
            if (eraserRenderer.mode == 0) {
                StampEraserHelper.instance.recordErase(
                        StampEraserHelper.instance.cachedBuffer,
                        frameBuffer,
                        StampEraserHelper.instance.overlayTexture,
                        m2
                );
            } else {
                StampEraserHelper.instance.recordRestore(
                        StampEraserHelper.instance.cachedBuffer,
                        frameBuffer,
                        StampEraserHelper.instance.overlayTexture,
                        m2
                );
            }
            stateChangePending = false;
        }

        Log.e("DrawingEraserActivity", "onDrawFrame: "+StampEraserHelper.instance.baseTexture+", "+ StampEraserHelper.instance.maskTexture+", "+surfaceView.getWidth()+", "+surfaceView.getHeight());


        // Switches back to the view's size for the on-screen passes.
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

        // While a stroke is shown in the magnifier, the same composite also goes to strokeBuffer,
        // which onFrameEnd samples.
        if (magnifierActive) {
            strokeBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
            blendRenderer.render(
                    StampEraserHelper.instance.baseTexture,
                    StampEraserHelper.instance.maskTexture,
                    GlBuffers.VERTEX_BUFFER,
                    GlBuffers.TEXTURE_BUFFER,
                    GlBuffers.TEXTURE_BUFFER);
            strokeBuffer.unbind();
        }
        // Draws to whatever framebuffer is bound now, the on-screen target.
        blendRenderer.render(
                StampEraserHelper.instance.baseTexture,
                StampEraserHelper.instance.maskTexture,
                GlBuffers.VERTEX_BUFFER,
                GlBuffers.TEXTURE_BUFFER,
                GlBuffers.TEXTURE_BUFFER);


        // A full-resolution render for saving; maskBuffer must stay bound until saveResult has
        // read its pixels, so unbind comes last.
        if (pendingSave) {
            maskBuffer.bind(backBitmap.getWidth(), backBitmap.getHeight());
            GLES20.glViewport(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
            blendRenderer.render(
                    StampEraserHelper.instance.baseTexture,
                    StampEraserHelper.instance.maskTexture,
                    GlBuffers.VERTEX_BUFFER,
                    GlBuffers.TEXTURE_BUFFER,
                    GlBuffers.TEXTURE_BUFFER);
            saveResult();
            maskBuffer.unbind();
        }
    }

    /**
     * Runs after drawFrame; while the magnifier is active it draws the zoomed region from
     * strokeBuffer over the backdrop in textureBuffer onto the magnifier's viewport.
     */
    @Override
    public void onFrameEnd() {
        if (magnifierActive) {
            GLES20.glViewport(0, 0, magnifierView.getWidth(), magnifierView.getHeight());
            MagnifierHelper helper = MagnifierHelper.instance;
            // The backdrop is uploaded and copied into textureBuffer once, then reused until
            // redrawFromOriginal resets bitmapTexture.
            if (bitmapTexture == -1) {
                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                    bitmapTexture = GlBuffers.loadTexture(maskBitmap);
                    textureBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
                    GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
                    copyRenderer.draw(bitmapTexture);
                    textureBuffer.unbind();
                }
            }
            // The magnifier zooms a quarter step past the view: at 100% it shows 1.25, at 8 it
            // stays at 8.
            float scale = Math.min(Math.max(minZoom, currentScale + 0.25f), maxZoom);
            helper.draw(surfaceView.getWidth(), surfaceView.getHeight(), false, scale);

            // Composites the current result and the backdrop around the point set by
            // MagnifierHelper.setCenter.
            compositor.composite(helper.halfSize, helper.vertices, strokeBuffer.getTexture(), helper.vertices, textureBuffer.getTexture());
        }
    }

    /**
     * Back saves instead of leaving; saveToProject is false here, so the temp-file result is
     * returned to the caller.
     */
    @Override
    public void onBackPressed() {
        startSave();
    }

    /**
     * Reads the currently bound framebuffer at backBitmap's size and returns it as a top-down
     * bitmap.
     */
    private Bitmap captureBitmap() {
        int w = backBitmap.getWidth();
        int h = backBitmap.getHeight();
        // Four bytes per RGBA pixel, so 2000x1500 needs 12,000,000 bytes of direct memory.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        buffer.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // glReadPixels returns rows bottom-up; rotating 180 degrees and then mirroring
        // horizontally amounts to a vertical flip, giving top-down rows.
        Bitmap b2 = BitmapUtils2.rotateBitmap(bitmap, 180);
        final Bitmap b3 = BitmapUtils2.flipHorizontal(b2);
        // The intermediate rotated bitmap is recycled only if flipping produced a new object.
        if (b2 != b3) {
            if (!b2.isRecycled()) {
                b2.recycle();
            }
        }
        return b3;
    }

    /**
     * factor is added to the current scale, not multiplied, and the result is clamped to 0.1..8.
     * ProjectState.zoomDelta holds scale minus one and is 0 only at 100%, which the touch-up
     * handlers read as not zoomed.
     */
    private void zoomBy(float factor) {
        // Additive step and clamp: scale 7.9 with factor 0.5 gives 8.
        float scale = Math.min(Math.max(minZoom, surfaceView.getScaleX() + factor), maxZoom);
        currentScale = scale;
        // Percent is truncated, so any scale from 1.00 up to just below 1.01 counts as 100% and
        // stores a zoomDelta of 0.
        int percent = (int) (scale * 100f);
        if (percent > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + percent + "%");
        // scaleFitted lets the vibration fire only once per arrival at 100%, not on every scale
        // event while staying there.
        if (percent == 100) {
            ProjectState.zoomDelta = 0;
            if (!scaleFitted) {
                scaleFitted = true;
                //fit success
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = scale - 1;
            scaleFitted = false;
        }
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);
        // The background view follows the same scale so it stays aligned with the painted layer.
        backImageView.setScaleX(scale);
        backImageView.setScaleY(scale);
        // The eraser gets the new scale on the GL thread.
        surfaceView.postRunnable(() -> eraserRenderer.setScale(surfaceView.getScaleX()));
    }

    /**
     * True while the zoom sits at 100%; cleared as soon as it moves away.
     */
    boolean scaleFitted;

    /**
     * Returns both views to scale 1 with no pan and zeroes the stored transform, so the next entry
     * also starts at 100%.
     */
    private void resetTransform() {
        tvToast.hide();
        ProjectState.zoomDelta = 0;
        ProjectState.panX = 0;
        ProjectState.panY = 0;

        currentScale = 1;
        ivReset.setVisibility(View.INVISIBLE);
        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);
        backImageView.setTranslationX(0);
        backImageView.setTranslationY(0);
        surfaceView.setScaleX(1);
        surfaceView.setScaleY(1);
        backImageView.setScaleX(1);
        backImageView.setScaleY(1);
        surfaceView.postRunnable(() -> eraserRenderer.setScale(surfaceView.getScaleX()));
    }

    /**
     * Pans both views by the delta and snaps each axis to the centre of tabContent when the view
     * centre lands within 10dp of it. Returns 1 when only the horizontal axis snaps, 2 whenever
     * the vertical axis snaps, and 0 otherwise.
     */
    private int translateSnapped(float dx, float dy) {
        int result = 0;
        float x = surfaceView.getTranslationX() + dx;
        float y = surfaceView.getTranslationY() + dy;

        float centerX = tabContent.getWidth() / 2;
        float centerY = tabContent.getHeight() / 2;
        float padding = DisplayUtils.dpToPx(10);

        // View centre after the proposed pan: left edge plus half width plus translation.
        float cx = surfaceView.getLeft() + surfaceView.getWidth() / 2 + x;
        float cy = surfaceView.getTop() + surfaceView.getHeight() / 2 + y;
        // With tabContent 1080 wide, left 40, width 1000 and a proposed translation of 3, cx is
        // 543, within the margin, so x becomes 540 - 500 - 40 = 0.
        if (Math.abs(cx - centerX) < padding) {
            x = centerX - surfaceView.getWidth() / 2 - surfaceView.getLeft();
            result |= 0b1;
        }
        if (Math.abs(cy - centerY) < padding) {
            y = centerY - surfaceView.getHeight() / 2 - surfaceView.getTop();
            result = 0b10;
        }
        // The background view receives the same translation to stay aligned.
        surfaceView.setTranslationX(x);
        surfaceView.setTranslationY(y);
        backImageView.setTranslationX(x);
        backImageView.setTranslationY(y);

        return result;
    }

    private void openTutorial() {
        EventLogger.b("主编辑页面_教程");
        startActivity(new Intent(this, GuideActivity.class));
    }

    /**
     * The save itself happens on the GL thread: the flag makes the next drawFrame render at full
     * size and call saveResult. The dialog cannot be cancelled while that runs.
     */
    private void startSave() {
        pendingSave = true;
        saveDialog = new LoadingDialog(this);
        saveDialog.show();
        saveDialog.setCancelable(false);
        // Posted so the frame request reaches the GL thread after the flag is set.
        surfaceView.postRunnable(() -> surfaceView.sendTexture(surfaceTexture));
    }


    /**
     * Starts over from the source image: resets the size and transform, drops any separate working
     * bitmap, lays the views out for the source, then on the GL thread releases the helper state
     * and reloads the base and an empty black mask.
     */
    private void redrawFromOriginal() {
        ProjectState.applyProjectSize(project);
        resetTransform();
        // workBitmap is recycled only when it is a separate bitmap, so the shared sourceBitmap
        // stays usable.
        if (RetouchHelper.instance.workBitmap != RetouchHelper.instance.sourceBitmap &&
                RetouchHelper.instance.workBitmap != null &&
                !RetouchHelper.instance.workBitmap.isRecycled()) {
            RetouchHelper.instance.workBitmap.recycle();
        }
        RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        setBackBitmap(RetouchHelper.instance.sourceBitmap);
        redraw = true;
        // GL work runs on the GL thread because it deletes and creates textures.
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                final StampEraserHelper helper = StampEraserHelper.instance;
                final RetouchHelper retouch = RetouchHelper.instance;
                // Clears the helper's previous textures and history before new ones are loaded.
                helper.release(false);
                runOnUiThread(() -> backImageView.setImageBitmap(retouch.sourceBitmap));
                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                    maskBitmap.recycle();
                }
                // The magnifier backdrop is rebuilt from the source, scaled to imageRect.
                maskBitmap = Bitmap.createBitmap((int) imageRect.width, (int) imageRect.height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(maskBitmap);
                Paint p = new Paint();
                c.drawBitmap(retouch.sourceBitmap,
                        new Rect(0, 0, retouch.sourceBitmap.getWidth(), retouch.sourceBitmap.getHeight())
                        , new RectF(0, 0, imageRect.width, imageRect.height), p);
                // Deleting and resetting to -1 makes onFrameEnd upload the new backdrop on its
                // next magnifier frame.
                GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
                bitmapTexture = -1;
                if (backBitmap != null && !backBitmap.isRecycled() && backBitmap != retouch.sourceBitmap) {
                    backBitmap.recycle();
                    backBitmap = retouch.sourceBitmap;
                }
                // The mask is loaded from the black bitmap, the same starting mask initSubviews
                // uses, so earlier strokes are dropped.
                helper.baseTexture = TextureUtils.loadTexture(retouch.sourceBitmap, -1, false);
                helper.maskTexture = TextureUtils.loadTexture(helper.blackBitmap, -1, false);

                surfaceView.sendTexture(surfaceTexture);
            }
        });
    }

    /**
     * Holds the composited result for the magnifier; onFrameEnd samples it.
     */
    private FrameBuffer strokeBuffer = new FrameBuffer();
    /**
     * Holds the uploaded backdrop copied at view size; onFrameEnd samples it.
     */
    private FrameBuffer textureBuffer = new FrameBuffer();
    /**
     * Runs on a worker thread after 160 ms: sizes imageRect, decodes the background, builds the
     * magnifier backdrop, then waits for the GL context and magnifier surface before initSubviews
     * runs on the main thread.
     */
    private void loadImage() {
        TaskRunner.runInBackgroundDelayed(() -> {
            // A bounds-only decode reads the pixel size without allocating the image.
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(backImagePath, op);
            float pr = op.outWidth / (float) op.outHeight;
            // A rotation of 90 or 270 degrees swaps the sides: a 4000x3000 file rotated 90 gives a
            // ratio of 0.75.
            if (BitmapUtils2.readRotationDegrees(backImagePath) % 180 != 0) {
                pr = op.outHeight / (float) op.outWidth;
            }
            // imageRect is the fit-centred rectangle of that ratio inside container.
            imageRect = FrameUtils.fitCenterFrameBySize(new FrameUtils.SizeF(container.getWidth(), container.getHeight()), pr);
            // Decoded at the project's temp size; a null result ends the activity with code 1.
            backBitmap = BitmapUtils2.decodeFileToSize(backImagePath, project.tempWidth, project.tempHeight, false);
            if (backBitmap == null) {
                showMemoryLimitError(1);
                return;
            }
            // Backdrop for the magnifier: the background scaled to imageRect's size.
            maskBitmap = Bitmap.createBitmap((int) imageRect.width, (int) imageRect.height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(maskBitmap);
            Paint p = new Paint();
            c.drawBitmap(backBitmap, new Rect(0, 0, backBitmap.getWidth(), backBitmap.getHeight())
                    , new RectF(0, 0, imageRect.width, imageRect.height), p);

            // Without a usable black bitmap the starting mask cannot be built, so the activity
            // ends with code 2.
            if (StampEraserHelper.instance.blackBitmap == null || StampEraserHelper.instance.blackBitmap.getWidth() == 0) {
                showMemoryLimitError(2);
                return;
            }
            try {
                // Waits up to 10 seconds for both countdowns; on timeout the activity ends with
                // code 3, and an interrupted wait is swallowed, leaving the loading dialog up.
                if (!surfaceLatch.await(10, TimeUnit.SECONDS)) {
                    showMemoryLimitError(3);
                    return;
                }
                // initSubviews touches views, so it must run on the main thread.
                TaskRunner.runOnMainThread(() -> initSubviews());
            } catch (Exception ignore) {
            }
        },160);
    }

    /**
     * The code only appears in the log; the user sees one message, and the caller gets
     * RESULT_CANCELED as the activity finishes.
     */
    private void showMemoryLimitError(int code) {
        runOnUiThread(() -> {
            if (initDialog != null) {
                initDialog.dismiss();
            }
            Log.e("DrawingEraserActivity", "exitWithMemoryLimited: " + code);
            Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Swaps in a new background: recomputes imageRect from its ratio, recycles the old one unless
     * it is the same object, rebuilds the magnifier backdrop, and lays out all three views over
     * the new rectangle.
     */
    private void setBackBitmap(Bitmap backBitmap) {

        float pRatio = backBitmap.getWidth() * 1f / backBitmap.getHeight();
        imageRect = FrameUtils.fitCenterFrameBySize(new FrameUtils.SizeF(container.getWidth(), container.getHeight()), pRatio);


        // Recycling is skipped when the same bitmap is passed back, which would otherwise destroy
        // the one being installed.
        if (this.backBitmap != backBitmap && this.backBitmap != null && !this.backBitmap.isRecycled()) {
            this.backBitmap.recycle();
        }
        this.backBitmap = backBitmap;


        // The backdrop depends on imageRect, so it is rebuilt after the rectangle changes.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        maskBitmap = Bitmap.createBitmap((int) imageRect.width, (int) imageRect.height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(maskBitmap);
        Paint p = new Paint();
        c.drawBitmap(this.backBitmap, new Rect(0, 0, this.backBitmap.getWidth(), this.backBitmap.getHeight())
                , new RectF(0, 0, imageRect.width, imageRect.height), p);

        // backImageView and surfaceView are placed over the new imageRect.
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        lp3.leftMargin = imageRect.xInt();
        lp3.topMargin = imageRect.yInt();
        lp3.width = imageRect.wInt();
        lp3.height = imageRect.hInt();
        backImageView.setLayoutParams(lp3);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageRect.wInt(), imageRect.hInt());
        lp.leftMargin = imageRect.xInt();
        lp.topMargin = imageRect.yInt();
        surfaceView.setLayoutParams(lp);
        // imageView is given the same LayoutParams instance as surfaceView, so a later change to
        // one changes both.
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);
        backImageView.setImageBitmap(this.backBitmap);

        // The preview radius resets to 3.5% of the new width.
        double val = imageRect.width * 0.035;
        offsetBigView.setRadius((int) val);
    }

    /**
     * Count of 2: one countdown from onGlCreated and one from surfaceCreated, both required before
     * initSubviews.
     */
    private CountDownLatch surfaceLatch = new CountDownLatch(2);
    /**
     * Mirrors the last applied zoom; onFrameEnd reads it on the GL thread for the magnifier scale.
     */
    private float currentScale = 1;
    /**
     * Written on the UI thread by the touch handlers and read on the GL thread to decide whether
     * to feed the magnifier.
     */
    private boolean magnifierActive;
    /**
     * Touch-down position; the multi-touch handler compares it with lastPoint to detect an
     * accidental dab.
     */
    private PointF downPoint;
    private PointF lastPoint;

    /**
     * Runs on the GL thread. It creates surfaceTexture and loads the brush settings from
     * ProjectState into the eraser, so ProjectState must already hold the current values.
     */
    private void setupGlParams(boolean first) {
        Log.e("DrawingEraserActivity", "setGLParamsOnGLThread: " + first);
        // A new SurfaceTexture is created on each call, bound to the current base texture.
        surfaceTexture = new SurfaceTexture(StampEraserHelper.instance.baseTexture);
        eraserRenderer.resetCurrPoint();
        // Opacity goes through the same easeCurve as the seek bar, so a stored 10 becomes about
        // 0.204.
        float val = easeCurve(ProjectState.maxStrength / 100f, 0.3f, 0.2f);
        eraserRenderer.setAlpha(val);
        eraserRenderer.setHardness(ProjectState.defaultStrength / 100f);
        // Aspect of the drawing surface, so the brush stays round on a non-square view.
        float ratio = surfaceView.getWidth() / (float) surfaceView.getHeight();
        eraserRenderer.setRatio(ratio);
        // First setup forces erase mode; after a context loss the mode is kept and the current
        // view scale is reapplied.
        if (first) {
            float val2 = imageRect.width * (0.01f + ProjectState.defaultSize / 800f) / surfaceView.getWidth();
            eraserRenderer.setRadius(val2);
            eraserRenderer.setMode(0);
        } else {
            float val2 = imageRect.width * (0.01f + ProjectState.defaultSize / 800f) / surfaceView.getWidth();
            eraserRenderer.setRadius(val2);
            eraserRenderer.setScale(surfaceView.getScaleX());
        }
    }

    /**
     * Set when ResultActivity is opened so onResume resets the transform once on return.
     */
    boolean resultLaunched;

    /**
     * Marks the project saved and opens ResultActivity for the same project and type without
     * finishing this one.
     */
    final void openResult() {
        project.saved = true;
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", projectType);
        startActivity(intent);
        resultLaunched = true;
    }

    /**
     * Frees bitmaps, textures, buffers and renderers; the null checks cover exits before
     * onGlCreated created them.
     */
    @Override
    protected void onDestroy() {
        // The source bitmap belongs to RetouchHelper and outlives this screen, so it is not
        // recycled here.
        if (backBitmap != RetouchHelper.instance.sourceBitmap) {
            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
            }
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        if (previousBitmap != null && !previousBitmap.isRecycled()) {
            previousBitmap.recycle();
        }
        // Deletes the magnifier backdrop texture; redrawFromOriginal deletes and resets it the
        // same way.
        GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
        StampEraserHelper.instance.release(true);
        // surfaceView is null only if view binding never happened.
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }

        // Each buffer and renderer is released at most once here; onGlCreated replaces them
        // without releasing the old ones.
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        if (maskBuffer != null) {
            maskBuffer.release();
        }
        if (strokeBuffer != null) {
            strokeBuffer.release();
        }
        if (textureBuffer != null) {
            textureBuffer.release();
        }
        if (eraserRenderer != null) {
            eraserRenderer.release();
        }

        if (blendRenderer != null) {
            blendRenderer.release();
        }

        if (copyRenderer != null) {
            copyRenderer.release();
        }
        if (compositor != null) {
            compositor.release();
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
        }

        super.onDestroy();
    }

    /**
     * Created in onGlCreated and used only in onFrameEnd to draw the magnifier.
     */
    private MagnifierRenderer compositor;
    private TextureDrawer copyRenderer;
    /**
     * Centres a 6dp dot on the finger and the brush circle offsetY above it. With x 500, y 800,
     * diameter 70 and an offset of 200, the circle's margins are left 465 and top 565.
     */
    private void updateOffsetViews(float x, float y) {
        float offset = offsetY;
        int smallDim = DisplayUtils.dpToPx(3) * 2;
        int d = offsetBigView.diameter;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(smallDim, smallDim);
        // Margins place the view's centre on the given point; the dot is half its size up and
        // left.
        lp.leftMargin = (int) (x - smallDim / 2);
        lp.topMargin = (int) (y - smallDim / 2);
        offsetSmallView.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(d, d);
        lp3.leftMargin = (int) (x - d / 2);
        // The circle's top is raised by the offset, matching the point that toImageCoords hands to
        // the eraser.
        lp3.topMargin = (int) (y - d / 2f - offset);
        offsetBigView.setLayoutParams(lp3);
    }

    /**
     * Identity above knee; below it a cubic k + (2k - knee)t³ + (2knee - 3k)t² with t = x/knee,
     * running from k at zero to knee at the knee. With knee 0.3 and k 0.2 the square term vanishes
     * and x = 0.15 gives 0.2125.
     */
    private float easeCurve(float x, float knee, float k) {
        if (x > knee) return x;
        float x2 = 2f * knee - 3f * k;
        float y2 = 2f * k - knee;
        float t = x / knee;
        return (y2 * t + x2) * t * t + k;
    }

    /**
     * Moves the magnifier to 17dp from the left edge or to 117dp in from the right edge of
     * container.
     */
    private void toggleMagnifierSide() {
        this.magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(17));
        } else {
            magnifierView.setX(container.getWidth() - DisplayUtils.dpToPx(117f));
        }
    }

    /**
     * Exactly one icon and its label end up selected; the icon must be one of the three
     * registered, since indexOf returns -1 otherwise and get throws.
     */
    private void selectTab(ImageView icon) {
        for (int i = 0; i < tabIcons.size(); i++) {
            tabIcons.get(i).setSelected(false);
            tabLabels.get(i).setSelected(false);
        }
        icon.setSelected(true);
        // Label lookup relies on tabIcons and tabLabels being filled in the same order in
        // onCreate.
        int index = tabIcons.indexOf(icon);
        tabLabels.get(index).setSelected(true);
    }

    /**
     * Undoes through the helper, then marks each button selected when its stack still has entries.
     */
    private void undo() {
        StampEraserHelper.instance.undo();
        if (StampEraserHelper.instance.redoStack.isEmpty()) {
            ivRedo.setSelected(false);
        } else {
            ivRedo.setSelected(true);
        }
        if (StampEraserHelper.instance.undoStack.isEmpty()) {
            ivUndo.setSelected(false);
        } else {
            ivUndo.setSelected(true);
        }
    }

    /**
     * Redoes through the helper and refreshes both buttons the same way undo does.
     */
    private void redo() {
        StampEraserHelper.instance.redo();
        if (StampEraserHelper.instance.redoStack.isEmpty()) {
            ivRedo.setSelected(false);
        } else {
            ivRedo.setSelected(true);
        }
        if (StampEraserHelper.instance.undoStack.isEmpty()) {
            ivUndo.setSelected(false);
        } else {
            ivUndo.setSelected(true);
        }
    }

    /**
     * True when the touch is within 50dp of the magnifier's centre, 67dp from the top and 67dp in
     * from the current side; at density 3 that is a 150 px radius around (201,201) on the left.
     */
    private boolean isNearMagnifier(PointF e) {
        float cy = DisplayUtils.dpToPx(67);
        float cx = magnifierOnLeft ? DisplayUtils.dpToPx(67) : container.getWidth() - DisplayUtils.dpToPx(67);
        float d = (float) Math.sqrt(Math.pow(e.x - cx, 2) + Math.pow(e.y - cy, 2));
        return d <= DisplayUtils.dpToPx(50);
    }

    /**
     * Stores each new magnifier surface; on the first creation onGlCreated forwards it, later ones
     * are forwarded here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        magnifierView.setSurface(holder.getSurface());
        // Only the first creation skips forwarding, because the GL side has not been created at
        // that point.
        if (firstSurfaceCreated) {
            firstSurfaceCreated = false;
        } else {
            surfaceView.sendSurface(magnifierView.getSurface());
        }
        // Second of the two countdowns loadImage needs; creations after the first leave the latch
        // untouched once it reaches zero.
        if (surfaceLatch != null && surfaceLatch.getCount() > 0) {
            surfaceLatch.countDown();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
