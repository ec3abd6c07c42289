/*
 * Runs the main photo editing screen: it loads a project image, shows it through an OpenGL view,
 * lets the user paint removal, protect and restore masks, and turns those masks into inpainted
 * results with native routines. Touch handling runs on the main thread, GL work is posted to the
 * surfaceView render thread, and inpainting runs on TaskRunner background threads, with
 * CountDownLatch objects joining the three. Other code asks for a pixel readback by setting
 * readbackPending, pendingMode or isSaving, which drawFrame consumes. Undo and redo come back from
 * RetouchHelper and CleanserHelper through handlers set in setupListeners. Start-up goes onCreate,
 * setupEditor, loadImageAndResize (waiting on glReadyLatch), initSubviews.
 */
package com.brivolia.touchretouch.cn.activity;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.AlterTipsPopup;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.manager.EditManager;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MagnifierRenderer;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.GradeView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.prilaren.analytics.EventLogger;
import com.wang.avi.AVLoadingIndicatorView;
import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.bean.TouchPoint;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.MagnifierHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.TouchRegion;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.PermissionHelper;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.hotdl.gleffect.jni.RetouchJniUtil;
import com.prilaren.ncnn4j.HumanSegmenter;
import com.prilaren.ncnn4j.Ncnn4J;
import com.prilaren.utils.LogUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import lib.notch.Notch;
import lib.notch.NotchHelper;
import zhy.com.highlight.HighLight;
import zhy.com.highlight.shape.CircleLightShape;

/**
 * The three interfaces give this activity three roles. As the VideoTextureView renderer,
 * drawFrame, onGlCreated and onFrameEnd run on the GL thread. As the SurfaceHolder callback, it
 * hands the magnifier surface to that thread. As the DrawMagnifierCallback, draw paints the zoomed
 * mask view into the magnifier canvas. Any field touched from both the main thread and these
 * callbacks is shared state between threads.
 */
public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    /**
     * Lower and upper bounds for the view scale. applyZoomDelta clamps the pinch scale to them,
     * and draw and onFrameEnd clamp the magnifier scale to them. For example, a pinch that would
     * reach 9.0 stops at 8.0.
     */
    static float minScale = 0.1f;
    static float maxScale = 8.0f;
    /**
     * With SRC_IN, mergeWithMask keeps the origin's pixels only where the mask already drawn on
     * the canvas has alpha. The result is shaped like the mask but coloured by the origin.
     */
    private static final PorterDuffXfermode xfermodeMerge = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * With DST_OUT, captureTouchMask uses the extra mask to punch holes in the touch mask.
     * Wherever the extra mask is opaque, the touch strokes under it are cleared.
     */
    private static final PorterDuffXfermode xfermodeTouchMask = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * onInpaintDone draws the painted mask with SRC_ATOP over a fully opaque white canvas. Because
     * the destination is opaque everywhere, this acts like ordinary drawing and leaves the painted
     * strokes on white.
     */
    private static final PorterDuffXfermode eraseXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    /**
     * The project being edited. It is looked up by id in loadProjectFromIntent or
     * restoreSavedState. Its id goes to every tool activity and to the result screen, and
     * saveProject writes the final image into it.
     */
    Project project;
    /**
     * Set to true on the main thread one second after the GL textures are first loaded in
     * initSubviews. Until then drawFrame returns at once, because sourceBitmap and the textures
     * may not exist yet.
     */
    boolean initialized = false;
    /**
     * A readback request for drawFrame. processAndApply, applyQuickRepair and startCleanserMode
     * set it and then request a frame. applyBitmapResult clears it as its first step, so a single
     * request produces a single readback.
     */
    boolean readbackPending = false;
    /**
     * A save request. prepareSave sets it on the GL thread. drawFrame then reads the composite
     * back and passes it to saveResultBitmap, which clears the flag when it gets a bitmap.
     */
    boolean isSaving = false;
    boolean inpaintDone;
    /**
     * Copied from hasResult at each touch-up and passed into stroke and restore history records,
     * so undo can tell whether a result was on screen when the stroke was made.
     */
    boolean applyPending;
    boolean isComparing;
    boolean isResetting;
    boolean needRefresh = false;
    boolean maskChanged = false;
    boolean magnifierShown = false;
    boolean touchMoved;

    /**
     * The GL view that shows the base texture combined with the overlay. Its scale and translation
     * are the view transform that mapToImage undoes, and several methods copy them to
     * backImageView and the mask views.
     */
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    @BindView(R.id.touchPointView)
    TouchPointView touchPointView;
    @BindView(R.id.touchBanView)
    TouchPointView touchBanView;

    /**
     * The working image, decoded at the project's temp size. Every GL framebuffer and readback is
     * sized from it, so it must be set before drawFrame runs. setupBitmaps replaces it after a
     * crop.
     */
    Bitmap sourceBitmap;
    /**
     * The same object as sourceBitmap after loading. goToOperate, saveResultBitmap and
     * applyBitmapResult draw it under readback results, so transparent pixels from GL show the
     * untouched image.
     */
    Bitmap originalBitmap;
    /**
     * The removal input for the native routines: black painted strokes on white, built in
     * onInpaintDone. runAlterTask and the inpaint tasks read it again later, so it must stay alive
     * while a result can still be altered.
     */
    Bitmap copyBitmap;
    /**
     * The protect input for the native routines, from captureTouchMask: black touch-mask strokes
     * on white, with the painted removal area cut out.
     */
    Bitmap maskedBitmap;
    /**
     * A mutable copy of the current visible image. applyBitmapResult replaces it with each GL
     * readback. Every native call sizes its buffers from it and receives it as the first argument.
     */
    Bitmap brushBitmap;
    /**
     * The original image scaled to the frame rectangle. onFrameEnd uploads it once into
     * magnifierBuffer and then recycles it.
     */
    Bitmap displayBitmap;
    /**
     * A copy of RetouchHelper's overlay bitmap. Loading it as a texture resets the overlay after a
     * tool applies a new base image.
     */
    Bitmap cleanBitmap;
    /**
     * The three inpainting variants, by the native routine that fills them. Their paths below have
     * a previous slot so go-undo can return to the variants that were shown before.
     */
    private Bitmap jfaBitmap;
    Bitmap shiftmapBitmap;
    Bitmap pixmixBitmap;
    private Paint maskPaint;
    /**
     * The job whose result may still be applied. The progress dialog's cancel clears it and
     * runAlterTask replaces it. onInpaintDone and runAlterTask compare their own record with it
     * and drop the result on a mismatch.
     */
    private HistoryRecord currentTask;

    public String pixmixPath;
    public String prevPixmixPath;
    public String shiftmapPath;
    public String prevShiftmapPath;
    public String jfaPath;
    public String prevJfaPath;
    String resultPath;
    String sourcePath;

    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.redoContainer)
    View redoContainer;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.ivTutorial)
    View ivTutorial;

    @BindView(R.id.mainToolsView)
    HorizontalScrollView mainToolsView;
    @BindView(R.id.removalToolsView)
    LinearLayout removalToolsView;
    @BindView(R.id.quickRepairToolsView)
    LinearLayout quickRepairToolsView;

    /**
     * Not read anywhere in this activity.
     */
    private int lastRemovalToolType;
    // -1: no mode, 0: removal, 1: quick repair
    private int editMode;
    private int lastEditMode;
    /**
     * Set on the GL thread once textures and renderer parameters exist. onFrameEnd draws the
     * magnifier only after that.
     */
    private boolean glReady;
    /**
     * The inpainting variant on screen. Its index into the three variants is Math.abs(level % 3):
     * 0 is JFA, 1 is pixmix and 2 is shiftmap. runAlterTask raises it by one for each alter. A
     * value of -1 after restoreProject makes the next alter land on index 0.
     */
    private int algorithmType;
    private int surfaceWidth;
    private int surfaceHeight;
    private int viewWidth;
    private int viewHeight;
    private float lastScale;
    private int renderCount;
    /**
     * Not read anywhere in this activity.
     */
    int touchCount;

    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    @BindView(R.id.cleanserLayout)
    RelativeLayout cleanserLayout;
    @BindView(R.id.cleanserTouchView)
    CleanserTouchView cleanserTouchView;
    @BindView(R.id.ivCleanser)
    ImageView ivCleanser;
    @BindView(R.id.ivCleanserImage)
    TargetMeshView ivCleanserImage;
    @BindView(R.id.ivCleanserSize)
    ImageView ivCleanserSize;
    @BindView(R.id.tvCleanser)
    TextView tvCleanser;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.btnGo)
    ImageView btnGo;
    @BindView(R.id.gradeView)
    GradeView gradeView;
    @BindView(R.id.llGradeSeek)
    LinearLayout llGradeSeek;
    @BindView(R.id.llSeek)
    LinearLayout llSeek;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.meshView)
    TargetMeshView meshView;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;

    /**
     * Holds the GL texture id of displayBitmap. -1 means no texture has been uploaded yet, and
     * onFrameEnd then uploads it. setupBitmaps resets it to -1 so a cropped image gets a fresh
     * magnifier base.
     */
    private int selectedIndex = -1;
    /**
     * Set to false while a posted GL runnable changes textures. History handlers show a loading
     * dialog only when it is false, so the user sees a spinner just when the GL queue is busy.
     */
    private volatile boolean renderIdle = true;
    private volatile boolean glIdle = true;

    /**
     * Not read anywhere in this activity.
     */
    PointF startPoint;
    PointF lastPoint;

    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;
    private boolean isTouching;

    @BindView(R.id.ivStamp)
    ImageView ivStamp;
    @BindView(R.id.stampBtn)
    RelativeLayout stampBtn;
    @BindView(R.id.stampTextView)
    TextView stampTextView;

    TipsDialog tipsDialog;
    LoadingDialog loadingDialog;
    LoadingDialog goLoadingDialog;

    SurfaceTexture surfaceTexture;
    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    AlphaReverseFilter brushRenderer;
    MaskCompositeFilter glFilter;
    MagnifierRenderer magnifierRenderer;
    FrameBuffer maskFrameBuffer;
    FrameBuffer resultFrameBuffer;
    FrameBuffer tempFrameBuffer;
    GlRenderer glRenderer;

    List<ImageView> toolIcons = new ArrayList<>();
    List<ImageView> removalIcons = new ArrayList<>();
    List<ImageView> quickRepairIcons = new ArrayList<>();
    List<TextView> toolTexts = new ArrayList<>();
    List<TextView> removalTexts = new ArrayList<>();
    List<TextView> quickRepairTexts = new ArrayList<>();
    private View lastToolView;
    private boolean isPanning;
    private boolean hasResult;

    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    private RelativeLayout rootLayout;

    @BindView(R.id.adjustBtn)
    RelativeLayout adjustBtn;
    @BindView(R.id.blurBtn)
    RelativeLayout blurBtn;
    @BindView(R.id.cropBtn)
    RelativeLayout cropBtn;
    @BindView(R.id.drawingBtn)
    RelativeLayout drawingBtn;
    @BindView(R.id.filtersBtn)
    RelativeLayout filtersBtn;
    @BindView(R.id.mosaicBtn)
    RelativeLayout mosaicBtn;
    @BindView(R.id.lineBtn)
    RelativeLayout lineBtn;
    @BindView(R.id.lineTextView)
    TextView lineTextView;
    @BindView(R.id.ivLine)
    ImageView ivLine;
    @BindView(R.id.quickBtn)
    RelativeLayout quickBtn;
    @BindView(R.id.quickTextView)
    TextView quickTextView;
    @BindView(R.id.ivQuick)
    ImageView ivQuick;
    @BindView(R.id.quickRepairBtn)
    RelativeLayout quickRepairBtn;
    @BindView(R.id.quickRepairTextView)
    TextView quickRepairTextView;
    @BindView(R.id.ivquickRepair)
    ImageView ivquickRepair;
    @BindView(R.id.btnRemoval)
    RelativeLayout removalBtn;
    @BindView(R.id.removalTextView)
    TextView removalTextView;
    @BindView(R.id.ivRemoval)
    ImageView ivRemoval;
    @BindView(R.id.restoreBtn)
    RelativeLayout restoreBtn;
    @BindView(R.id.restoreTextView)
    TextView restoreTextView;

    @BindView(R.id.btnBrush)
    View btnBrush;
    @BindView(R.id.ivBrush)
    ImageView ivBrush;
    @BindView(R.id.tvBrush)
    TextView tvBrush;
    @BindView(R.id.btnErase)
    RelativeLayout btnErase;
    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.tvErase)
    TextView tvErase;
    @BindView(R.id.btnLasso)
    View btnLasso;
    @BindView(R.id.ivLasso)
    ImageView ivLasso;
    @BindView(R.id.tvLasso)
    TextView tvLasso;
    @BindView(R.id.btnMask)
    View btnMask;
    @BindView(R.id.ivMask)
    ImageView ivMask;
    @BindView(R.id.tvMask)
    TextView tvMask;

    @BindView(R.id.loadingView)
    AVLoadingIndicatorView loadingView;
    int algorithmBeforeQuickRepair = 0;

    private int pendingShareCode = 0;
    /**
     * Framebuffer that holds displayBitmap, drawn once. In mask mode onFrameEnd composites it
     * under the screen capture for the magnifier.
     */
    private FrameBuffer magnifierBuffer = new FrameBuffer();
    /**
     * In mask mode, drawFrame renders the composite into this buffer as well as to the screen, so
     * the magnifier can sample a restore preview that already includes the stroke in progress.
     */
    private FrameBuffer screenBuffer = new FrameBuffer();

    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;

    /**
     * Used by surfaceCreated only to skip the first surface. onGlCreated hands that first surface
     * over itself, and later surfaces are posted to the GL thread.
     */
    private boolean firstGuideShown = true;
    private boolean magnifierOnLeft = true;          // 初始在左侧

    /**
     * The vertical distance in pixels between the finger and the brush point, taken from
     * offsetSeekBar. For example, progress 32 on a 800 px frame gives 32 / 100 * 0.5 * 800 = 128
     * px. mapToImage subtracts it for every tool except the lasso.
     */
    float offsetDistance;
    /**
     * Holds the base texture that was shown before the latest change. The record methods get it so
     * undo can show that texture again.
     */
    int previousBaseTexture;
    int progressStrength = 8;
    int radiusValue = 15;
    int offsetValue = 32;

    /**
     * taskLatch makes onInpaintDone wait for its native run. loadLatch makes processAndApply's
     * worker wait until drawFrame has refreshed brushBitmap. alterTaskLatch blocks runAlterTask's
     * GL runnable until a variant is computed. Each is replaced with a new latch before each wait.
     */
    CountDownLatch taskLatch, loadLatch, alterTaskLatch;

    /**
     * Tracks whether the zoom currently sits at exactly 100%. The vibration fires only on the step
     * into 100%, not on every gesture event while the zoom stays there.
     */
    private boolean atFullScale = false;
    private float currentScale = 1.0f;  // 当前显示放大倍数
    private float currentXOffset = 0, currentYOffset = 0;   // 当前累计平移量

    /**
     * The request codes run from 1002 to 1009 with no gaps. onActivityResult rejects anything
     * outside REQUEST_STAMP..REQUEST_ADJUST by range, so a new tool code must stay inside that
     * range to be handled.
     */
    public static int REQUEST_STAMP = 1002;
    public static int REQUEST_MOSAIC = 1003;
    public static int REQUEST_BLUR = 1004;
    public static int REQUEST_LINE_REMOVAL = 1005;
    public static int REQUEST_FILTER = 1006;
    public static int REQUEST_CROP = 1007;
    public static int REQUEST_DRAWING = 1008;
    public static int REQUEST_ADJUST = 1009;

    /**
     * How the editor was entered, read from the launching intent. It picks the entry analytics
     * event and is forwarded unchanged to every tool activity and to ResultActivity.
     */
    int editType = 0;

    /**
     * The lower and upper end of the cleanser brush scale. With the gradeView index i, the scale
     * is (brushRadius + (brushSize - brushRadius) / (size - 1) * i) / 800, a fraction of the frame
     * width.
     */
    int brushRadius = 15;
    int brushSize = 32;

    /**
     * Count lasso and brush strokes in the current removal session. They drive the "confirm"
     * analytics events in onInpaintDone, are reset by btnRemoval and are adjusted by go undo and
     * redo.
     */
    private int lassoCount;
    private int brushCount;

    /**
     * The bottom edge of the display notch, from onCreate. showTutorialGuide uses it to push its
     * overlay below the notch.
     */
    private float guideTopMargin;

    /**
     * The same kind of counter as lassoCount, for protect-mask strokes.
     */
    private int maskStrokeCount;
    /**
     * Set when a second finger lands during a gesture. onTouchUp reads it to suppress the "select
     * a function" toast after a pinch, and clears it afterwards.
     */
    private boolean multiTouchOccurred = false;

    /**
     * The active removal sub-tool, set in onClick: 0 brush, 1 eraser, 2 lasso, 3 protect mask. It
     * decides which mask views get touch points and whether the finger offset applies.
     */
    private int toolType;

    /**
     * Counts cleanser taps since quick repair was entered. onEditCommitted raises it and cleanser
     * undo and redo adjust it. applyQuickFix logs its event only when it is above zero.
     */
    private int cleanserStepCount;

    FrameUtils.FloatRect lastRect;

    /**
     * The target of drawFrame's eraser pass at image size. Its texture becomes the overlay
     * texture. History records keep references to old buffers, so it is replaced with a new
     * FrameBuffer instead of being reused when a change is committed.
     */
    FrameBuffer overlayFrameBuffer;
    /**
     * The frame rectangle in container coordinates. mapToImage uses it to turn touches into image
     * fractions, and callers multiply those fractions by its width and height to get mask-view
     * pixels.
     */
    FrameUtils.FloatRect currentRect;
    String imagePath;
    ProgressLoadingDialog progressDialog;
    /**
     * Set by the progress dialog's cancel callback. The dismiss that follows then skips the
     * duration analytics once and clears the flag.
     */
    private boolean skipDismissStat;

    /**
     * The sub-tool that was active before the last tool change. After the eraser leaves both masks
     * empty, or after a result is applied, the code clicks this tool's button to return to it.
     */
    private int lastBrushTool;
    /**
     * The quick-repair tab: -1 none, 0 quick repair (each stroke inpaints at once), 1 cleanser
     * (tap-to-fix on the mesh view).
     */
    private int bottomTabIndex;
    /**
     * The brush radius in pixels from the size seek bar. onTouchUp restores offsetBigView to it
     * after the lasso used its larger radius during the touch.
     */
    private int lastRadiusPx;
    public String resultPathAlt;
    private boolean toolFlag;
    /**
     * True while the restore tool is active. Touches then move the GL eraser point instead of
     * drawing into the mask views, and drawFrame records restore history and fills screenBuffer.
     */
    boolean isMaskMode;
    /**
     * The first and latest finger positions of the current gesture in container pixels. A
     * two-finger start in mask mode uses their distance to decide whether the stroke was only a
     * tap.
     */
    PointF touchDownPoint;
    PointF touchLastPoint;
    FrameBuffer baseFrameBuffer;
    /**
     * The path of the first saved copy of the decoded image. History handlers fall back to it when
     * a record has no result path.
     */
    String originalPath;
    /**
     * The temp file of the image currently used as the crop base. It is handed to recordCrop as
     * the before path and updated after each crop and crop undo or redo.
     */
    String currentPath;
    Bitmap previewBitmap;
    Bitmap overlayBitmap;

    Bitmap initialBitmap;


    /**
     * Counts how often the acne tip toast has been shown since quick repair was last entered. Only
     * the first cleanser entry shows it.
     */
    private int acneTipCount = 0;
    /**
     * Not read anywhere in this activity.
     */
    boolean hasLoadData;
    /**
     * The image fitted and centred in the container at the source aspect ratio. Brush sizes, the
     * offset distance and the layout params of every image view derive from its width and height.
     */
    FrameUtils.FloatRect frameRect;
    /**
     * The framebuffer drawFrame binds for each readback. It is swapped for a new one when a read
     * comes back almost fully transparent.
     */
    FrameBuffer currentLayer;
    /**
     * False while a native inpaint runs on a background thread. The progress dialog's cancel reads
     * it to stop buffer swaps for the rest of that run.
     */
    private volatile boolean inpaintIdle = true;
    /**
     * Set by goToResult. The next onResume resets the zoom and pan, so returning from the result
     * screen starts unzoomed.
     */
    boolean finished = false;
    private int lastMode;
    /**
     * Parallel to toolIcons: the same index selects an icon and its label, so both lists must keep
     * the same order.
     */
    List<TextView> toolLabels = new ArrayList<>();
    /**
     * Needs two count-downs, one from onGlCreated and one from surfaceCreated. loadImageAndResize
     * waits on it before building views that depend on the GL context and the magnifier surface.
     */
    CountDownLatch glReadyLatch = new CountDownLatch(2);

    /**
     * Made with the same fit as frameRect. Its size sets displayBitmap's size for the magnifier.
     */
    FrameUtils.FloatRect canvasRect;

    /**
     * Marks the overlay framebuffer as committed. The next drawFrame hands the buffer and overlay
     * texture to RetouchHelper as "previous" and draws into a new buffer. In mask mode a tap that
     * did not move keeps it true, and the two-finger handler reads it.
     */
    boolean hasChanged = false;
    private RelativeLayout overlayLayout;
    /**
     * Sub-tool icons and labels in parallel order: brush, lasso, mask, eraser. selectSubTool
     * depends on lasso being index 1.
     */
    List<ImageView> subToolViews = new ArrayList<>();
    /**
     * Bottom tab icons and labels in parallel order: quick repair then cleanser. bottomTabIndex is
     * an index into these lists.
     */
    List<ImageView> bottomTabViews = new ArrayList<>();
    List<TextView> subToolLabels = new ArrayList<>();
    List<TextView> bottomTabLabels = new ArrayList<>();
    /**
     * Not read anywhere in this activity.
     */
    FrameBuffer currentMaskTag;
    /**
     * Created in onGlCreated and released in onDestroy.
     */
    FrameBuffer eraseLayer;
    /**
     * Set on a restore touch-up. The next drawFrame clears it and records a restore history step
     * with the previous and new overlay buffers.
     */
    boolean refreshPending = false;
    /**
     * The restore strength passed to recordRestore.
     */
    int strength = 8;
    /**
     * A pending hand-off to a tool activity, using goToOperate's goType codes 1..8. 0 means none.
     * drawFrame reads the image back, calls goToOperate and resets it to 0.
     */
    private int pendingMode;
    /**
     * The go button's visibility saved at touch-down, because the button is hidden during a
     * stroke. Touch-up restores it and the value goes into stroke history records.
     */
    int goVisibility;

    // -1 leaves the current mode, 0 enters removal, 1 enters quick repair
    private void setEditMode(int mode) {
        // Leaving a mode only acts when a mode is active. It clears both mask views, hides go and
        // returns the bottom bar to the main tool strip, so calling it twice is harmless.
        if (mode == -1) {
            if (editMode != -1) {
                editMode = -1;
                bottomTabIndex = -1;
                toolType = 0;
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                btnGo.setVisibility(View.GONE);
                colorMaskView.setEditType(0);
                cleanserLayout.setVisibility(View.INVISIBLE);
                tabContent.setVisibility(View.VISIBLE);
                llGradeSeek.setVisibility(View.GONE);
                llSeek.setVisibility(View.VISIBLE);
                removalToolsView.setVisibility(View.GONE);
                quickRepairToolsView.setVisibility(View.GONE);
                mainToolsView.setVisibility(View.VISIBLE);
            }
        } else if (mode == 0) {
            editMode = 0;
            removalToolsView.setVisibility(View.VISIBLE);
            mainToolsView.setVisibility(View.GONE);
            quickRepairToolsView.setVisibility(View.GONE);
            llGradeSeek.setVisibility(View.GONE);
            llSeek.setVisibility(View.VISIBLE);
            toolType = 0;
            colorMaskView.setEditType(0);
            selectSubTool(ivBrush);
        } else if (mode == 1) {
            editMode = 1;
            quickRepairToolsView.setVisibility(View.VISIBLE);
            removalToolsView.setVisibility(View.GONE);
            mainToolsView.setVisibility(View.GONE);
            llGradeSeek.setVisibility(View.GONE);
            llSeek.setVisibility(View.VISIBLE);
            bottomTabIndex = 0;
            colorMaskView.setEditType(0);
            selectBottomTab(ivQuick);
        }
    }

    /**
     * The icon, label and button are switched together so the eraser looks and acts disabled as
     * one control.
     */
    private void setEraseEnabled(boolean enabled) {
        ivErase.setEnabled(enabled);
        tvErase.setEnabled(enabled);
        btnErase.setEnabled(enabled);
    }

    /**
     * Shows the bubble tip above the go button the first time it is needed, tracked by the
     * "firstGo" preference. Returns whether the tip was shown.
     */
    private boolean showFirstGoTip() {
        boolean b = SpUtil.getInstance().getDefault().getBoolean("firstGo", true);
        if (b) {

            EventLogger.logEvent("主编辑页面_移除物体_alter气泡");
            // The dim overlay is built once and reused. It fills the container with the colorMask
            // background so only the go button stands out.
            if (rootLayout == null) {
                rootLayout = new RelativeLayout(this);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayout.setLayoutParams(layoutParams);

                rootLayout.setBackgroundResource(R.color.colorMask);
            }

            // A view can have only one parent, so btnGo is detached from mainContainer before it
            // is added to the overlay. This keeps it drawn above the dim layer.
            mainContainer.removeView(btnGo);

            rootLayout.addView(btnGo, btnGo.getLayoutParams());


            mainContainer.addView(rootLayout);

            // The dismiss callback undoes the move: btnGo goes back into mainContainer with its
            // layout params and the overlay is removed.
            AlterTipsPopup alterTipsPopup = new AlterTipsPopup(this, new AlterTipsPopup.PopupDismissListener() {
                @Override
                public void dismiss() {
                    rootLayout.removeView(btnGo);

                    mainContainer.addView(btnGo, btnGo.getLayoutParams());
                    mainContainer.removeView(rootLayout);
                }
            });
            // The x offset moves the popup left by 135dp minus the button's width, and the y
            // offset lifts it by 58dp plus the button's height, so the bubble sits above and to
            // the left of the go button.
            alterTipsPopup.showAsDropDown(btnGo, -(DisplayUtils.dpToPx(135.0f) - btnGo.getWidth()), -(DisplayUtils.dpToPx(58.0f) + btnGo.getHeight()));


            // Cleared right away, so the tip does not appear again even if the popup is dismissed
            // without a tap.
            SpUtil.getInstance().getDefault().putBoolean("firstGo", false);

        }
        return b;
    }

    /**
     * After a history change, syncs the variant bitmaps and paths with the record now on top of
     * the undo stack. Only alter records (type 2) and go records (type 4) carry them. The record
     * fields map as outputPath to JFA, targetPath to pixmix and filterName to shiftmap.
     */
    private void restoreLastRecord() {
        if (RetouchHelper.instance.undoStack.empty()) return;

        HistoryRecord record = RetouchHelper.instance.undoStack.peek();
        int type = record.type;
        if (type == 2 || type == 4) {
            algorithmType = record.level;
            copyBitmap = record.leftBitmap;
            maskedBitmap = record.rightBitmap;
            jfaPath = record.outputPath;
            pixmixPath = record.targetPath;
            shiftmapPath = record.filterName;

            // The old variant bitmaps are recycled before being replaced. Each one is decoded
            // again from its file at the display size, but only when its path is set.
            recycleIfNeeded(jfaBitmap);
            recycleIfNeeded(pixmixBitmap);
            recycleIfNeeded(shiftmapBitmap);

            if (jfaPath != null)
                jfaBitmap = BitmapUtils2.decodeFileToSize(jfaPath, displayBitmap.getWidth(), displayBitmap.getHeight(), false);
            if (pixmixPath != null)
                pixmixBitmap = BitmapUtils2.decodeFileToSize(pixmixPath, displayBitmap.getWidth(), displayBitmap.getHeight(), false);
            if (shiftmapPath != null)
                shiftmapBitmap = BitmapUtils2.decodeFileToSize(shiftmapPath, displayBitmap.getWidth(), displayBitmap.getHeight(), false);

            // Only type 4 records carry the previous paths.
            if (record.type == 4) {
                prevJfaPath = record.inputPath;
                prevPixmixPath = record.sourcePath;
                prevShiftmapPath = record.extraInfo;
            }
        }
    }

    /**
     * Reports whether the removal mask has no painted pixels. It captures colorMaskView without
     * its auxiliary drawing, shrinks the capture to 100x100 and counts opaque pixels. Checking
     * 10,000 pixels is cheap, and a count of 0 means empty.
     */
    private boolean isColorMaskEmpty() {
        colorMaskView.setModeExcludeAux();
        Bitmap bitmapA = BitmapUtils2.captureView(colorMaskView);
        colorMaskView.setModeAll();
        Bitmap cleanA = Bitmap.createScaledBitmap(bitmapA, 100, 100, false);
        // createScaledBitmap may return its input when the size already matches, so the full
        // capture is recycled only when a new bitmap was made.
        if (cleanA != bitmapA) recycleIfNeeded(bitmapA);

        int i = BitmapUtils2.countOpaquePixels(cleanA, true);
        if (i == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets one uniform scale on every layer: the GL view, the back image, both mask views and the
     * GL eraser. They must move together or strokes would land away from the finger. NaN is
     * ignored so a bad pinch value cannot spread.
     */
    private void setScale(float scale) {
        if (Float.isNaN(scale)) return;

        this.currentScale = scale;
        // zoomDelta holds how far the scale is above 1, and 0 at exactly 1. For example, scale 1.5
        // gives 0.5, and scale 0.8 gives -0.2.
        ProjectState.zoomDelta = scale != 1.0f ? scale - 1 : 0;
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);

        backImageView.setScaleX(scale);
        backImageView.setScaleY(scale);
        // The eraser shader state belongs to the GL thread. The runnable reads the view's scale
        // when it runs, after setScaleX above.
        surfaceView.postRunnable(() -> effectRenderer.setScale(surfaceView.getScaleX()));     // 提交到 GL 线程
        colorMaskView.setScale(scale);
        touchMaskView.setScale(scale);
    }

    /**
     * Returns true only when neither the removal mask nor the protect mask has an opaque pixel in
     * its 100x100 capture. Unlike isColorMaskEmpty, it captures colorMaskView in its current draw
     * mode.
     */
    private boolean isMaskAreasEmpty() {
        Bitmap bitmapA = BitmapUtils2.captureView(colorMaskView);
        Bitmap cleanA = Bitmap.createScaledBitmap(bitmapA, 100, 100, false);
        if (cleanA != bitmapA) recycleIfNeeded(bitmapA);

        Bitmap bitmapB = BitmapUtils2.captureView(touchMaskView);
        Bitmap cleanB = Bitmap.createScaledBitmap(bitmapB, 100, 100, false);
        if (cleanB != bitmapB) recycleIfNeeded(bitmapB);

        int i = BitmapUtils2.countOpaquePixels(cleanA, true) + BitmapUtils2.countOpaquePixels(cleanB, true);
        if (i == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The protect-mask check on its own, using the same 100x100 capture and opaque-pixel count.
     */
    private boolean isTouchMaskEmpty() {
        Bitmap bitmapA = BitmapUtils2.captureView(touchMaskView);
        Bitmap b = Bitmap.createScaledBitmap(bitmapA, 100, 100, false);
        if (b != bitmapA) recycleIfNeeded(bitmapA);
        int i = BitmapUtils2.countOpaquePixels(b, true);
        if (i == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pans every layer by the same offset and keeps the offsets in currentXOffset and
     * currentYOffset, so updateScaleLayout can copy them into the cleanser view.
     */
    private void setTranslation(float xOffset, float yOffset) {
        currentXOffset = xOffset;
        currentYOffset = yOffset;
        surfaceView.setTranslationX(xOffset);
        surfaceView.setTranslationY(yOffset);

        backImageView.setTranslationX(xOffset);
        backImageView.setTranslationY(yOffset);
        colorMaskView.setOffset(xOffset, yOffset);
        touchMaskView.setOffset(xOffset, yOffset);
    }

    /**
     * Tests whether the finger is within 50dp of the magnifier's slot. The slot centre is 67dp
     * from the top and 67dp from the left edge, or from the right edge when the magnifier is on
     * the right. The callers then move the magnifier to the other side so it does not cover the
     * finger.
     */
    private boolean isNearSlot(PointF pt) {
        float ballX;
        float ballY;
        float margin = DisplayUtils.dpToPx(67.0f);   // 标准位置

        ballY = margin;
        ballX = magnifierOnLeft ? margin : container.getWidth() - margin;

        float dist = (float) Math.sqrt(Math.pow(pt.x - ballX, 2) + Math.pow(pt.y - ballY, 2));
        return dist <= DisplayUtils.dpToPx(50.0f);

    }

    private void clearEditManager() {
        EditManager.getInstance().clear();
    }


    /**
     * Maps a touch in container pixels to a fraction of the image. The steps undo the finger
     * offset, the view translation, rotation and scale. Example with no rotation or translation
     * and zero offset: a frame at (0,100) of size 1000x800 and scale 2, touched at (750,500),
     * gives (750,400) and then (250,0) about the centre. Adding the scaled half size gives
     * (1250,800), divided by size and scale gives (0.625,0.5).
     */
    private PointF mapToImage(PointF point) {
        PointF p = new PointF(point.x, point.y);
        float degree = surfaceView.getRotation();
        // 逆时针旋转角度，计算目标在原图中的坐标
        double radian = -degree * (Math.PI / 180);
        p.x -= currentRect.x;
        p.y -= currentRect.y;
        // tool 2 (lasso) works without the finger offset
        if (toolType != 2) {
            p.y -= offsetDistance;
        }
        p.x -= (currentRect.width / 2f);
        p.y -= (currentRect.height / 2f);
        p.x -= surfaceView.getTranslationX();
        p.y -= surfaceView.getTranslationY();
        // A standard 2-D rotation by -rotation degrees. With the usual rotation of 0, cos is 1 and
        // sin is 0, and the point is unchanged.
        double x = p.x * Math.cos(radian) - p.y * Math.sin(radian);
        double y = p.x * Math.sin(radian) + p.y * Math.cos(radian);
        p.x = (float) x;
        p.y = (float) y;
        p.x = (float) (p.x + currentRect.width * surfaceView.getScaleX() / 2.0);
        p.y = (float) (p.y + currentRect.height * surfaceView.getScaleY() / 2.0);
        p.x /= currentRect.width;
        p.y /= currentRect.height;
        p.x /= surfaceView.getScaleX();
        p.y /= surfaceView.getScaleY();
        return p;
    }

    /**
     * Shows the out-of-memory toast on the UI thread, which lets GL and background threads call
     * it. With backToMain, it also ends the editor with RESULT_CANCELED.
     */
    private void showMemoryLimitAndExit(boolean backToMain) {
        runOnUiThread(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(EditActivity.this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            if (backToMain) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Renders the removal strokes into a bitmap the size of the view. synchronized stops two
     * threads from switching colorMaskView's draw mode at the same time. maskBlack turns every
     * drawn pixel black and keeps its alpha.
     */
    private synchronized Bitmap captureColorMask(boolean maskBlack) {
        long timeStart = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(colorMaskView.getWidth(), colorMaskView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The auxiliary drawing is left out of the capture, and the normal mode is restored right
        // after, so the on-screen view is unchanged.
        colorMaskView.setModeExcludeAux();
        colorMaskView.draw(canvas);
        if (maskBlack)
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC_IN);
        colorMaskView.setModeAll();
        Log.d("EditActivity", "getRemovalBitmap: 耗时 " + (System.currentTimeMillis() - timeStart));
        return bitmap;
    }

    /**
     * Reads RGBA pixels at sourceBitmap size from the framebuffer that is currently bound. It has
     * to run on the GL thread with a framebuffer bound, as drawFrame does. GL returns rows
     * bottom-up.
     */
    private Bitmap readGlFrame() {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
        byteBuffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        // GL rows come bottom-up: rotate and mirror to get an upright bitmap
        Bitmap bitmap2 = BitmapUtils2.rotateBitmap(bitmap, 180);
        Bitmap bitmap3 = BitmapUtils2.flipHorizontal(bitmap2);
        if (bitmap2 != bitmap3 && !bitmap2.isRecycled()) {
            bitmap2.recycle();
        }
        return bitmap3;
    }

    /**
     * Returns a new bitmap that has origin's colours inside mask's alpha shape. The mask is drawn
     * at 0,0 without scaling, so both must be the same size. With reuse, origin is recycled and
     * callers must not touch it again.
     */
    private Bitmap mergeWithMask(Bitmap origin, Bitmap mask, boolean reuse) {
        Bitmap result = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
        Canvas canvas = new Canvas(result);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        maskPaint.setXfermode(xfermodeMerge);
        canvas.drawBitmap(mask, 0, 0, null);
        canvas.drawBitmap(origin, 0, 0, maskPaint);
        if (reuse) {
            origin.recycle();
        }
        return result;
    }

    /**
     * Builds the protect mask for the native routines. touchMaskView's own strokes are drawn
     * black, extraMask is scaled over them with DST_OUT to remove the area being fixed, and the
     * result is scaled onto a white canvas of brushBitmap's size. It returns black on white.
     */
    private Bitmap captureTouchMask(Bitmap extraMask) {
        long timeStart = System.currentTimeMillis();
        Bitmap maskBitmap = Bitmap.createBitmap(touchMaskView.getWidth(), touchMaskView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        // setModeOnly limits the capture to the touch strokes. setModeAll below restores normal
        // drawing for the screen.
        touchMaskView.setModeOnly();
        touchMaskView.draw(canvas);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC_IN);
        if (extraMask != null) {
            if (maskPaint == null) {
                maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                maskPaint.setFilterBitmap(true);
            }
            maskPaint.setXfermode(xfermodeTouchMask);
            canvas.drawBitmap(extraMask, new Rect(0, 0, extraMask.getWidth(), extraMask.getHeight()),
                    new RectF(0, 0, touchMaskView.getWidth(), touchMaskView.getHeight()), maskPaint);
        }
        touchMaskView.setModeAll();
        // scale the mask onto a white canvas of the brush bitmap's size
        Bitmap result = Bitmap.createBitmap(brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawColor(Color.WHITE);
        resultCanvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                new RectF(0, 0, result.getWidth(), result.getHeight()), null);
        Log.d("EditActivity", "getRemovalBitmap: 耗时 " + (System.currentTimeMillis() - timeStart));
        recycleIfNeeded(maskBitmap);
        return result;
    }

    /**
     * Runs on the GL thread with the composite read back by drawFrame. It draws originalBitmap
     * under the read pixels, saves the result to a temp file and recycles both bitmaps. On the
     * main thread it stores the view state in ProjectState and opens the tool activity matching
     * goType, the same code that was in pendingMode.
     */
    private void goToOperate(Bitmap removeBitmap, int goType) {
        // A failed readback only closes the dialog started by reloadTexture and shows the memory
        // toast. No activity is started.
        if (removeBitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                if (goLoadingDialog != null) {
                    goLoadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // The file name is the temp directory plus a timestamp, the "goToOperate" tag and the
        // project's extension. The tool activity reads the image from this path.
        String imagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-" + "goToOperate" + ProjectState.projectEndName;
        Bitmap result = Bitmap.createBitmap(removeBitmap.getWidth(), removeBitmap.getHeight(), removeBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        maskPaint.setXfermode(null);
        canvas.drawBitmap(originalBitmap, 0, 0, maskPaint);
        canvas.drawBitmap(removeBitmap, 0, 0, maskPaint);
        Log.d("EditActivity", "goToOperate: 裁剪  传递图片大小  " + result.getWidth() + "  " + result.getHeight());
        FileUtils.saveBitmap(result, imagePath);
        if (!removeBitmap.isRecycled()) {
            removeBitmap.recycle();
        }
        if (!result.isRecycled()) {
            result.recycle();
        }
        TaskRunner.runOnMainThread(() -> {
            if (goLoadingDialog != null) {
                goLoadingDialog.dismiss();
            }
            // Zoom, pan and both seek bar values are saved in ProjectState so onActivityResult can
            // restore the same view and brush settings when the tool returns.
            ProjectState.zoomDelta = surfaceView.getScaleX() - 1;
            ProjectState.panX = surfaceView.getTranslationX();
            ProjectState.panY = surfaceView.getTranslationY();
            ProjectState.defaultSize = radiusSeekBar.getProgress();
            ProjectState.offset = offsetSeekBar.getProgress();
            Log.d("EditActivityDev", "goToOperate: 跳转activity  " + overlayFrameBuffer + "  " + RetouchHelper.instance.overlayTexture + "  " + RetouchHelper.instance.baseTexture);
            if (goType == 1) {
                Intent intent = new Intent(EditActivity.this, StampActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_STAMP);
            } else if (goType == 3) {
                Intent intent = new Intent(EditActivity.this, MosaicActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_MOSAIC);
            } else if (goType == 2) {
                Intent intent = new Intent(EditActivity.this, BlurActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_BLUR);
            } else if (goType == 4) {
                Intent intent = new Intent(EditActivity.this, LineRemovalActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_LINE_REMOVAL);
            } else if (goType == 5) {
                Intent intent = new Intent(EditActivity.this, FilterActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_FILTER);
            } else if (goType == 6) {
                Intent intent = new Intent(EditActivity.this, CropActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_CROP);
            } else if (goType == 7) {
                Intent intent = new Intent(EditActivity.this, DrawingActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_DRAWING);
            } else if (goType == 8) {
                Intent intent = new Intent(EditActivity.this, AdjustActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_ADJUST);
            }
        });
    }

    /**
     * Handles the go button. If a result is already shown, pressing again runs an alter to the
     * next inpainting variant. Otherwise it starts a new removal as a type 4 record with the
     * current base texture as its before state.
     */
    private void onGo() {
        if (hasResult) {
            if (editMode == 0) {
                if (toolType == 2) {
                    EventLogger.logEvent("主编辑页面_移除物体_套索_alter");
                } else if (toolType == 1) {
                    EventLogger.logEvent("主编辑页面_移除物体_橡皮擦_alter");
                } else if (toolType == 0) {
                    EventLogger.logEvent("主编辑页面_移除物体_画笔_alter");
                }
            }
            EventLogger.logEvent("主编辑页面_移除物体_alter");
            runAlterTask();
            return;
        }
        if (editMode == 0) {
            if (toolType == 2) {
                EventLogger.logEvent("主编辑页面_移除物体_套索_go");
            } else if (toolType == 1) {
                EventLogger.logEvent("主编辑页面_移除物体_橡皮擦_go");
            } else if (toolType == 0) {
                EventLogger.logEvent("主编辑页面_移除物体_画笔_go");
            }

        }
        EventLogger.logEvent("主编辑页面_移除物体_go");
        btnGo.setSelected(true);
        // The new record becomes currentTask before processAndApply starts. onInpaintDone compares
        // against it, so a cancel in between makes the result be dropped.
        currentTask = new HistoryRecord(4, algorithmType);
        currentTask.beforeTextureId = RetouchHelper.instance.baseTexture;
        currentTask.mode = algorithmType;
        processAndApply(true, currentTask);
    }

    /**
     * Sets the screen up once: loads the project, prepares the segmentation model, wires the
     * loading dialogs and tool lists, connects the GL and magnifier callbacks, then starts image
     * loading after layout. Without a project the activity shows a toast and finishes.
     */
    private void setupEditor() {
        if (!loadProjectFromIntent()) {
            ToastUtils.showTopToastText("项目数据丢失，请选择其他图片。");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        initNcnnModel();

        // ProjectState takes its sizes and saved settings from the project before any view reads
        // them.
        ProjectState.loadProject(project);
        ivErase.setEnabled(false);
        editMode = -1;

        // Nothing has changed yet, so back and home need no confirmation. The first touch-down
        // sets it to false.
        project.saved = true;
        editType = getIntent().getIntExtra("type", 0);

        EventLogger.logEvent("主编辑页面_进入主编辑页");
        if (editType == 1) {
            EventLogger.logEvent("主编辑页面_进入_相机");
        } else if (editType == 2) {
            EventLogger.logEvent("主编辑页面_进入_相册");
        } else if (editType == 3) {
            EventLogger.logEvent("主编辑页面_进入_最近项目");
        }

        // This callback runs when the user cancels the progress dialog. A quick-repair job (type
        // 3) throws away its strokes. A go job (type 4) returns the go button to its unapplied
        // state. Clearing currentTask makes any late result fail the currentTask checks and be
        // discarded.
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
            // If a native run is still going, buffer swaps are paused. The dropped result's
            // cleanup in onInpaintDone turns them back on.
            if (!inpaintIdle) {
                surfaceView.setStopSwapBuffer(true);
            }

            currentTask = null;
        });
        // Logs how long the job took, grouped into duration buckets. For example, 7,000 ms falls
        // in the 6 to 10 second bucket, and 400,000 ms in the 5 to 10 minute bucket.
        progressDialog.setOnDismissListener(dialog -> {
            if (skipDismissStat) {
                skipDismissStat = false;
                return;
            }
            if (currentTask != null) {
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

        // The order matters: selectTopTool treats index 0 (removal) and 1 (quick repair) as modes
        // and every other index as a plain tool, so the labels below must follow the same order.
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
        // Each tool button is a fixed 1/3.5 of the screen width, so three and a half buttons show
        // at once. On a 1080 px screen that is 308 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (screenWidth / 3.5f), RelativeLayout.LayoutParams.MATCH_PARENT);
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

        // With no tool chosen, single-finger touches on the image are ignored and only show the
        // "select a function" toast. Choosing a tool clears this.
        isPanning = true;

        // Non-opaque so backImageView below shows through wherever the GL output is transparent.
        surfaceView.setOpaque(false);
        // 主视图
        surfaceView.setRenderer(this);
        // 放大镜
        magnifierView.dimOverlays();
        magnifierView.getHolder().addCallback(this);
        magnifierView.setDrawMagnifierCallback(this);

        imagePath = project.getImagePath();
        // The two circles show where the brush will land: a small dot under the finger and a
        // larger ring at the brush radius. Both stay hidden until a touch or seek bar drag.
        offsetBigView.color = 0xAADDFF00;
        offsetBigView.setVisibility(View.INVISIBLE);
        offsetSmallView.color = 0xAADDFF00;
        offsetSmallView.hasPadding = false;
        offsetSmallView.setVisibility(View.INVISIBLE);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Loading waits for a layout pass so container has its measured size, which the frame fit
        // needs.
        tabContent.post(this::loadImageAndResize);
    }

    /**
     * Registers every touch, seek bar and history callback. It is called at the end of
     * initSubviews, after frameRect and currentRect exist, because the listeners read them.
     */
    private void setupListeners() {

        // touchBanView's callbacks are empty. startCleanserMode shows this view while the cleanser
        // image loads and hides it afterwards.
        touchBanView.touchListener = new TouchPointView.TouchListener() {
            @Override
            public void onTouchDown(PointF pointF) {
            }

            @Override
            public void onTouchUp(PointF pointF) {
            }

            @Override
            public void onTouchMove(PointF pointF) {
            }
        };
        // Two fingers cancel the one-finger stroke. isTouching is cleared, the magnifier and offset
        // circles are hidden, and multiTouchOccurred is set so the following onTouchUp does not
        // show the pick-a-function toast.
        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                multiTouchOccurred = true;
                isTouching = false;
                magnifierView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                if (isMaskMode) {
                    // Runs on the GL thread, where the eraser renderer and overlay textures live.
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        double distance = Math.pow(Math.pow(touchDownPoint.x - touchLastPoint.x, 2.0) + Math.pow(touchDownPoint.y - touchLastPoint.y, 2.0), 0.5);
                        Log.e("EditActivity", "onDoubleDown: " + touchDownPoint.toString() + touchLastPoint.toString() + distance);
                        // a short two-finger tap drops the pending mask stroke
                        if (distance < DisplayUtils.dpToPx(10.0F) && !hasChanged) {
                            RetouchHelper.instance.overlayTexture = RetouchHelper.instance.previousOverlayTexture;
                        }
                        hasChanged = false;
                        effectRenderer.resetCurrPoint();
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                    });
                }
            }

            // A zoom or pan leaves the chosen tool as it is: isPanning means no tool is chosen.
            @Override
            public void onScale(float currentScale) {
                applyZoomDelta(currentScale);
            }

            // Two-finger drags pan the image and can snap its centre to the container centre. The
            // returned snap code goes back to TouchPointView.
            @Override
            public int onMultiTouchMove(float dx, float dy) {
                return snapToCenter(dx, dy);
            }

            @Override
            public void onMultiTouchEnd() {
                // Passes the end of the gesture to the single-finger handler. onTouchUp does not
                // read its argument, so null is fine there.
                TouchPointView.TouchListener listener = touchPointView.touchListener;
                if (listener != null) {
                    listener.onTouchUp(null);
                }
            }

            // Returns false for every rotate gesture.
            @Override
            public boolean onRotate(float degrees) {
                return false;
            }
        };

        // Handles single-finger drawing. At touch-down the stroke lists are copied, points are
        // added during the move, and at touch-up the before and after lists go into a history
        // record, or a quick-repair inpaint starts.
        touchPointView.touchListener = new TouchPointView.TouchListener() {

            // Copies of the stroke lists taken at touch-down. They are new lists holding the same
            // stroke objects, so later strokes added to the views do not appear in them.
            List<List<TouchPoint>> colorSnapshot;
            List<List<TouchPoint>> touchSnapshot;
            // True when the gesture began with no tool chosen. Move and up then ignore the
            // gesture.
            private boolean skipTouch;

            @Override
            public void onTouchDown(PointF pointF) {
                if (isPanning) {
                    skipTouch = true;
                    return;
                }
                skipTouch = false;
                if (toolType == 2) {
                    // During a lasso touch the ring shows a fixed radius of 5.375% of the frame
                    // width, 53 px on a 1000 px frame. onTouchUp puts back lastRadiusPx.
                    offsetBigView.setRadius((int) (frameRect.width * 0.05375));
                }
                isTouching = true;
                // The eraser affects both masks. The protect tool (3) draws only on touchMaskView,
                // and brush and lasso draw only on colorMaskView.
                if (toolType == 1) {
                    colorMaskView.setTouching(true);
                    touchMaskView.setTouching(true);
                } else if (toolType == 3) {
                    touchMaskView.setTouching(true);
                } else {
                    colorMaskView.setTouching(true);
                }
                // The go button, reset button and redo controls are hidden during the stroke.
                // touch-up restores go from goVisibility.
                goVisibility = btnGo.getVisibility();
                btnGo.setVisibility(View.INVISIBLE);
                ivReset.setVisibility(View.INVISIBLE);
                redoContainer.setVisibility(View.INVISIBLE);
                project.saved = false;
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                EventLogger.logEvent("主编辑页面_放大镜");
                magnifierView.setVisibility(View.VISIBLE);
                touchDownPoint = pointF;
                touchLastPoint = pointF;
                if (isMaskMode) {
                    hasChanged = true;
                }
                // The ring is drawn offsetDistance above the finger for every tool except the
                // lasso, matching the offset mapToImage applies.
                updateOffsetViews(pointF.x, pointF.y, toolType != 2);
                PointF point = mapToImage(pointF);
                if (isMaskMode) {
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        effectRenderer.setCurrPoint(point);
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                    });
                } else if (toolType == 1) {
                    // For the eraser, both masks are copied, since one stroke can remove from both
                    // and needs to be undone as one step.
                    colorSnapshot = new ArrayList<>();
                    colorSnapshot.addAll(colorMaskView.strokes);
                    touchSnapshot = new ArrayList<>();
                    touchSnapshot.addAll(touchMaskView.strokes);
                    // setLastPoint takes mask-view pixels, so the image fraction is scaled back by
                    // the frame size. For example, (0.625,0.5) on a 1000x800 frame becomes
                    // (625,400).
                    touchMaskView.setLastPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                    colorMaskView.setLastPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                } else if (toolType == 2 || toolType == 0) {
                    colorSnapshot = new ArrayList<>();
                    colorSnapshot.addAll(colorMaskView.strokes);
                    colorMaskView.setLastPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                } else if (toolType == 3) {
                    touchSnapshot = new ArrayList<>();
                    touchSnapshot.addAll(touchMaskView.strokes);
                    touchMaskView.setLastPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                }
                // In mask mode the magnifier samples GL output, whose y axis runs up from the
                // bottom, so the y coordinate is measured from the surface's bottom edge.
                if (isMaskMode) {
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, surfaceView.getHeight() - currentRect.height * point.y);
                } else {
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, currentRect.height * point.y);
                }
                // The magnifier is toggled only when isNearSlot returns true for this
                // point.
                if (isNearSlot(pointF)) {
                    toggleMagnifier();
                }
                // Asks the GL thread for a frame so the magnifier and stroke preview update at
                // once.
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }

            @Override
            public void onTouchUp(PointF pointF) {
                Log.d("EditActivity", "onTouchUp: ");
                // A skipped gesture shows the pick-a-function toast only when it was a
                // single-finger tap. A pinch sets multiTouchOccurred, which suppresses the toast;
                // multiTouchOccurred is reset either way.
                if (skipTouch) {
                    skipTouch = false;
                    if (!multiTouchOccurred) {
                        ToastUtils.showTopToastText(getString(R.string.selectFunction));
                    }
                    multiTouchOccurred = false;
                    return;
                }
                multiTouchOccurred = false;
                // The lasso's enlarged ring radius from touch-down is put back.
                if (toolType == 2) {
                    offsetBigView.setRadius(lastRadiusPx);
                }
                Log.d("EditActivity", "onTouchUp: ");
                isTouching = false;
                btnGo.setVisibility(goVisibility);
                magnifierView.setVisibility(View.INVISIBLE);
                redoContainer.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                if (toolType == 3) {
                    touchMaskView.setTouching(false);
                    touchMaskView.invalidate();
                    touchMaskView.clearLastPoint();
                } else if (toolType == 0 || toolType == 2) {
                    colorMaskView.setTouching(false);
                    colorMaskView.invalidate();
                    colorMaskView.clearLastPoint();
                } else if (toolType == 1) {
                    touchMaskView.setTouching(false);
                    touchMaskView.invalidate();
                    touchMaskView.clearLastPoint();
                    colorMaskView.setTouching(false);
                    colorMaskView.invalidate();
                    colorMaskView.clearLastPoint();
                }
                // The view ignores touches for 100 ms after the finger lifts. The runnable checks
                // for null because the activity may be torn down in that time.
                touchPointView.setEnabled(false);
                touchPointView.postDelayed(() -> {
                    if (touchPointView != null) {
                        touchPointView.setEnabled(true);
                    }
                }, 100L);
                // A zoomed view keeps its transform and shows the reset button. At 100%,
                // resetTransform also clears any leftover pan.
                if (ProjectState.zoomDelta != 0.0F) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                if (hasResult) {
                    applyPending = true;
                } else {
                    applyPending = false;
                }
                // With no mode active in restore, the next drawFrame records the stroke as a
                // restore history step, because refreshPending is set.
                if (editMode == -1) {
                    if (isMaskMode) {
                        hasChanged = false;
                        refreshPending = true;
                    }
                } else if (editMode == 0) {
                    hasResult = false;
                    btnGo.setSelected(false);
                    goVisibility = btnGo.getVisibility();
                }
                // The quick tab inpaints after each stroke. An empty removal mask, for example
                // from a tap that drew nothing, starts no job.
                if (editMode == 1) {
                    if (bottomTabIndex == 0) {
                        btnGo.setVisibility(View.INVISIBLE);
                        if (isColorMaskEmpty()) {
                            return;
                        }
                        currentTask = new HistoryRecord(3, algorithmType);
                        currentTask.mode = algorithmType;
                        processAndApply(true, currentTask);
                    }
                } else {

                    // Removal strokes, or strokes with no mode active, that are not restore
                    // strokes: go is shown only if the removal mask has pixels.
                    if (!isMaskMode) {
                        btnGo.setVisibility(View.VISIBLE);
                        boolean blocked = isColorMaskEmpty();
                        if (blocked) {
                            btnGo.setVisibility(View.INVISIBLE);
                        }

                        // The history entry has the stroke lists from before and after the stroke,
                        // plus the go state and tools, so undo can bring back the masks and the
                        // buttons.
                        if (toolType == 1) {
                            RetouchHelper.instance.recordDualBrushStroke(colorSnapshot, colorMaskView.strokes, touchSnapshot, touchMaskView.strokes, goVisibility,
                                    btnGo.getVisibility(), applyPending, algorithmType, lastBrushTool, toolType);

                        } else if (toolType == 0 || toolType == 2) {
                            if (toolType == 0) {
                                brushCount++;
                            }
                            if (toolType == 2) {
                                lassoCount++;
                            }
                            RetouchHelper.instance.recordBrushStroke(colorSnapshot, colorMaskView.strokes, goVisibility, btnGo.getVisibility(), applyPending, algorithmType, lastBrushTool, toolType);

                        } else if (toolType == 3) {
                            maskStrokeCount++;
                            RetouchHelper.instance.recordBrushStroke(touchSnapshot, touchMaskView.strokes, goVisibility, btnGo.getVisibility(), applyPending, algorithmType, lastBrushTool, toolType);
                        }
                        // When the eraser has removed everything from both masks, the eraser is
                        // disabled and the previous tool is clicked again, leaving the user on a
                        // tool that can draw.
                        if (blocked && isTouchMaskEmpty()) {
                            setEraseEnabled(false);
                            if (lastBrushTool == 0) {
                                onClick(btnBrush);
                            } else if (lastBrushTool == 2) {
                                onClick(btnLasso);
                            } else if (lastBrushTool == 3) {
                                onClick(btnMask);
                            }
                        } else {
                            setEraseEnabled(true);
                        }

                        // The GL eraser point is cleared so the next frame does not keep drawing
                        // at the last position.
                        surfaceView.postRunnable(() -> {
                            renderIdle = false;
                            effectRenderer.resetCurrPoint();
                            surfaceView.sendTexture(surfaceTexture);
                            renderIdle = true;
                        });
                    } else {
                        surfaceView.postRunnable(() -> {
                            renderIdle = false;
                            effectRenderer.resetCurrPoint();
                            surfaceView.sendTexture(surfaceTexture);
                            renderIdle = true;
                        });
                    }
                }
            }

            @Override
            public void onTouchMove(PointF pointF) {
                if (skipTouch) {
                    return;
                }
                touchLastPoint = pointF;
                if (isMaskMode) {
                    hasChanged = false;
                }
                updateOffsetViews(pointF.x, pointF.y, toolType != 2);
                PointF point = mapToImage(pointF);
                if (isMaskMode) {
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        effectRenderer.setCurrPoint(point);
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                    });
                } else if (toolType == 3) {
                    touchMaskView.addPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                } else if (toolType == 0 || toolType == 2) {
                    colorMaskView.addPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                } else if (toolType == 1) {
                    colorMaskView.addPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                    touchMaskView.addPoint(new PointF(currentRect.width * point.x, currentRect.height * point.y));
                }

                if (isMaskMode) {
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, surfaceView.getHeight() - currentRect.height * point.y);
                } else {
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, currentRect.height * point.y);
                }
                if (isNearSlot(pointF)) {
                    toggleMagnifier();
                }
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }
        };
        // Holding compare shows the original image: on the cleanser tab it shows ivCleanserImage,
        // elsewhere it shows imageView and hides the GL view and back image. ACTION_CANCEL is
        // handled like ACTION_UP so a stolen gesture still restores the view.
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
                                         @Override
                                         public boolean onTouch(View v, MotionEvent event) {

                                             int actionId = event.getAction();
                                             if (actionId == MotionEvent.ACTION_DOWN) {
                                                 if (editMode == 1 && bottomTabIndex == 1) {
                                                     Log.d("EditActivity", "onTouch: 可见");
                                                     ivCleanserImage.setVisibility(View.VISIBLE);
                                                 } else {
                                                     imageView.setVisibility(View.VISIBLE);
                                                     surfaceView.setVisibility(View.INVISIBLE);
                                                     backImageView.setVisibility(View.INVISIBLE);
                                                 }

                                             } else if (actionId == MotionEvent.ACTION_UP || actionId == MotionEvent.ACTION_CANCEL) {
                                                 if (editMode == 1 && bottomTabIndex == 1) {
                                                     ivCleanserImage.setVisibility(View.INVISIBLE);
                                                 } else {
                                                     imageView.setVisibility(View.INVISIBLE);
                                                     surfaceView.setVisibility(View.VISIBLE);
                                                     backImageView.setVisibility(View.VISIBLE);
                                                 }
                                             }
                                             if (actionId == MotionEvent.ACTION_DOWN) {
                                                 EventLogger.logEvent("主编辑页面_对比");

                                             }


                                             return true;
                                         }
                                     }

        );

        // While the grade slider moves, a preview circle shows the cleanser brush size. For
        // example, if getSize() returns 5 and the index is 2, the scale is (17 / 4 * 2 + 15) / 800
        // = 0.029375, a 59 px circle on a 1000 px frame.
        gradeView.listener = new GradeView.OnIndexChangeListener() {
            @Override
            public void onIndexSelecting(int index) {
                float brushScale = (1.0f * (brushSize - brushRadius) / (gradeView.getSize() - 1) * index + brushRadius) / 800;
                cleanserTouchView.cancelCursorAnimation();
                ivCleanserSize.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCleanserSize.getLayoutParams();
                // frameRect.width * brushScale is a radius, so the preview size is twice that.
                // For example, 0.075 on width 1000 gives 150 px.
                layoutParams.width = (int) ((frameRect.width * brushScale) * 2);
                layoutParams.height = (int) (frameRect.width * brushScale * 2);
                ivCleanserSize.requestLayout();
            }

            @Override
            public void onIndexSelected(int index) {
                // The same scale is computed on release. The preview hides after 500 ms and the
                // value becomes the cleanser's touch radius.
                float brushScale = (1.0f * (brushSize - brushRadius) / (gradeView.getSize() - 1) * index + brushRadius) / 800;

                TaskRunner.runOnMainThreadDelayed(() -> {
                    ivCleanserSize.setVisibility(View.GONE);
                }, 500L);
                // The int cast applies only to frameRect.width, so the radius passed stays a
                // float.
                cleanserTouchView.setRadius((int) frameRect.width * brushScale);
            }
        };

        // Turns seek bar progress into brush sizes for every layer. The scale is 0.01 + progress /
        // 800. For example, progress 15 on a 1000 px frame gives 0.02875: a 28 px ring, a 57.5 px
        // stroke width in the mask views, and a GL radius of 28.75 divided by the surface width.
        radiusSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        float brushScale = (0.01f + progress / 800f);
                        lastRadiusPx = (int) (frameRect.width * brushScale);
                        offsetBigView.setRadius((int) (frameRect.width * brushScale));
                        // The ring is shown at the frame centre during the drag so the size is
                        // visible without a finger on the image.
                        updateOffsetViews(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2, true);
                        colorMaskView.setRadius(frameRect.width * brushScale * 2);
                        touchMaskView.setRadius(frameRect.width * brushScale * 2);
                        // The shader takes the radius as a fraction of the surface width, so the
                        // pixel radius is divided by it.
                        brushScale = frameRect.width * brushScale / surfaceView.getWidth();
                        float finalBrushScale = brushScale;
                        surfaceView.postRunnable(() -> effectRenderer.setRadius(finalBrushScale));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Log.e("EditActivity", "onStartTrackingTouch: ");
                        offsetSmallView.setVisibility(View.VISIBLE);
                        offsetBigView.setVisibility(View.VISIBLE);
                        updateOffsetViews(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2, true);

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        EventLogger.logEvent("主编辑页面_尺寸");
                        Log.e("EditActivity", "onStopTrackingTouch: ");
                        offsetBigView.setVisibility(View.INVISIBLE);
                        offsetSmallView.setVisibility(View.INVISIBLE);
                        if (touchLastPoint != null) {
                            updateOffsetViews(touchLastPoint.x, touchLastPoint.y, true);
                        }
                    }
                }
        );
        // Set after the listener is attached, so a restored size reaches the mask views and the
        // shader. SeekBar calls the listener only if the value differs from the current one.
        radiusSeekBar.setProgress(ProjectState.defaultSize);

        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset is progress percent of half the frame height. For example, progress
                // 32 on a 800 px frame gives 128 px, and the maximum of 100 gives 400 px.
                offsetDistance = (float) progress / 100 * 0.5f * frameRect.height;
                updateOffsetViews(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2, true);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                offsetBigView.postInvalidate();
                updateOffsetViews(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2, true);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventLogger.logEvent("主编辑页面_偏移");
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                if (touchLastPoint != null) {
                    updateOffsetViews(touchLastPoint.x, touchLastPoint.y, true);
                }
            }
        });
        offsetSeekBar.setProgress(ProjectState.offset);

        // Handler for mask-change history. Redo goes through the redo button's path. Undo checks
        // whether the record now on top is a stroke record (type 5) and, if so, brings back that
        // record's tool and both stroke lists.
        RetouchHelper.instance.maskHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                onClick(ivRedo);
            }

            @Override
            public void undo(HistoryRecord record) {
                restoreLastRecord();
                if (!RetouchHelper.instance.undoStack.empty() && RetouchHelper.instance.undoStack.peek().type == 5) {
                    HistoryRecord previous = RetouchHelper.instance.undoStack.peek();
                    bottomTabIndex = -1;
                    isMaskMode = false;
                    selectTopTool(ivRemoval);
                    int kind = previous.kind;
                    if (kind == 0) {
                        selectSubTool(ivBrush);
                    } else if (kind == 2) {
                        selectSubTool(ivLasso);
                    } else if (kind == 1) {
                        selectSubTool(ivErase);
                    } else if (kind == 3) {
                        selectSubTool(ivMask);
                    }

                    toolType = kind;
                    if (kind == 3) {
                        touchMaskView.setEditType(kind);
                    } else if (kind == 0 || kind == 2) {
                        colorMaskView.setEditType(kind);
                    } else if (kind == 1) {
                        touchMaskView.setEditType(kind);
                        colorMaskView.setEditType(kind);
                    }

                    // Here the record's softness field holds the go button visibility that was
                    // saved with the stroke.
                    btnGo.setVisibility(previous.softness);
                    btnGo.setSelected(false);
                    colorMaskView.setStrokes(record.pointsTwo);
                    touchMaskView.setStrokes(record.pointsFour);
                    setEraseEnabled(!isMaskAreasEmpty());
                }
            }
        };

        // Handler for crop history. A crop changes the image size, so each direction reads the
        // saved file's bounds, updates the project and ProjectState sizes, decodes the image and
        // rebuilds every bitmap and view through setupBitmaps on the main thread. Redo uses tagB
        // (after) and undo uses tagA (before).
        RetouchHelper.instance.cropHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onRedo--stamp: " + record.beforeTextureId + "," + record.afterTextureId);
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                btnGo.setVisibility(View.INVISIBLE);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(EditActivity.this);
                }
                loadingDialog.show();
                TaskRunner.runInBackground(() -> {
                    BitmapFactory.Options options = BitmapUtils2.readBounds(currentPath = record.tagB);
                    project.updateTmpWidthHeight(options.outWidth, options.outHeight);
                    ProjectState.imageWidth = options.outWidth;
                    ProjectState.imageHeight = options.outHeight;
                    Bitmap bitmap = BitmapUtils2.decodeFileToSize(record.tagB, project.tempWidth, project.tempHeight, false);
                    RetouchHelper.instance.overlayTexture = record.afterTextureId;
                    // In this handler the record's height field holds the base texture for redo,
                    // and its width field the one for undo.
                    RetouchHelper.instance.baseTexture = record.height;
                    overlayFrameBuffer = record.afterFrameBuffer;
                    TaskRunner.runOnMainThread(() -> {
                        setupBitmaps(bitmap);
                        surfaceView.sendTexture(surfaceTexture);
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }

            @Override
            public void undo(HistoryRecord record) {
                restoreLastRecord();
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(EditActivity.this);
                }
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                currentPath = record.tagA;
                TaskRunner.runInBackground(() -> {
                    BitmapFactory.Options options = BitmapUtils2.readBounds(record.tagA);
                    Log.d("EditActivity", "onUndo: " + options.outWidth + "  " + options.outHeight);
                    project.updateTmpWidthHeight(options.outWidth, options.outHeight);
                    Bitmap bitmap = BitmapUtils2.decodeFileToSize(record.tagA, project.tempWidth, project.tempHeight, false);
                    ProjectState.imageWidth = bitmap.getWidth();
                    ProjectState.imageHeight = bitmap.getHeight();
                    RetouchHelper.instance.overlayTexture = record.beforeTextureId;
                    RetouchHelper.instance.baseTexture = record.width;
                    // A record without a frame buffer gets a fresh one, so overlayFrameBuffer is
                    // never left null after undo.
                    if ((overlayFrameBuffer = record.beforeFrameBuffer) == null) {
                        overlayFrameBuffer = new FrameBuffer();
                    }
                    TaskRunner.runOnMainThread(() -> {
                        setupBitmaps(bitmap);
                        surfaceView.sendTexture(surfaceTexture);
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }
        };

        // Handler for the other tool results such as stamp, mosaic and quick repair. Each
        // direction clears the masks and swaps in the record's base texture, overlay texture and
        // framebuffer on the GL thread. A loading dialog appears only if the GL queue is busy.
        RetouchHelper.instance.editHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onRedo--stamp: " + record.beforeTextureId + "," + record.afterTextureId);
                // Mosaic records (type 8) change ProjectState's mosaic flag, and quick-repair
                // records (type 3) change the current algorithm level. Undo reads preserved and
                // mode for the before values.
                if (record.type == 8) {
                    ProjectState.mosaicApplied = true;
                }
                if (record.type == 3) {
                    algorithmType = record.level;
                    ProjectState.lastAlgorithmType = record.level;
                }
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                btnGo.setVisibility(View.INVISIBLE);
                Log.d("EditActivity", "onRedo: " + renderIdle);
                if (!renderIdle) {
                    runOnUiThread(() -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(EditActivity.this);
                        }
                        loadingDialog.show();
                    });
                }
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    RetouchHelper.instance.overlayTexture = record.afterTextureId;
                    RetouchHelper.instance.baseTexture = record.height;
                    overlayFrameBuffer = record.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                    renderIdle = true;
                    runOnUiThread(() -> {
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }

            @Override
            public void undo(HistoryRecord record) {
                restoreLastRecord();
                if (record.type == 8) {
                    ProjectState.mosaicApplied = record.preserved;
                }
                if (record.type == 3) {
                    algorithmType = record.mode;
                    ProjectState.lastAlgorithmType = record.mode;
                }
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                Log.e("EditActivity", "onUndo--stamp: " + record.beforeTextureId + "," + record.afterTextureId);
                Log.d("EditActivity", "onUndo: " + renderIdle);
                if (!renderIdle) {
                    runOnUiThread(() -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(EditActivity.this);
                        }
                        loadingDialog.show();
                    });
                }
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    Log.d("EditActivityDebug ", "onUndo: 撤回 " + record.beforeTextureId + "  " + record.width + "  " + record.beforeFrameBuffer);
                    RetouchHelper.instance.overlayTexture = record.beforeTextureId;
                    RetouchHelper.instance.baseTexture = record.width;
                    if ((overlayFrameBuffer = record.beforeFrameBuffer) == null) {
                        overlayFrameBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                    renderIdle = true;
                    runOnUiThread(() -> {
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }
        };

        // Handler for restore-brush history. Redo and undo switch the overlay texture and
        // framebuffer and put the restore tool back in place. Undo also sets the base texture from
        // the record's width field.
        RetouchHelper.instance.restoreHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onUndo: " + record.beforeTextureId + "," + record.afterTextureId);
                if (!renderIdle) {
                    runOnUiThread(() -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(EditActivity.this);
                        }
                        loadingDialog.show();
                    });
                }
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    RetouchHelper.instance.overlayTexture = record.afterTextureId;
                    overlayFrameBuffer = record.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                    renderIdle = true;
                    runOnUiThread(() -> {
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
                bottomTabIndex = -1;
                isMaskMode = true;
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                selectTopTool(ivRestore);
            }

            @Override
            public void undo(HistoryRecord record) {
                restoreLastRecord();
                bottomTabIndex = -1;
                isMaskMode = true;
                Log.e("EditActivity", "onUndo: " + record.beforeTextureId + "," + record.afterTextureId);
                if (!renderIdle) {
                    runOnUiThread(() -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(EditActivity.this);
                        }
                        loadingDialog.show();
                    });
                }
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    RetouchHelper.instance.baseTexture = record.width;
                    RetouchHelper.instance.overlayTexture = record.beforeTextureId;
                    if ((overlayFrameBuffer = record.beforeFrameBuffer) == null) {
                        overlayFrameBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                    renderIdle = true;
                    runOnUiThread(() -> {
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                selectTopTool(ivRestore);
            }
        };

        // Handler for go and stroke history. A stroke record (type 5) only restores strokes, tool
        // and button state. A go record loads the result image for the record's variant as the new
        // base texture and reloads the three variant bitmaps.
        RetouchHelper.instance.goHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                bottomTabIndex = -1;
                isMaskMode = false;
                selectTopTool(ivRemoval);
                btnGo.setVisibility(View.VISIBLE);
                algorithmType = record.level;
                if (record.type == 5) {
                    hasResult = false;
                    int kind = record.kind;
                    if (kind == 0) {
                        brushCount++;
                        selectSubTool(ivBrush);
                    } else if (kind == 2) {
                        lassoCount++;
                        selectSubTool(ivLasso);
                    } else if (kind == 1) {
                        selectSubTool(ivErase);
                    } else if (kind == 3) {
                        maskStrokeCount++;
                        selectSubTool(ivMask);
                    }
                    if (kind == 1) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.pointsTwo);
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.pointsFour);
                    } else if (kind == 3) {
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.pointsFour);
                    } else if (kind == 0 || kind == 2) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.pointsTwo);
                    }
                    // The record's depth field holds the tool to return to after the eraser.
                    lastBrushTool = record.depth;
                    toolType = kind;
                    btnGo.setVisibility(record.softness);
                    btnGo.setSelected(false);
                    setEraseEnabled(!isMaskAreasEmpty());
                    return;
                }
                setEraseEnabled(false);
                copyBitmap = record.leftBitmap;
                maskedBitmap = record.rightBitmap;
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                dialog.show();
                TaskRunner.runInBackground(() -> {
                    // pick the result image of the current algorithm, else the original
                    String path = originalPath;
                    // Picks the file for the record's variant: level 4 gives index 1 and the
                    // pixmix path, and a negative level like -1 also gives 1. If that variant's
                    // path is empty, the original image is used.
                    int index = Math.abs(record.level % 3);
                    if (index == 0) {
                        if (!TextUtils.isEmpty(record.outputPath)) {
                            path = record.outputPath;
                        }
                    } else if (index == 1) {
                        if (!TextUtils.isEmpty(record.targetPath)) {
                            path = record.targetPath;
                        }
                    } else if (index == 2 && !TextUtils.isEmpty(record.filterName)) {
                        path = record.filterName;
                    }
                    Bitmap bitmap = BitmapUtils2.decodeFileToSize(path, project.tempWidth, project.tempHeight, false);
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, false);
                        surfaceView.sendTexture(surfaceTexture);
                        TaskRunner.runOnMainThread(() -> {
                            colorMaskView.clearStrokes();
                            dialog.dismiss();
                        });
                        renderIdle = true;
                    });
                });
                pixmixPath = record.targetPath;
                shiftmapPath = record.filterName;
                jfaPath = record.outputPath;
                if (pixmixPath != null) {
                    recycleIfNeeded(pixmixBitmap);
                    pixmixBitmap = BitmapUtils2.decodeFileToSize(record.targetPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.filterName != null) {
                    recycleIfNeeded(shiftmapBitmap);
                    shiftmapBitmap = BitmapUtils2.decodeFileToSize(record.filterName, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.outputPath != null) {
                    recycleIfNeeded(jfaBitmap);
                    jfaBitmap = BitmapUtils2.decodeFileToSize(record.outputPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                btnGo.setSelected(true);
                hasResult = true;
                // The level was used above to pick the image. The shown variant is then counted as
                // 0, the JFA result that go produces.
                algorithmType = 0;
                ProjectState.lastAlgorithmType = algorithmType;
            }

            // Undo of a go or stroke record. hasResult and the go button state come back from the
            // record's flagged field. For a stroke, the before lists (pointsOne, pointsThree) and
            // the opacity field (the saved go visibility) are used.
            @Override
            public void undo(HistoryRecord record) {
                LogUtil.d("EditActivity", "onUndo: " + record.beforeTextureId + "," + record.afterTextureId);
                hasResult = record.flagged;
                algorithmType = record.level;
                bottomTabIndex = -1;
                isMaskMode = false;
                restoreLastRecord();
                if (record.type == 5) {
                    int kind = record.kind;
                    if (kind == 0) {
                        brushCount--;
                        selectSubTool(ivBrush);
                    } else if (kind == 2) {
                        lassoCount--;
                        selectSubTool(ivLasso);
                    } else if (kind == 1) {
                        selectSubTool(ivErase);
                    } else if (kind == 3) {
                        maskStrokeCount--;
                        selectSubTool(ivMask);
                    }
                    lastBrushTool = record.depth;
                    toolType = kind;
                    if (kind == 1) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.pointsOne);
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.pointsThree);
                    } else if (kind == 3) {
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.pointsThree);
                    } else if (kind == 0 || kind == 2) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.pointsOne);
                    }
                    btnGo.setVisibility(record.opacity);
                    btnGo.setSelected(record.flagged);
                    setEraseEnabled(!isMaskAreasEmpty());
                    return;
                }
                setEraseEnabled(true);
                algorithmType = record.mode;
                ProjectState.lastAlgorithmType = record.mode;
                selectTopTool(ivRemoval);
                removalToolsView.setVisibility(View.VISIBLE);
                toolType = record.kind;
                colorMaskView.setEditType(toolType);
                if (toolType == 0) {
                    selectSubTool(ivBrush);
                } else if (toolType == 2) {
                    selectSubTool(ivLasso);
                } else if (toolType == 1) {
                    selectSubTool(ivErase);
                } else if (toolType == 3) {
                    selectSubTool(ivMask);
                }
                LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                dialog.show();
                TaskRunner.runInBackground(() -> {
                    // The image from before the go is in tagA. If it is empty, the original image
                    // is used.
                    String path = !TextUtils.isEmpty(record.tagA) ? record.tagA : originalPath;
                    Bitmap bitmap = BitmapUtils2.decodeFileToSize(path, project.tempWidth, project.tempHeight, false);
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, true);
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                        TaskRunner.runOnMainThread(() -> {
                            colorMaskView.setStrokes(record.pointsOne);
                            touchMaskView.setStrokes(record.pointsThree);
                            dialog.dismiss();
                        });
                    });
                });
                // The previous variant paths saved in the record become current again, and their
                // bitmaps are decoded at the source size.
                pixmixPath = record.sourcePath;
                shiftmapPath = record.extraInfo;
                jfaPath = record.inputPath;
                if (pixmixPath != null) {
                    recycleIfNeeded(pixmixBitmap);
                    pixmixBitmap = BitmapUtils2.decodeFileToSize(record.sourcePath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.extraInfo != null) {
                    recycleIfNeeded(shiftmapBitmap);
                    shiftmapBitmap = BitmapUtils2.decodeFileToSize(record.extraInfo, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.inputPath != null) {
                    recycleIfNeeded(jfaBitmap);
                    jfaBitmap = BitmapUtils2.decodeFileToSize(record.inputPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                btnGo.setVisibility(View.VISIBLE);
                btnGo.setSelected(false);
            }
        };

        // Handler for alter history. Only alter records (type 2) are handled; other types do
        // nothing. Redo takes the record's level and variant paths, reloads the bitmaps and shows
        // the image for that level.
        RetouchHelper.instance.alterHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                if (record.type == 2) {
                    copyBitmap = record.leftBitmap;
                    maskedBitmap = record.rightBitmap;
                    algorithmType = record.level;
                    ProjectState.lastAlgorithmType = algorithmType;
                    jfaPath = record.outputPath;
                    pixmixPath = record.targetPath;
                    shiftmapPath = record.filterName;
                    recycleIfNeeded(jfaBitmap);
                    recycleIfNeeded(pixmixBitmap);
                    recycleIfNeeded(shiftmapBitmap);
                    if (jfaPath != null) {
                        jfaBitmap = BitmapUtils2.decodeFileToSize(jfaPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }
                    if (pixmixPath != null) {
                        pixmixBitmap = BitmapUtils2.decodeFileToSize(pixmixPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }
                    if (shiftmapPath != null) {
                        shiftmapBitmap = BitmapUtils2.decodeFileToSize(shiftmapPath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }
                    bottomTabIndex = -1;
                    isMaskMode = false;
                    hasResult = true;
                    btnGo.setSelected(true);
                    btnGo.setVisibility(View.VISIBLE);
                    selectTopTool(ivRemoval);
                    LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                    dialog.show();
                    TaskRunner.runInBackground(() -> {
                        String path = originalPath;
                        int index = Math.abs(record.level % 3);
                        if (index == 0) {
                            if (!TextUtils.isEmpty(record.outputPath)) {
                                path = record.outputPath;
                            }
                        } else if (index == 1) {
                            if (!TextUtils.isEmpty(record.targetPath)) {
                                path = record.targetPath;
                            }
                        } else if (index == 2 && !TextUtils.isEmpty(record.filterName)) {
                            path = record.filterName;
                        }
                        Bitmap bitmap = BitmapUtils2.decodeFileToSize(path, project.tempWidth, project.tempHeight, false);
                        renderIdle = false;
                        surfaceView.postRunnable(() -> {
                            RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, true);
                            surfaceView.sendTexture(surfaceTexture);
                            TaskRunner.runOnMainThread(() -> dialog.dismiss());
                            recycleIfNeeded(bitmap);
                            renderIdle = true;
                        });
                    });
                }
            }

            @Override
            public void undo(HistoryRecord record) {
                restoreLastRecord();
                if (record.type == 2) {
                    // runAlterTask raises the level by one before computing, so undo steps back
                    // one. For example, level 2 becomes 1 and the pixmix image is shown.
                    algorithmType = record.level - 1;
                    ProjectState.lastAlgorithmType = algorithmType;
                    bottomTabIndex = -1;
                    isMaskMode = false;
                    hasResult = true;
                    btnGo.setSelected(true);
                    btnGo.setVisibility(View.VISIBLE);
                    selectTopTool(ivRemoval);
                    LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                    dialog.show();
                    TaskRunner.runInBackground(() -> {
                        String path = originalPath;
                        int index = Math.abs(algorithmType % 3);
                        if (index == 0) {
                            if (!TextUtils.isEmpty(record.outputPath)) {
                                path = record.outputPath;
                            }
                        } else if (index == 1) {
                            if (!TextUtils.isEmpty(record.targetPath)) {
                                path = record.targetPath;
                            }
                        } else if (index == 2 && !TextUtils.isEmpty(record.filterName)) {
                            path = record.filterName;
                        }
                        Bitmap bitmap = BitmapUtils2.decodeFileToSize(path, project.tempWidth, project.tempHeight, false);
                        surfaceView.postRunnable(() -> {
                            renderIdle = false;
                            RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, true);
                            surfaceView.sendTexture(surfaceTexture);
                            TaskRunner.runOnMainThread(() -> dialog.dismiss());
                            recycleIfNeeded(bitmap);
                            renderIdle = true;
                        });
                    });
                }
            }
        };

        // Keeps the undo and redo buttons in step with RetouchHelper. They are selected when
        // something can be undone or redone, and the updates go through runOnUiThread because
        // calls may come from other threads.
        RetouchHelper.instance.historyListener = new RetouchHelper.HistoryListener() {
            @Override
            public void setUndoEmpty(boolean empty) {
                runOnUiThread(() -> ivUndo.setSelected(!empty));
            }

            @Override
            public void setRedoEmpty(boolean empty) {
                runOnUiThread(() -> ivRedo.setSelected(!empty));
            }
        };

        // Undo shows the newest record still in the cleanser history. If none is left, it shows
        // the before-state of the record just undone. The quick and cleanser counters are lowered
        // first.
        CleanserHelper.instance.historyListener = new CleanserHelper.RepairHistoryListener() {
            // Quick repairs (type 1) and cleanser taps (type 2) keep separate counters. Undo
            // lowers them so the analytics in applyQuickFix only count steps that are still
            // applied.
            @Override
            public void onUndo(TouchRegion record) {
                TouchRegion lastRecord;
                if (CleanserHelper.instance.undoList.isEmpty()) {
                    lastRecord = null;
                } else {
                    lastRecord = CleanserHelper.instance.undoList.get(CleanserHelper.instance.undoList.size() - 1);
                }
                if (record.type == 1) {
                    ProjectState.quickRepairCount--;
                }
                if (record.type == 2) {
                    cleanserStepCount--;
                }
                if (lastRecord == null) {
                    // With nothing left in history, a quick repair is undone by reloading its
                    // before image as the repair texture. A cleanser tap is undone by applying the
                    // region's before state.
                    int type = record.type;
                    if (type == 1) {
                        selectBottomTab(ivQuick);
                        LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                        dialog.show();
                        TaskRunner.runInBackground(() -> {
                            Bitmap bitmap = BitmapUtils2.decodeFileToSize(record.imagePathBefore, project.tempWidth, project.tempHeight, false);
                            surfaceView.postRunnable(() -> {
                                renderIdle = false;
                                CleanserHelper.instance.repairTexture = TextureUtils.loadTexture(bitmap, -1, true);
                                surfaceView.sendTexture(surfaceTexture);
                                TaskRunner.runOnMainThread(() -> dialog.dismiss());
                                recycleIfNeeded(bitmap);
                                renderIdle = true;
                            });
                        });
                    } else if (type == 2) {
                        selectBottomTab(ivCleanser);
                        cleanserTouchView.applyRegion(record, false);
                    }
                } else {
                    // When earlier records remain, the last one is shown again: its cleanser
                    // region is applied forward, or its quick repair's after image becomes the
                    // repair texture.
                    int type = lastRecord.type;
                    if (type == 2) {
                        selectBottomTab(ivCleanser);
                        cleanserTouchView.applyRegion(lastRecord, true);
                    } else if (type == 1) {
                        selectBottomTab(ivQuick);
                        TaskRunner.runInBackground(() -> {
                            Bitmap bitmap = BitmapUtils2.decodeFileToSize(lastRecord.imagePathAfter, project.tempWidth, project.tempHeight, false);
                            surfaceView.postRunnable(() -> {
                                renderIdle = false;
                                CleanserHelper.instance.repairTexture = TextureUtils.loadTexture(bitmap, -1, true);
                                surfaceView.sendTexture(surfaceTexture);
                                recycleIfNeeded(bitmap);
                                renderIdle = true;
                            });
                        });
                    }
                }
                // A quick repair stores the algorithm levels from before and after the repair.
                // Undo returns to the before level so the next alter starts from the right
                // variant.
                if (record.type == 1) {
                    algorithmType = record.algorithmBefore;
                    ProjectState.lastAlgorithmType = record.algorithmBefore;
                }
            }

            @Override
            public void onRedo(TouchRegion record) {
                if (record.type == 1) {
                    ProjectState.quickRepairCount++;
                }
                if (record.type == 2) {
                    cleanserStepCount++;
                }
                int type = record.type;
                if (type == 2) {
                    selectBottomTab(ivCleanser);
                    cleanserTouchView.applyRegion(record, true);
                } else if (type == 1) {
                    selectBottomTab(ivQuick);
                    algorithmType = record.algorithmAfter;
                    ProjectState.lastAlgorithmType = record.algorithmAfter;
                    LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                    dialog.show();
                    TaskRunner.runInBackground(() -> {
                        Bitmap bitmap = BitmapUtils2.decodeFileToSize(record.imagePathAfter, project.tempWidth, project.tempHeight, false);
                        surfaceView.postRunnable(() -> {
                            renderIdle = false;
                            CleanserHelper.instance.repairTexture = TextureUtils.loadTexture(bitmap, -1, true);
                            surfaceView.sendTexture(surfaceTexture);
                            TaskRunner.runOnMainThread(() -> dialog.dismiss());
                            recycleIfNeeded(bitmap);
                            renderIdle = true;
                        });
                    });
                }
            }
        };

        // Selection state of the undo and redo buttons while the cleanser history is in use,
        // posted to the UI thread.
        CleanserHelper.instance.stateListener = new CleanserHelper.CleanserStateListener() {
            @Override
            public void onUndoStateChanged(boolean empty) {
                runOnUiThread(() -> {
                    Log.d("EditActivity", "onUndoChange: 设置撤回 " + empty);
                    ivUndo.setSelected(!empty);
                });
            }

            @Override
            public void onRedoStateChanged(boolean empty) {
                runOnUiThread(() -> {
                    Log.d("EditActivity", "onUndoChange: 设置重做 " + empty);
                    ivRedo.setSelected(!empty);
                });
            }
        };

        // Callbacks from the cleanser canvas. Finishing a gesture keeps the reset button only when
        // zoomed, committing a tap marks the project unsaved, and a zoom change updates the
        // percentage toast.
        cleanserTouchView.setDoubleEventCallback(new CleanserTouchView.TouchCallback() {
            @Override
            public void onEditFinished() {
                if (ProjectState.zoomDelta != 0.0F) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
            }

            @Override
            public void onEditCommitted() {
                project.saved = false;
                cleanserStepCount++;
            }

            @Override
            public void onZoomChanged(float scale) {
                // The percentage is truncated. For example, scale 1.234 gives 123. Exactly 100
                // resets zoomDelta to 0 and vibrates once, and anything above 100 deselects the
                // reset icon.
                int percent = (int) (100.0F * scale);
                if (percent > 100) {
                    ivReset.setSelected(false);
                } else {
                    ivReset.setSelected(true);
                }
                if (percent == 100) {
                    ProjectState.zoomDelta = 0.0F;
                    // vibrate once when the zoom snaps back to 100%
                    if (!atFullScale) {
                        atFullScale = true;
                        VibrationHelper.vibrate();
                    }
                } else {
                    ProjectState.zoomDelta = scale - 1.0F;
                    atFullScale = false;
                }
                tvToast.show("缩放比例 " + percent + "%");
                ivReset.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds the project by the intent's projectId. The extra is removed so a later read of the
     * intent does not load it again. If the lookup fails, a project already restored by
     * restoreSavedState is kept. Returns false only when there is still no project.
     */
    private boolean loadProjectFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        long projectId = intent.getLongExtra("projectId", 0);
        intent.removeExtra("projectId");
        Log.d("EditActivity", "initProject: " + projectId);

        Project newProject = DataManager.getInstance().findProject(projectId);
        Log.d("EditActivity", "initProject: " + newProject);

        if (newProject != null) project = newProject;
        return project != null;
    }

    private void initNcnnModel() {
        // Throwable is caught so that a failed native load leaves the activity running.
        try {
            Ncnn4J ncnn4J = new Ncnn4J();
            boolean success = ncnn4J.Init();
            // The init result goes to the segmenter along with the instance, so it can tell
            // whether the model loaded.
            HumanSegmenter.getInstance().setNcnn(ncnn4J, success);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs on the main thread once loadImageAndResize has the frame rects and bitmaps. It sizes
     * every image layer to the frame and attaches the bitmaps to the mesh and cleanser views. It
     * then schedules the GL set-up and registers the listeners.
     */
    private void initSubviews() {
        // A single params object, centred in the parent at the frame size, keeps all layers lined
        // up pixel for pixel.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frameRect.wInt(), frameRect.hInt());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        surfaceView.setLayoutParams(layoutParams);
        backImageView.setLayoutParams(layoutParams);
        colorMaskView.setLayoutParams(layoutParams);
        touchMaskView.setLayoutParams(layoutParams);
        meshView.setBitmap(RetouchHelper.instance.sourceBitmap);
        ivCleanserImage.setBitmap(RetouchHelper.instance.sourceBitmap);
        backImageView.setImageBitmap(originalBitmap);
        imageView.setImageBitmap(originalBitmap);

        cleanserTouchView.attachProject(project, meshView);
        cleanserTouchView.setOriginTargetMeshView(ivCleanserImage);
        cleanserTouchView.setView(ivCleanserSize);

        offsetBigView.setRadius((int) (frameRect.width * 0.05375));
        offsetSmallView.setRadius(DisplayUtils.dpToPx(3.0f));
        updateOffsetViews(frameRect.width / 2f, frameRect.height / 2f, true);

        // After a 48 ms delay on the GL thread, the source and overlay bitmaps are uploaded as the
        // base and overlay textures, the renderer is configured and the first frame is sent.
        surfaceView.postRunnableDelayed(() -> {
            RetouchHelper helper = RetouchHelper.instance;
            helper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
            helper.overlayTexture = TextureUtils.loadTexture(RetouchHelper.instance.overlayBitmap, -1, false);
            Log.e("EditActivity", "initSubviews:1 surfaceView" + Thread.currentThread());
            initGlParams(true);
            glReady = true;
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, currentRect.wInt(), currentRect.hInt());
            surfaceView.sendTexture(surfaceTexture);

            // initialized is set one second later on the main thread, which starts real drawing in
            // drawFrame. The loading dialog closes and the guide opens on first launch.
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
     * Runs the JFA inpaint into record.baseBitmap and stores the output path on the record first.
     * The caller must have called RetouchJniUtil.init. On an exception it returns false with the
     * path already set. On success it cuts the result to brushBitmap's alpha and saves it.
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

        // mergeWithMask with reuse recycles the raw native output and returns the merged copy in
        // its place.
        record.baseBitmap = mergeWithMask(record.baseBitmap, brushBitmap, true);
        Log.e("EditActivity", "onDone1: " + record.baseBitmap.getWidth() + " " + record.baseBitmap.getHeight());
        FileUtils.saveBitmap(record.baseBitmap, record.outputPath);
        return true;
    }

    /**
     * Same contract as runJfaInpaint, for the pixmix variant: the output goes to
     * record.overlayBitmap and the path to record.targetPath.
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
     * Same contract for the shiftmap variant: the output goes to record.resultBitmap and the path
     * to record.filterName.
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
     * Switches to the cleanser tab. It asks for a readback so brushBitmap holds the current
     * composite, then on the main thread loads that bitmap into the mesh and cleanser views and
     * swaps the cleanser layout in for the normal image layers. It does nothing if the cleanser
     * tab is already open.
     */
    private void startCleanserMode() {
        if (this.bottomTabIndex == 1 && this.editMode == 1) {
            return;
        }
        EventLogger.logEvent("主编辑页面_快速修复_祛斑点");
        selectBottomTab(ivCleanser);
        // Posted so gradeView has been laid out before the default index 2 is set.
        gradeView.post(() -> gradeView.setIndex(2, true));
        // touchBanView and the spinner cover the screen until the cleanser view has its bitmap.
        touchBanView.setVisibility(View.VISIBLE);
        AVLoadingIndicatorView avLoadingIndicatorView = this.loadingView;
        if (avLoadingIndicatorView != null) {
            avLoadingIndicatorView.setVisibility(View.VISIBLE);
        }
        this.readbackPending = true;
        surfaceView.sendTexture(surfaceTexture);
        surfaceView.postRunnable(() -> {
            cleanserLayout.post(() -> {
                meshView.setBitmap(brushBitmap);
                updateScaleLayout();
                cleanserTouchView.loadImage(brushBitmap);
                cleanserLayout.setVisibility(View.VISIBLE);
                tabContent.setVisibility(View.INVISIBLE);
                touchBanView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                TaskRunner.runOnMainThreadDelayed(() -> {
                    // The first cleanser visit shows the full tutorial highlight. Later visits
                    // show the acne tip toast only while acneTipCount is 0, which applyQuickRepair
                    // resets.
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
        // A finished record is marked as applied. Quick-repair records (type 3) store level 1 and
        // go records (type 4) store level 0, which decides the variant undo and alter use.
        record.flagged = true;
        if (record.type == 3) {
            record.level = 1;
        } else if (record.type == 4) {
            record.level = 0;
        }
        // The mask is shrunk to 100x100 for a transparency check. A ratio of 1.0 means nothing was
        // painted, so the job ends with the dialog closed and no history entry.
        Bitmap compress100X100 = Bitmap.createScaledBitmap(fixedBitmap, 100, 100, false);
        float percent = BitmapUtils2.transparentRatio(compress100X100, false);
        if (compress100X100 != null && !compress100X100.isRecycled()) {
            compress100X100.recycle();
        }
        Log.e("EditActivity", "onDone: percent = " + percent);
        if (percent >= 1.0f) {
            TaskRunner.runOnMainThread(() -> {
                if (progressDialog != null) progressDialog.dismiss();
            });
            return;
        }
        // Builds the removal input: an opaque white canvas at brushBitmap's size with the painted
        // area drawn on it. The painted pixels are black from captureColorMask, so the strokes
        // come out black on white.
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
        copyBitmap = erasedBrush.copy(erasedBrush.getConfig(), true);
        // Builds the protect input: touch strokes minus the removal area, black on white.
        maskedBitmap = captureTouchMask(fixedBitmap);
        recycleIfNeeded(erasedBrush);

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

        // First check for a stale result, before any native work. If the job was cancelled or
        // replaced, everything allocated here is released and buffer swaps start again.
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

        // A new latch for each run, since a CountDownLatch cannot be reused once it has reached
        // zero.
        taskLatch = new CountDownLatch(1);

        if (this.editMode == 1 && this.bottomTabIndex == 0) {
            // In this branch both the success path and the exception path count the latch down and
            // set inpaintIdle back to true, so the await below is released either way.
            TaskRunner.runInBackground(() -> {
                // Quick repair uses one native call that writes into outputBitmap. This thread
                // waits on the latch below, so the native inputs stay alive until the call
                // returns.
                inpaintIdle = false;
                try {
                    RetouchJniUtil.init(brushBitmap.getWidth(), brushBitmap.getHeight());
                    RetouchJniUtil.inpaintPixmixScale(brushBitmap, copyBitmap, maskedBitmap, outputBitmap);
                    recycleIfNeeded(copyBitmap);
                    recycleIfNeeded(maskedBitmap);

                    RetouchJniUtil.dispose();
                    EventLogger.logEvent("开发统计_Quick算法");
                    taskLatch.countDown();
                    inpaintIdle = true;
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
                    inpaintIdle = true;
                }

            });
            try {
                taskLatch.await(); //主线程等待子任务执行完成
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // For go, the three current paths move to the record's previous slots and the current
            // slots are cleared. Only JFA runs here. runAlterTask computes pixmix and shiftmap
            // later, when alter asks for them, which keeps the first result fast.
            record.inputPath = record.outputPath;
            record.sourcePath = record.targetPath;
            record.extraInfo = record.filterName;
            record.baseBitmap = null;
            record.overlayBitmap = null;
            record.resultBitmap = null;
            record.outputPath = null;
            record.targetPath = null;
            record.filterName = null;

            // The JFA output buffer at brushBitmap size. If it cannot be allocated, the job ends
            // with an error toast.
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
                inpaintIdle = false;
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
                    inpaintIdle = true;
                    taskLatch.countDown();
                    return;
                }

                RetouchJniUtil.dispose();
                FileUtils.saveBitmap(record.baseBitmap, record.outputPath);
                inpaintIdle = true;
                taskLatch.countDown();
            });

            try {
                taskLatch.await();
            } catch (InterruptedException e) {
                Log.e("EditActivity", "onDone: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // A failed native run has already recycled its output and closed the dialog.
        if (outputBitmap.isRecycled()) {
            return;
        }

        // Second stale check, after the native run. A cancel during the run leaves a result that
        // no longer belongs to currentTask.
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
        // The image shown before this result is saved to a file so history can bring it back.
        String beforeImagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-last-show" + ProjectState.projectEndName;
        FileUtils.saveBitmap(brushBitmap, beforeImagePath);
        // Texture uploads have to happen on the GL thread, so the rest of the apply step is posted
        // there.
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            RetouchHelper helper = RetouchHelper.instance;
            // The texture id in width moves to height, and width then receives the new result
            // texture.
            record.height = record.width;
            String quickResultPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-quick" + ProjectState.projectEndName;
            if (this.editMode == 1 && 0 == this.bottomTabIndex) {
                // In quick mode the output is merged with brushBitmap, saved under quickResultPath
                // and uploaded. The merged copy is recycled once the texture exists.
                Bitmap mergeWithMask = mergeWithMask(outputBitmap, brushBitmap, true);
                FileUtils.saveBitmap(mergeWithMask, quickResultPath);
                record.width = TextureUtils.loadTexture(mergeWithMask, -1, true);
                recycleIfNeeded(mergeWithMask);
            } else {
                // The removal path shows record.baseBitmap, the JFA output, so the unused
                // quick-repair output buffer is released.
                outputBitmap.recycle();
                record.width = TextureUtils.loadTexture(record.baseBitmap, -1, false);
            }
            recycleIfNeeded(fixedBitmap);
            recycleIfNeeded(outputBitmap);
            // Third stale check, now on the GL thread after the upload, since a cancel may have
            // come while the runnable waited in the queue.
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

            // In quick repair the new texture becomes the repair layer and the native inputs are
            // released, since quick repair has no alter.
            if (this.editMode == 1) {
                CleanserHelper.instance.repairTexture = record.width;
                ProjectState.lastAlgorithmType = algorithmType = record.level;
                recycleIfNeeded(maskedBitmap);
                recycleIfNeeded(copyBitmap);
            } else {
                // The previous paths move to prevJfaPath, prevShiftmapPath and prevPixmixPath
                // before the record's paths overwrite them. The old bitmaps are recycled before
                // this activity takes over the record's bitmaps.
                helper.baseTexture = record.width;
                // The record's afterTextureId is kept in previousBaseTexture.
                previousBaseTexture = record.afterTextureId;

                prevJfaPath = jfaPath;
                prevShiftmapPath = shiftmapPath;
                prevPixmixPath = pixmixPath;
                recycleIfNeeded(jfaBitmap);
                recycleIfNeeded(pixmixBitmap);
                recycleIfNeeded(shiftmapBitmap);
                jfaBitmap = record.baseBitmap;
                pixmixBitmap = record.overlayBitmap;
                shiftmapBitmap = record.resultBitmap;
                jfaPath = record.outputPath;
                pixmixPath = record.targetPath;
                shiftmapPath = record.filterName;
                hasResult = record.flagged;
                ProjectState.lastAlgorithmType = algorithmType = record.level;
                // After a result is applied, the eraser is disabled. If it was the active tool,
                // the previous drawing tool is selected again.
                runOnUiThread(() -> {
                    setEraseEnabled(false);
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

            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;

            // History and analytics run on the main thread after the GL work. Quick repair adds a
            // cleanser history entry with before and after files; go records the masks, variant
            // paths and strokes in RetouchHelper. Both clear the mask views.
            TaskRunner.runOnMainThread(() -> {
                if (this.editMode == 1 && 0 == this.bottomTabIndex) {
                    ProjectState.quickRepairCount++;
                    CleanserHelper.instance.addRepair(record.mode, algorithmType, beforeImagePath, quickResultPath);
                } else {
                    if (this.maskStrokeCount > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_遮罩_确定");
                    }
                    if (this.lassoCount > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_套索_确定");
                    }
                    if (this.brushCount > 0) {
                        EventLogger.logEvent("主编辑页面_移除物体_画笔_确定");
                    }
                    RetouchHelper.instance.recordGo(copyBitmap, maskedBitmap, toolType, record.mode, algorithmType,
                            prevJfaPath, jfaPath, prevPixmixPath, pixmixPath, prevShiftmapPath, shiftmapPath,
                            beforeImagePath, this.colorMaskView.strokes, this.touchMaskView.strokes);
                    showFirstGoTip();
                }
                colorMaskView.clearStrokes();
                touchMaskView.clearStrokes();
                if (progressDialog != null) {
                    surfaceView.setStopSwapBuffer(false);
                    progressDialog.dismiss();
                }
            });
        });
    }

    /**
     * Runs on the GL thread from drawFrame with the final readback. It draws originalBitmap under
     * it, saves the composite into the project, recycles both bitmaps and then goes to the ad and
     * result screens on the main thread. A null result only closes the dialog and shows the memory
     * toast.
     */
    private void saveResultBitmap(Bitmap result) {
        if (result == null) {
            TaskRunner.runOnMainThread(() -> {
                if (goLoadingDialog != null) {
                    goLoadingDialog.dismiss();
                }
                Toast.makeText(EditActivity.this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Cleared before the work so the next frame does not start a second save.
        isSaving = false;
        Bitmap bmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        canvas.drawBitmap(result, 0, 0, null);
        Log.d("EditActivityDev", "onDoneResult: 结果大小 " + bmp.getWidth() + "  " + bmp.getHeight());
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

    /**
     * Starts a tool hand-off. The caller has already set pendingMode. This shows a dialog that
     * cannot be cancelled and asks for a frame; drawFrame then reads the image back and
     * goToOperate closes the dialog.
     */
    private void reloadTexture() {
        // 重建
        goLoadingDialog = new LoadingDialog(this);
        goLoadingDialog.show();
        goLoadingDialog.setCancelable(false);
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            effectRenderer.resetCurrPoint();
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;
        });
    }

    /**
     * Switches to the quick tab and makes the mesh view's bitmap the repair texture on the GL
     * thread. It does nothing if the quick tab is already open in quick-repair mode.
     */
    private void quickRepairTool() {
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

    /**
     * Enters quick repair from the main tools. The latch blocks the main thread until the GL
     * runnable has uploaded brushBitmap as the repair texture, so the mode switch below sees a
     * valid texture.
     */
    private void applyQuickRepair() {
        EventLogger.logEvent("主编辑页面_快速修复_修复");
        EventLogger.logEvent("主编辑页面_快速移除");
        for (int i = 0; i < toolIcons.size(); i++) {
            toolIcons.get(i).setSelected(false);
            toolLabels.get(i).setSelected(false);
        }
        // The readback requested here refreshes brushBitmap through applyBitmapResult, which the
        // GL runnable then uploads.
        CountDownLatch tempLatch = new CountDownLatch(1);
        readbackPending = true;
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

        // Quick repair has its own history, so both history buttons start deselected.
        selectTopTool(ivquickRepair);
        acneTipCount = 0;
        ivRedo.setSelected(false);
        ivUndo.setSelected(false);
        hasChanged = true;

        // If the user came from restore, processAndApply with no task asks for a readback only,
        // showing and closing the dialog right away.
        if (isMaskMode) {
            processAndApply(false, null);
        }
        isMaskMode = false;
    }


    /**
     * Enters removal from the main tools. If restore was active, hasChanged is set on the GL
     * thread and a readback runs, so the restore result becomes part of the image before removal
     * starts.
     */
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
            processAndApply(false, null);
        }
        isMaskMode = false;
    }

    /**
     * Returns the view to 100% with no pan. On the cleanser tab the mesh and cleanser views do
     * their own reset. Elsewhere the ProjectState values, the stored offsets, every layer and the
     * GL scale go back to their defaults.
     */
    private void resetTransform() {
        tvToast.hide();

        if (editMode == 1 && bottomTabIndex == 1) {
            meshView.rebuildMesh(false);
            ivCleanserImage.rebuildMesh(false);
            cleanserTouchView.resetTransform();
            ivReset.setVisibility(View.INVISIBLE);
            return;
        }

        ProjectState.zoomDelta = 0f;
        ProjectState.panX = 0f;
        // ProjectState.panY is set to 0 while the views go back to a scale of 1.
        ProjectState.panY = 0f;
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

        surfaceView.postRunnable(() -> {
            // The null checks cover a call from onResume or a touch callback after GL objects are
            // gone or before they exist.
            if (effectRenderer != null && surfaceView != null) {
                effectRenderer.setScale(surfaceView.getScaleX());
            }
        });

        this.colorMaskView.resetTransform();
        this.touchMaskView.resetTransform();
    }

    /**
     * Switches to the restore brush. Existing mask strokes are cleared, since restore works on the
     * GL overlay and not on the mask views.
     */
    private void onRestoreClicked() {
        Log.d("EditActivity", "onRestore: ");
        colorMaskView.clearStrokes();
        touchMaskView.clearStrokes();
        bottomTabIndex = -1;
        isMaskMode = true;
        selectTopTool(ivRestore);
    }

    /**
     * Adds a pinch delta to the current scale and clamps the result to [0.1, 8]. For example, 1.0
     * + 0.5 gives 150% and a zoomDelta of 0.5. The percentage is truncated, so 1.004 counts as
     * 100% and zoomDelta becomes 0 even though the views are scaled by 1.004.
     */
    private void applyZoomDelta(float v) {
        if (Float.isNaN(v)) {
            return;
        }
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
        if (percent == 100) {
            ProjectState.zoomDelta = 0f;
            if (!atFullScale) {
                atFullScale = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = scale - 1f;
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

    /**
     * Runs on the GL thread from drawFrame with a fresh readback. It draws the original scaled
     * under the readback, makes that the new brushBitmap, releases processAndApply's worker and,
     * outside quick repair, uploads it as the base texture with a clean overlay. A null readback
     * releases the latch when idle and shows the memory toast.
     */
    private synchronized void applyBitmapResult(Bitmap finalBmp, boolean idle) {
        if (finalBmp == null) {
            if (loadLatch != null && idle) {
                loadLatch.countDown();
            }
            showMemoryLimitAndExit(false);
            return;
        }

        // Cleared first so a failure later in this method does not cause repeated readbacks.
        readbackPending = false;

        // 合并图像
        Bitmap finalPicBitmap = Bitmap.createBitmap(finalBmp.getWidth(), finalBmp.getHeight(), finalBmp.getConfig());
        Canvas canvas = new Canvas(finalPicBitmap);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        maskPaint.setXfermode(null);
        canvas.drawBitmap(originalBitmap,
                new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                new Rect(0, 0, finalBmp.getWidth(), finalBmp.getHeight()), maskPaint);
        canvas.drawBitmap(finalBmp, 0, 0, maskPaint);

        // The old brushBitmap is recycled before the replacement is made at the readback's size.
        brushBitmap.recycle();
        brushBitmap = Bitmap.createBitmap(finalBmp.getWidth(), finalBmp.getHeight(), finalBmp.getConfig());
        Bitmap scaleBitmap = BitmapUtils2.scaleBitmap(finalPicBitmap.copy(finalPicBitmap.getConfig(), true), finalBmp.getWidth(), finalBmp.getHeight());

        Canvas canvas2 = new Canvas(brushBitmap);
        canvas2.drawBitmap(scaleBitmap, 0, 0, null);

        scaleBitmap.recycle();
        if (!finalBmp.isRecycled()) {
            finalBmp.recycle();
        }

        // The latch is released before the texture uploads. The worker only needs the refreshed
        // brushBitmap to start capturing masks.
        if (loadLatch != null) {
            if (idle) {
                loadLatch.countDown();
            }
        }
        // In quick repair the repair texture belongs to CleanserHelper, so the retouch base and
        // overlay textures stay unchanged.
        if (editMode == 1) {
            return;
        }
        RetouchHelper helper = RetouchHelper.instance;
        // The old base id is kept in previousBaseTexture before the composite replaces it.
        previousBaseTexture = helper.baseTexture;
        helper.baseTexture = TextureUtils.loadTexture(finalPicBitmap, -1, true);
        helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap, -1, false);
    }

    /**
     * Applies a two-finger pan and snaps the image centre onto the container centre when it comes
     * within 10dp on either axis. For example, a surface centre 5 px right of the container centre
     * is pulled onto it and 1 is returned. If both axes snap, 2 is returned.
     */
    private int snapToCenter(float offsetX, float offsetY) {
        int snapped = 0; // 1: X吸附, 2: Y吸附（Y 优先）
        float newX = surfaceView.getTranslationX() + offsetX;
        float newY = surfaceView.getTranslationY() + offsetY;
        float centerX = tabContent.getWidth() / 2;
        float centerY = tabContent.getHeight() / 2;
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
        setTranslation(newX, newY);
        return snapped;
    }

    /**
     * Opens the tutorial page for the current context: lasso 1, restore 2, cleanser 3, protect
     * mask 4, and 0 for everything else.
     */
    private void openTutorial() {
        Log.d("EditActivity", "onTutorial: ");
        if (editMode == 0 && toolType == 2) {
            EventLogger.logEvent("主编辑页面_移除物体_套索_教程");
        }
        EventLogger.logEvent("主编辑页面_教程");
        Intent intent = new Intent(EditActivity.this, GuideActivity.class);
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
     * Null and already-recycled bitmaps are skipped, so callers can pass any field without
     * checking it first.
     */
    private void recycleIfNeeded(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Saves the project. In quick repair it saves directly from the last cleanser operation: an
     * after-image file for a quick repair, the mesh bitmap for a cleanser tap, or a copy of
     * brushBitmap on the cleanser tab with no history. Otherwise it requests a GL readback through
     * isSaving.
     */
    private void prepareSave() {
        goLoadingDialog = new LoadingDialog(this);
        goLoadingDialog.show();
        goLoadingDialog.setCancelable(false);
        TaskRunner.runInBackground(() -> {
            if (editMode == 1) {
                Bitmap bmp = null;
                TouchRegion last = CleanserHelper.instance.peekLastOperation();
                if (last == null) {
                    if (bottomTabIndex == 1) {
                        bmp = brushBitmap.copy(brushBitmap.getConfig(), true);
                    }
                } else {
                    if (last.type == 1) {
                        if (last != null) {
                            bmp = BitmapUtils2.decodeFileToSize(last.imagePathAfter, project.tempWidth, project.tempHeight, false);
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
            // Every other case falls through to a render pass. isSaving is set on the GL thread,
            // so a frame already in progress can't capture the picture before earlier GL work.
            renderIdle = false;
            surfaceView.postRunnable(() -> {
                isSaving = true;
                effectRenderer.resetCurrPoint();
                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
            });
        });
    }

    /**
     * Runs a mask job in two stages. A GL frame first refreshes brushBitmap through
     * applyBitmapResult, which releases loadLatch. Then a worker captures the removal mask and
     * passes it to onInpaintDone. A null task only refreshes the image, with the dialog shown and
     * closed at once.
     */
    private void processAndApply(boolean idle, HistoryRecord task) {
        EventLogger.logEvent("主编辑页面_loading");
        progressDialog.show();
        readbackPending = true;
        // loadLatch is replaced before the GL runnable is posted, so applyBitmapResult counts down
        // the latch this worker waits on.
        loadLatch = new CountDownLatch(1);
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            effectRenderer.resetCurrPoint();
            surfaceView.sendTexture(surfaceTexture);
            renderIdle = true;
        });

        if (task == null) {
            progressDialog.dismiss();
            return;
        }
        TaskRunner.runInBackground(() -> {

            try {
                loadLatch.await();
            } catch (Exception ignored) {
            }

            Bitmap maskBitmap = captureColorMask(true);
            // A job cancelled or replaced while waiting is dropped before any native work starts.
            if (task != null && task != currentTask) {
                return;
            }
            onInpaintDone(maskBitmap, task);
        });

    }

    /**
     * Brings the editor back to the project's unedited image. It resets sizes, transform, bitmaps,
     * variant state, masks and cleanser history, then reloads the source and overlay textures on
     * the GL thread. With noRefresh, the runnable returns before sending a frame.
     */
    private void restoreProject(boolean noRefresh) {
        ProjectState.applyProjectSize(project);
        resetTransform();
        Bitmap bmp = RetouchHelper.instance.sourceBitmap;
        setupBitmaps(bmp);

        // -1 makes the next alter compute index 0 after its increment.
        algorithmType = -1;

        recycleIfNeeded(shiftmapBitmap);
        recycleIfNeeded(pixmixBitmap);
        recycleIfNeeded(jfaBitmap);
        shiftmapBitmap = null;
        pixmixBitmap = null;
        jfaBitmap = null;
        jfaPath = null;
        shiftmapPath = null;
        pixmixPath = null;
        prevPixmixPath = null;
        prevShiftmapPath = null;
        prevJfaPath = null;
        // The reset image is saved under a new temp path, which is the base for any later crop
        // history.
        currentPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
        FileUtils.saveBitmap(sourceBitmap, currentPath);

        btnGo.setVisibility(View.INVISIBLE);
        this.colorMaskView.clearStrokes();
        this.touchMaskView.clearStrokes();
        setEraseEnabled(false);
        ivRedo.setSelected(false);
        ivUndo.setSelected(false);

        CleanserHelper.instance.release();
        // The eraser makes no sense on empty masks, so the previous drawing tool is selected.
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
                int tex = helper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
                CleanserHelper.instance.repairTexture = tex;
                helper.overlayTexture = TextureUtils.loadTexture(helper.overlayBitmap, -1, false);
                if (noRefresh) {
                    return;
                }
                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
            }
        });
    }

    /**
     * Loads the project image. It reads only the bounds first, so an unreadable file fails fast.
     * On the main thread it then waits on a 160 ms delayed background task that decodes the image,
     * saves a copy, builds the display bitmap and waits for the GL context and magnifier surface.
     */
    private void loadImageAndResize() {
        BitmapFactory.Options bounds = BitmapUtils2.readBounds(imagePath);
        // An image with no size is unsupported. inpaintDone makes onDestroy skip its resource
        // cleanup, since nothing was created.
        if (bounds.outHeight <= 0 || bounds.outWidth <= 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            inpaintDone = true;
            ToastUtils.showTopToastRes(R.string.NotSupportedType);
            finish();
            return;
        }

        TaskRunner.runInBackgroundDelayed(() -> {
            // The fit keeps the image's aspect ratio. For example, 4000x3000 gives a ratio of
            // 1.333.
            float ratio = bounds.outWidth * 1f / bounds.outHeight;
            frameRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            canvasRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            currentRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            sourceBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            if (sourceBitmap == null) {
                showMemoryLimitAndExit(true);
                return;
            }

            currentPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
            FileUtils.saveBitmap(sourceBitmap, currentPath);
            originalPath = currentPath;

            originalBitmap = sourceBitmap;
            brushBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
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
                    + frameRect.width + ", " + frameRect.height + " / " + canvasRect.width + ", " + canvasRect.height);

            RetouchHelper.instance.setSourceBitmap(sourceBitmap);
            if (RetouchHelper.instance.overlayBitmap == null || RetouchHelper.instance.overlayBitmap.getWidth() == 0) {
                showMemoryLimitAndExit(true);
                return;
            }
            // A private copy of the overlay bitmap, loaded later as the clean overlay texture.
            cleanBitmap = RetouchHelper.instance.overlayBitmap.copy(RetouchHelper.instance.overlayBitmap.getConfig(), true);
            try {
                // Waits up to 10 seconds for both onGlCreated and surfaceCreated. On timeout the
                // activity leaves with the memory toast.
                if (!glReadyLatch.await(10, TimeUnit.SECONDS)) {
                    showMemoryLimitAndExit(true);
                    return;
                }
                EditActivity self = EditActivity.this;
                TaskRunner.runOnMainThread(self::initSubviews);
            } catch (Exception e) {
            }

        }, 160);
    }

    /**
     * Moves to the next inpainting variant, in a runnable posted to the GL thread. It builds a
     * type 2 record from the current variant bitmaps and paths, raises the level, computes or
     * reloads the variant, and applies it if the record is still current.
     */
    private void runAlterTask() {
        // The progress dialog is shown only when at least one variant bitmap is missing, because
        // only then can a native computation be needed.
        if (shiftmapBitmap == null || jfaBitmap == null || pixmixBitmap == null) {
            progressDialog.show();
        }
        EventLogger.logEvent("主编辑页面_loading");
        surfaceView.postRunnable(() -> {
            renderIdle = false;
            Log.d("EditActivity", "onDoneMask之后alter: 执行");
            // The switch below reads the JFA result as baseBitmap and outputPath, pixmix as
            // overlayBitmap and targetPath, and shiftmap as resultBitmap and filterName.
            HistoryRecord task = new HistoryRecord(
                    2,
                    algorithmType,
                    jfaBitmap,
                    jfaPath,
                    pixmixBitmap,
                    pixmixPath,
                    shiftmapBitmap,
                    shiftmapPath,
                    true);
            currentTask = task;

            RetouchHelper helper = RetouchHelper.instance;
            // advance to the next of the three alter variants
            switch (Math.abs(++task.level % 3)) {
                case 0: {
                    if (task.baseBitmap == null) {
                        task.baseBitmap = Bitmap.createBitmap(
                                brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        if (task.baseBitmap != null) {
                            // await() returns only after alterTaskLatch is counted down, so the
                            // posted runnable blocks until the background runnable counts it
                            // down. A fresh latch is made for each wait because a CountDownLatch
                            // cannot be reset.
                            alterTaskLatch = new CountDownLatch(1);
                            TaskRunner.runInBackground(new JfaInpaintTask(this, task));
                            try {
                                alterTaskLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            TaskRunner.runOnMainThread(() -> {
                                progressDialog.dismiss();
                                ToastUtils.showTopToastText("alter出错");
                            });
                            return;
                        }
                    } else {
                        // A variant that already exists is decoded again from its file at
                        // brushBitmap's size. A missing or failed decode closes the dialog and
                        // stops.
                        if (task.outputPath != null) {
                            task.baseBitmap = BitmapUtils2.decodeFileToSize(
                                    task.outputPath, brushBitmap.getWidth(), brushBitmap.getHeight(), false);
                        }
                        if (task.baseBitmap == null || task.baseBitmap.isRecycled()) {
                            TaskRunner.runOnMainThread(() -> progressDialog.dismiss());
                            return;
                        }
                    }
                    // The texture is uploaded only while the record is still current, so a
                    // replaced alter does not create a texture that nothing uses.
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
                            alterTaskLatch = new CountDownLatch(1);
                            TaskRunner.runInBackground(new PixmixInpaintTask(this, task));
                            try {
                                alterTaskLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            TaskRunner.runOnMainThread(() -> {
                                progressDialog.dismiss();
                                ToastUtils.showTopToastText("alter出错");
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
                    if (task.resultBitmap == null || task.resultBitmap.isRecycled()) {
                        task.resultBitmap = Bitmap.createBitmap(
                                brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        if (task.resultBitmap != null) {
                            alterTaskLatch = new CountDownLatch(1);
                            TaskRunner.runInBackground(new ShiftmapInpaintTask(this, task));
                            try {
                                alterTaskLatch.await();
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
                // variant. ProjectState.lastAlgorithmType mirrors the same value.
                ProjectState.lastAlgorithmType = algorithmType = task.level;
                // The new variant's bitmap and path replace the activity's fields, recycling the
                // old bitmap only when it is a different object.
                int levelIndex = Math.abs(task.level % 3);
                switch (levelIndex) {
                    case 0: {
                        if (jfaBitmap != task.baseBitmap) {
                            recycleIfNeeded(jfaBitmap);
                            jfaBitmap = task.baseBitmap;
                            jfaPath = task.outputPath;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                    case 1: {
                        if (pixmixBitmap != task.overlayBitmap) {
                            recycleIfNeeded(pixmixBitmap);
                            pixmixBitmap = task.overlayBitmap;
                            pixmixPath = task.targetPath;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                    case 2: {
                        if (task.resultBitmap != shiftmapBitmap) {
                            recycleIfNeeded(shiftmapBitmap);
                            shiftmapBitmap = task.resultBitmap;
                            shiftmapPath = task.filterName;
                        }
                        helper.baseTexture = task.width;
                    }
                    break;
                }

                // The history entry keeps the native inputs and all three paths so undo and redo
                // can bring back this exact variant.
                helper.recordAlter(copyBitmap, maskedBitmap, algorithmType,
                        jfaPath, pixmixPath, shiftmapPath);

                surfaceView.sendTexture(surfaceTexture);
                renderIdle = true;
                TaskRunner.runOnMainThread(() -> {
                    surfaceView.setStopSwapBuffer(false);
                    progressDialog.dismiss();
                });

            } else {
                // A record replaced during computation has its bitmaps released and buffer swaps
                // started again.
                recycleIfNeeded(task.baseBitmap);
                recycleIfNeeded(task.resultBitmap);
                recycleIfNeeded(task.overlayBitmap);
                surfaceView.setStopSwapBuffer(false);
                renderIdle = true;
            }
        });
    }

    /**
     * Leaves quick repair and makes its result permanent. The last cleanser operation's image
     * becomes the new base texture with a clean overlay, a quick-repair history step is recorded,
     * and the cleanser history is cleared. Nothing happens when no operation was made.
     */
    private void applyQuickFix() {
        if (cleanserStepCount > 0) {
            EventLogger.logEvent("主编辑页面_快速修复_祛斑点_确定");
        }
        if (ProjectState.quickRepairCount > 0) {
            EventLogger.logEvent("主编辑页面_快速修复_修复_确定");
        }
        TouchRegion lastRegion = CleanserHelper.instance.peekLastOperation();
        // A one-element array so the GL lambda can read a value assigned after the array's
        // declaration.
        Bitmap[] bitmaps = new Bitmap[1];
        if (lastRegion == null) {
            return;
        }
        if (lastRegion.type == 1) {
            bitmaps[0] = BitmapUtils2.decodeFileToSize(lastRegion.imagePathAfter,
                    project.tempWidth, project.tempHeight, false);
        } else if (lastRegion.type == 2) {
            bitmaps[0] = meshView.bitmap;
        }

        surfaceView.postRunnable(() -> {
            renderIdle = false;
            RetouchHelper helper = RetouchHelper.instance;
            previousBaseTexture = helper.baseTexture;
            helper.previousOverlayTexture = helper.overlayTexture;
            helper.baseTexture = TextureUtils.loadTexture(bitmaps[0], -1, true);
            helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap,
                    -1, false);
            // A new framebuffer for the overlay after the commit.
            FrameBuffer tag = new FrameBuffer();
            helper.recordQuickRepair(
                    previousBaseTexture, helper.baseTexture, overlayFrameBuffer,
                    tag, helper.previousOverlayTexture, helper.overlayTexture, algorithmBeforeQuickRepair,
                    algorithmType);
            // The new FrameBuffer becomes overlayFrameBuffer only after the previous one has been
            // passed to recordQuickRepair.
            overlayFrameBuffer = tag;

            surfaceView.sendTexture(surfaceTexture);
            CleanserHelper.instance.release();
            renderIdle = true;
        });
    }

    /**
     * Moves the magnifier to the other side: 17dp from the left edge, or the container width minus
     * 117dp (17 + 5 + 77 + 18) from the left.
     */
    private void toggleMagnifier() {
        magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(17));
        } else {
            magnifierView.setX(container.getWidth() -
                    DisplayUtils.dpToPx(17 + 5 + 77 + 18));
        }
    }

    /**
     * Rebuilds every bitmap and the layout from a new image, such as a crop result or a crop undo.
     * The frame is fitted to the new aspect ratio, old bitmaps are recycled except the helper's
     * source, and the mask helper, clean overlay, mesh views and layer sizes are reset.
     */
    private void setupBitmaps(final Bitmap bitmap) {
        recycleIfNeeded(brushBitmap);
        recycleIfNeeded(displayBitmap);
        recycleIfNeeded(cleanBitmap);

        float sourceRatio = (bitmap.getWidth() * 1.0f) / bitmap.getHeight();
        frameRect = FrameUtils.fitCenterFrameByRatio(
                container.getWidth(), container.getHeight(), sourceRatio);
        canvasRect = frameRect;
        currentRect = frameRect;

        // The helper's source bitmap is still used by RetouchHelper, so the local references to it
        // are not recycled.
        if (sourceBitmap != RetouchHelper.instance.sourceBitmap) {
            recycleIfNeeded(sourceBitmap);
        }
        if (originalBitmap != RetouchHelper.instance.sourceBitmap) {
            recycleIfNeeded(originalBitmap);
        }

        // Same interpolation as the grade slider. For example, if getSize() returns 5 and the
        // index is 2, the scale is 0.029375.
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

        maskPaint.setXfermode(null);
        c.drawBitmap(originalBitmap,
                new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                new RectF(0, 0, frameRect.width, frameRect.height), maskPaint);

        // Forces onFrameEnd to upload the new displayBitmap for the magnifier.
        selectedIndex = -1;

        RetouchHelper helper = RetouchHelper.instance;
        helper.resetMaskBitmap(sourceBitmap);

        cleanBitmap = helper.overlayBitmap.copy(helper.overlayBitmap.getConfig(), true);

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

        offsetBigView.setRadius((int)(frameRect.width * 0.05375));
    }

    /**
     * Places the small dot at the finger and the ring above it. For example, x=500, y=600, a 9 px
     * dot size, a 100 px ring and an offset of 128 put the dot at (491,591) and the ring at
     * (450,422). Without animation the ring is centred on the finger. The protect tool gets a
     * different colour from the others.
     */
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
        bigLayoutParams.topMargin = (int) (y - view_Size / 2 - dis);
        if (toolType == 3) {
            offsetBigView.color = 0xAADB490F;
        } else {
            offsetBigView.color = 0xAADDFF00;
        }
        offsetBigView.setLayoutParams(bigLayoutParams);
    }

    /**
     * Restores frameRect and, if the intent has not set a project, looks it up by the saved id.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        frameRect = (FrameUtils.FloatRect) savedInstanceState.getSerializable("frameRect");
        if (project == null) {
            long projectId = savedInstanceState.getLong("projectId");
            project = DataManager.getInstance().findProject(projectId);
        }
    }

    /**
     * Configures the eraser renderer on the GL thread and wraps the base texture in a
     * SurfaceTexture. The radius uses the seek bar formula with the saved size. For example, size
     * 15 on a 1000 px frame in a 1000 px surface gives 0.02875. When the GL context is recreated,
     * the current scale is also reapplied.
     */
    private void initGlParams(boolean firstCreated) {
        Log.e("EditActivity", "setGLParamsOnGLThread: " + firstCreated);
        surfaceTexture = new SurfaceTexture(RetouchHelper.instance.baseTexture);
        effectRenderer.resetCurrPoint();
        effectRenderer.setAlpha(1.0f);
        effectRenderer.setHardness(0.7f);
        float ratio = ((float) surfaceView.getWidth()) / surfaceView.getHeight();
        effectRenderer.setRatio(ratio);
        effectRenderer.setSmart(0);

        if (firstCreated) {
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

    /**
     * Highlights a main tool. Removal (0) and quick repair (1) switch to their tool strips through
     * setEditMode. Any other tool leaves the current mode first and is then highlighted with its
     * label.
     */
    private void selectTopTool(ImageView iv) {
        for (int i = 0; i < toolIcons.size(); i++) {
            toolIcons.get(i).setSelected(false);
            toolLabels.get(i).setSelected(false);
        }
        int index = toolIcons.indexOf(iv);
        if (index == 0 || index == 1) {
            setEditMode(index);
        } else {
            setEditMode(-1);
            iv.setSelected(true);
            toolLabels.get(index).setSelected(true);
        }
    }

    /**
     * Opens the guide page of the given type.
     */
    private void openGuide(int type) {
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Opens a quick-repair tab. The cleanser tab (1) shows the grade slider, and the quick tab
     * shows the size slider and brings the normal image layers back.
     */
    private void selectBottomTab(ImageView iv) {
        isPanning = false;

        for (int i = 0; i < bottomTabViews.size(); i++) {
            bottomTabViews.get(i).setSelected(false);
            bottomTabLabels.get(i).setSelected(false);
        }
        iv.setSelected(true);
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

    /**
     * Opens the result screen for the saved project. finished makes the next onResume reset the
     * view.
     */
    private void goToResult() {
        project.saved = true;
        Intent intent = new Intent(EditActivity.this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", editType);
        startActivity(intent);
        finished = true;
    }

    /**
     * Highlights a removal sub-tool. The lasso (index 1) hides the size seek bar, since it draws
     * closed shapes and its ring size is fixed during the touch.
     */
    private void selectSubTool(ImageView iv) {
        isPanning = false;

        for (int i = 0; i < subToolViews.size(); i++) {
            subToolViews.get(i).setSelected(false);
            subToolLabels.get(i).setSelected(false);
        }
        iv.setSelected(true);
        int index = subToolViews.indexOf(iv);
        if (index == 1) {
            llSeek.setVisibility(View.INVISIBLE);
        } else {
            llSeek.setVisibility(View.VISIBLE);
        }
        subToolLabels.get(index).setSelected(true);
    }

    /**
     * Non-VIP users see an interstitial on the 1st, 4th and 7th save of each 24-hour window. A
     * window longer than 86,400,000 ms starts a new count. If the ad cannot be shown, the result
     * screen opens at once.
     */
    private void showAdThenResult() {
        if (!VipManager.hasAccess()) {
            long time = System.currentTimeMillis();
            long lastTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0);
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
                if (!iapHelper.showPopAd(mainContainer, null, new AdCallback() {
                    @Override
                    public void onAdFinished() {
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

    /**
     * Copies the view transform between the two canvases. On the cleanser tab the main offsets and
     * scale go to the cleanser view; otherwise the cleanser's transform is applied to the main
     * layers, so switching tabs keeps the same zoom.
     */
    public void updateScaleLayout() {
        if (editMode == 1 && bottomTabIndex == 1) {
            Log.d("EditActivity", "updateScaleLayout: " + currentXOffset + "  " + currentYOffset);
            cleanserTouchView.setPanOffset(currentXOffset, currentYOffset);
            cleanserTouchView.setScaleFactor(currentScale);
        } else {
            setScale(cleanserTouchView.getCurrScale());
            setTranslation(cleanserTouchView.getCurrXOffset(), cleanserTouchView.getCurrYOffset());
        }
    }

    /**
     * Highlights the tutorial button with a circle and adds a full-screen overlay. Tapping
     * insteadView opens the tutorial and closes both; tapping elsewhere only closes them. The
     * overlay starts below the notch.
     */
    public void showTutorialGuide() {
        HighLight guide = new HighLight(this);
        guide.autoRemove(false);
        guide.enableNext();
        guide.addHighLight(R.id.ivTutorial, R.layout.mask_shape_guide, (x, y, anchorRect, margins) -> {
            // The bubble's left edge is 73.5dp left of the button's centre.
            margins.leftMargin = anchorRect.left + ivTutorial.getWidth() / 2.0f - DisplayUtils.dpToPx(73.5F);
            margins.topMargin = anchorRect.bottom;
        }, new CircleLightShape(ivTutorial.getWidth() / 4f, ivTutorial.getWidth() / 4f));
        guide.show();
        View view = LayoutInflater.from(this).inflate(R.layout.view_instead_guide, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.topMargin = (int) guideTopMargin;
        mainContainer.addView(view, params);
        view.findViewById(R.id.insteadView).setOnClickListener(v -> {
            openTutorial();
            guide.remove();
            mainContainer.removeView(view);
        });
        view.setOnClickListener(v -> {
            Log.d("EditActivity", "guideFirst: 2");
            guide.remove();
            mainContainer.removeView(view);
        });
    }

    /**
     * Draws one frame on the GL thread. It commits a changed overlay, runs the eraser pass at
     * image size into overlayFrameBuffer, shows the composite, records restore history, and then
     * serves any readback request. Each request renders into currentLayer at image size and passes
     * the pixels on.
     */
    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        // Until initialized, sourceBitmap and the textures may be missing.
        if (!initialized) {
            return;
        }

        Log.d("EditActivity", "onDrawFrame: ");
        int width, height;
        RetouchHelper helper = RetouchHelper.instance;
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();
        int baseTex;
        Log.d("EditActivity", "onDrawFrame: fb大小 " + width + "  " + height);
        // The finished framebuffer is handed to the helper and a new one is allocated, so the next
        // erase pass cannot overwrite a texture the helper now holds. previousOverlayTexture keeps
        // the overlay from before this change.
        if (hasChanged) {
            helper.previousOverlayTexture = helper.overlayTexture;
            helper.previousOverlayFrameBuffer = overlayFrameBuffer;
            hasChanged = false;
            overlayFrameBuffer = new FrameBuffer();
        }
        // In quick repair the repair texture is drawn; otherwise the retouch base texture.
        if (editMode == 1) {
            baseTex = CleanserHelper.instance.repairTexture;
        } else {
            baseTex = helper.baseTexture;
        }

        // The eraser pass combines the base and overlay into the framebuffer, whose texture then
        // becomes the overlay. Each frame builds on the previous overlay.
        overlayFrameBuffer.bind(width, height);

        GLES20.glViewport(0, 0, width, height);
        effectRenderer.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        overlayFrameBuffer.unbind();
        helper.overlayTexture = overlayFrameBuffer.getTexture();
        Log.e("EditActivity", "onDrawFrame: " + helper.overlayTexture + ", surfaceViewW =" + surfaceView.getWidth() + ", H =" + surfaceView.getHeight());
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        // In mask mode the composite is also rendered into screenBuffer for the restore magnifier.
        if (isMaskMode) {
            Log.d("EditActivity", "onDrawFrame: 保存图片 " + Thread.currentThread().getName());
            screenBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            screenBuffer.unbind();
        }
        glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        if (refreshPending) {
            refreshPending = false;
            if (isMaskMode) {
                RetouchHelper.instance.recordRestore(applyPending, strength, helper.previousOverlayFrameBuffer, overlayFrameBuffer,
                        helper.previousOverlayTexture, helper.overlayTexture, baseTex);

            }
        }
        // A readback that comes back more than 98% transparent is tried once more with a new
        // framebuffer before the result is used.
        if (readbackPending) {
            currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            Bitmap bitmap = readGlFrame();
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            float ratio = BitmapUtils2.transparentRatio(thumb, true);
            if (thumb != bitmap) {
                recycleIfNeeded(thumb);
            }
            if (ratio > 0.98f) {
                currentLayer.unbind();
                currentLayer = new FrameBuffer();
                currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
                bitmap = readGlFrame();
            }

            applyBitmapResult(bitmap, true);
            currentLayer.unbind();
        }
        // Hands the readback to goToOperate for the tool in pendingMode, then clears the request.
        if (pendingMode != 0) {
            currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            Bitmap bitmap = readGlFrame();
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            float ratio = BitmapUtils2.transparentRatio(thumb, true);
            if (thumb != bitmap) {
                recycleIfNeeded(thumb);
            }
            if (ratio > 0.98f) {
                currentLayer.unbind();
                currentLayer = new FrameBuffer();
                currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
                bitmap = readGlFrame();
            }
            goToOperate(bitmap, pendingMode);
            pendingMode = 0;
            currentLayer.unbind();
        }
        // Hands the readback to saveResultBitmap.
        if (isSaving) {
            currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            Bitmap bitmap = readGlFrame();
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            float ratio = BitmapUtils2.transparentRatio(thumb, true);
            if (thumb != bitmap) {
                recycleIfNeeded(thumb);
            }
            if (ratio > 0.98f) {
                currentLayer.unbind();
                currentLayer = new FrameBuffer();
                currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
                bitmap = readGlFrame();
            }

            saveResultBitmap(bitmap);
            currentLayer.unbind();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.e("EditActivity", "onGLSurfaceChanged: " + width + ", " + height);
    }

    /**
     * Runs on the GL thread each time the context is created. It passes the magnifier surface,
     * creates new renderers and framebuffers, and if this is a recreation reapplies the renderer
     * settings. Its count-down is one of the two that glReadyLatch waits for.
     */
    @Override
    public void onGlCreated(EglCore glSurface) {
        Log.e("EditActivity", "onGLSurfaceCreated: ");
        surfaceView.sendSurface(magnifierView.getSurface());
        boolean recreated = effectRenderer != null;
        renderer = new TextureDrawer();
        magnifierRenderer = new MagnifierRenderer();
        effectRenderer = new EraserFilter();
        glFilter = new MaskCompositeFilter();
        brushRenderer = new AlphaReverseFilter();
        overlayFrameBuffer = new FrameBuffer();
        eraseLayer = new FrameBuffer();
        currentLayer = new FrameBuffer();
        glRenderer = new com.brivolia.touchretouch.cn.opengl.core.GlRenderer();
        if (recreated) {
            initGlParams(false);
        }
        if (glReadyLatch != null && glReadyLatch.getCount() > 0)
            glReadyLatch.countDown();
    }

    /**
     * Draws the zoomed mask view into the magnifier's circle, 47dp in radius. The zoom is one step
     * above the view scale; for example, at scale 1.0 the magnifier zooms 1.25. The canvas is
     * moved so the point under the finger sits at the circle's centre.
     */
    @Override
    public void draw(Canvas canvas, Paint paint, Path path, int backgroundColor) {
        MagnifierHelper magnifierHelper = MagnifierHelper.instance;
        if (magnifierHelper.halfSize != null && magnifierHelper.centerPoint != null) {
            path.reset();
            path.addCircle(magnifierHelper.halfSize[0], magnifierHelper.halfSize[1], DisplayUtils.dpToPx(47.0F), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);  // 裁切圆形区域

            float scale = currentScale + 0.25f; // 放大倍数
            scale = Math.min(Math.max(minScale, scale), maxScale);
            // 缩放中心为放大镜中心
            canvas.scale(scale, scale, magnifierHelper.halfSize[0], magnifierHelper.halfSize[1]);
            // 平移画布使得缩放中心和手指下对应位置对齐
            canvas.translate(magnifierHelper.halfSize[0] - magnifierHelper.centerPoint[0], magnifierHelper.halfSize[1] - magnifierHelper.centerPoint[1]);
            // backgroundColor selects the view: 0 draws the removal mask and 1 draws the protect
            // mask.
            if (backgroundColor == 0)
                //放大第一个view
                colorMaskView.draw(canvas);
            else if (backgroundColor == 1)
                //放大镜第二个view
                touchMaskView.draw(canvas);
            canvas.restore();
        }
    }


    /**
     * Runs on the GL thread after each frame. The first call uploads displayBitmap into
     * magnifierBuffer. Each call then draws the magnifier: in mask mode a composite of the screen
     * capture over that base, otherwise the base, or the repair texture in quick repair.
     */
    @Override
    public void onFrameEnd() {
        if (glReady) {
            if (selectedIndex == -1) {
                selectedIndex = GlBuffers.loadTexture(displayBitmap);
                recycleIfNeeded(displayBitmap);
                magnifierBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
                GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
                renderer.draw(selectedIndex);
                magnifierBuffer.unbind();
            }
            float scale = currentScale + 0.25f;
            scale = Math.min(Math.max(minScale, scale), maxScale);
            MagnifierHelper magnifierHelper = MagnifierHelper.instance;
            if (isMaskMode) {
                magnifierHelper.draw(surfaceView.getWidth(), surfaceView.getHeight(), false,  scale);
                GLES20.glViewport(0, 0, magnifierView.getWidth(), magnifierView.getHeight());
                Log.d("EditActivity", "onDrawMagnifier: 放大镜 restore绘制 " + Thread.currentThread().getName());
                magnifierRenderer.composite(magnifierHelper.halfSize, magnifierHelper.vertices, screenBuffer.getTexture(), magnifierHelper.vertices, magnifierBuffer.getTexture());
            } else {
                GLES20.glViewport(0, 0, magnifierView.getWidth(), magnifierView.getHeight());
                magnifierHelper.draw(surfaceView.getWidth(), surfaceView.getHeight(), true, scale);
                if (editMode == 1) {
                    magnifierRenderer.draw(magnifierHelper.halfSize, magnifierHelper.vertices,
                            CleanserHelper.instance.repairTexture);
                }else{
                    magnifierRenderer.draw(magnifierHelper.halfSize, magnifierHelper.vertices,
                            RetouchHelper.instance.baseTexture);
                }
                magnifierView.invalidateOverlays(true);
            }
        }

    }

    /**
     * Takes the image a tool activity returned. It restores the seek bars and the saved zoom and
     * pan, optionally resets the project, and uploads the returned image as the new base texture
     * with a history step that matches the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Only codes from 1002 to 1009 are handled; for example, 1010 is ignored.
        if (requestCode > REQUEST_ADJUST || requestCode < REQUEST_STAMP) {
            return;
        }
        try {
            String imagePath = data.getStringExtra("imagePath");
            boolean redraw = data.getBooleanExtra("redraw", false);
            boolean drawAgain = data.getBooleanExtra("drawAgain", true);
            //回调回来时恢复
            radiusSeekBar.setProgress(ProjectState.defaultSize);
            offsetSeekBar.setProgress(ProjectState.offset);
            float savedZoom = ProjectState.zoomDelta;
            float savedPanX = ProjectState.panX;
            float savedPanY = ProjectState.panY;
            resetTransform();
            // A non-zero saved zoomDelta is taken to mean a saved view transform exists, so zoom
            // and centering are restored and the reset control is shown.
            if (savedZoom != 0) {
                applyZoomDelta(savedZoom);
                snapToCenter(savedPanX, savedPanY);
                ivReset.setVisibility(View.VISIBLE);
            }
            if (redraw) {
                restoreProject(drawAgain);
                Log.d("EditActivity", "resetOperate: " + originalBitmap.isRecycled());
            }
            if (drawAgain) {
                Log.d("EditActivity", "resetOperate:  drawAgain " + originalBitmap.isRecycled());
                Bitmap finalBitmap;
                // A crop can change the image size, so every bitmap and the layout are rebuilt
                // around the result before the textures are swapped.
                if (requestCode == REQUEST_CROP) {
                    loadingDialog = new LoadingDialog(this);
                    loadingDialog.show();
                    BitmapFactory.Options options = BitmapUtils2.readBounds(imagePath);
                    finalBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
                    Log.d("EditActivity", "onActivityResult: 裁剪  得到结果大小 " + finalBitmap.getWidth() + "  " + finalBitmap.getHeight());
                    Log.d("EditActivity", "onActivityResult: 裁剪  得到结果Option大小 " + options.outWidth + "  " + options.outHeight);
                    RetouchHelper helper = RetouchHelper.instance;
                    setupBitmaps(finalBitmap);
                } else {
                    finalBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
                }
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    //作为下一次操作的destTex,算绘制的目的FrameBuffer
                    try {
                        RetouchHelper helper = RetouchHelper.instance;
                        previousBaseTexture = helper.baseTexture;

                        // The current overlay is saved as previousOverlayTexture before it is
                        // replaced by the clean bitmap's texture.
                        helper.previousOverlayTexture = helper.overlayTexture;
                        helper.baseTexture = TextureUtils.loadTexture(finalBitmap, -1, false);
                        helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap, -1, false);

                        FrameBuffer newFb = new FrameBuffer();
                        if (requestCode == REQUEST_STAMP) {
                            helper.recordStamp(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_MOSAIC) {
                            helper.recordMosaic(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_BLUR) {
                            helper.recordBlur(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_FILTER) {
                            helper.recordFilter(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_CROP) {
                            helper.recordCrop(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture, currentPath, imagePath);
                            currentPath = imagePath;
                        } else if (requestCode == REQUEST_DRAWING) {
                            helper.recordDrawing(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_ADJUST) {
                            helper.recordAdjust(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_LINE_REMOVAL) {
                            helper.recordLineRemoval(previousBaseTexture, helper.baseTexture, overlayFrameBuffer, newFb, helper.previousOverlayTexture, helper.overlayTexture);

                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        project.saved = false;
                        overlayFrameBuffer = newFb;
                        surfaceView.sendTexture(surfaceTexture);

                        renderIdle = true;
                        // The crop result became sourceBitmap in setupBitmaps and must stay alive;
                        // other results are no longer needed after the upload.
                        if (requestCode != REQUEST_CROP) {
                            recycleIfNeeded(finalBitmap);
                        }
                    } catch (Exception e) {
                        renderIdle = true;
                    }

                });
            }
        } catch (Exception e) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            ToastUtils.showToastRes(R.string.Something_went_wrong);
        }

    }

    /**
     * Unsaved work asks for confirmation first. In both cases MainActivity is started.
     */
    @Override
    public void onBackPressed() {
        if (!project.saved) {
            tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
            tipsDialog.show();
            tipsDialog.setOkListener(() -> {
                Intent intent = new Intent(this, MainActivity.class);
                tipsDialog.dismiss();
                startActivity(intent);
            });
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Main click handler for every toolbar button. Sub-tools set toolType and the mask views' edit
     * type, main tools enter modes or queue a hand-off, and the history buttons send undo and redo
     * to whichever history owns the current mode.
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
                // The tool before this one is saved so the eraser can return to it.
                lastBrushTool = toolType;
                toolType = 0;
                colorMaskView.setEditType(0);
                break;
            case R.id.btnErase:
                isPanning = false;
                selectSubTool(ivErase);
                lastBrushTool = toolType;
                toolType = 1;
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
                brushCount = 0;
                lassoCount = 0;
                maskStrokeCount = 0;
                resetRemoval();
                break;
            // Closes the removal strip. The final strokes are recorded as a mask change and the
            // mode is left. The user goes back to the last main tool, or into panning if there was
            // none.
            case R.id.btnRemovalLast: {
                RetouchHelper.instance.recordMaskChange(colorMaskView.strokes, touchMaskView.strokes);
                setEditMode(-1);

                setEraseEnabled(false);
                toolType = 0;
                colorMaskView.setEditType(0);
                if (lastToolView == null) {
                    isPanning = true;
                    llSeek.setVisibility(View.INVISIBLE);
                    llGradeSeek.setVisibility(View.GONE);
                } else {
                    onClick(lastToolView);
                    llGradeSeek.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.btnGo:
                onGo();
                break;
            case R.id.btnQuickLast:
                // bottomTabIndex is read before setEditMode(-1) runs, so the check below sees the
                // tab that was open when the button was pressed.
                int h = bottomTabIndex;
                setEditMode(-1);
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
                quickRepairTool();
                break;
            case R.id.quickRepairBtn:
                isPanning = false;
                // algorithmBeforeQuickRepair, cleanserStepCount and ProjectState.quickRepairCount
                // are set before applyQuickRepair runs.
                algorithmBeforeQuickRepair = algorithmType;
                cleanserStepCount = 0;
                ProjectState.quickRepairCount = 0;
                applyQuickRepair();
                break;
            case R.id.blurBtn:
                EventLogger.logEvent("主编辑页面_模糊");
                // The pendingMode codes match goToOperate's goType: 1 stamp, 2 blur, 3 mosaic, 4
                // line removal, 5 filter, 6 crop, 7 drawing, 8 adjust.
                pendingMode = 2;
                reloadTexture();
                break;
            case R.id.mosaicBtn:
                EventLogger.logEvent("主编辑页面_马赛克");
                pendingMode = 3;
                reloadTexture();
                break;
            case R.id.drawingBtn:
                EventLogger.logEvent("主编辑页面_涂鸦");
                pendingMode = 7;
                reloadTexture();
                break;
            case R.id.lineBtn:
                pendingMode = 4;
                reloadTexture();
                break;
            case R.id.filtersBtn:
                pendingMode = 5;
                EventLogger.logEvent("主编辑页面_滤镜");
                reloadTexture();
                break;
            case R.id.adjustBtn:
                EventLogger.logEvent("主编辑页面_调节");
                pendingMode = 8;
                reloadTexture();
                break;
            case R.id.cropBtn:
                EventLogger.logEvent("主编辑页面_裁剪旋转");
                pendingMode = 6;
                reloadTexture();
                break;
            case R.id.stampBtn:
                EventLogger.logEvent("主编辑页面_印章");
                pendingMode = 1;
                reloadTexture();
                break;
            case R.id.restoreBtn:
                isPanning = false;
                // Restore is the only tool recorded as lastToolView, so closing another strip
                // comes back to it.
                lastToolView = view;
                llSeek.setVisibility(View.VISIBLE);
                EventLogger.logEvent("主编辑页面_恢复");
                onRestoreClicked();
                break;
            case R.id.ivHome:
                EventLogger.logEvent("主编辑页面_首页");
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
            // In quick repair undo uses the cleanser history; otherwise RetouchHelper's, followed
            // by refreshing both buttons.
            case R.id.ivUndo: {
                EventLogger.logEvent("主编辑页面_撤销");
                if (editMode == 1) {
                    CleanserHelper.instance.undo();
                } else {
                    RetouchHelper.instance.undo();
                    // A redo stack holding only a type 7 record counts as empty, and the same rule
                    // applies to the undo stack below.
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

    /**
     * Sets up the layout, fits the top bar below any display notch and checks storage permissions.
     * Without permission a dialog appears whose dismissal finishes the activity. With permission
     * the saved state is restored before setupEditor runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        ButterKnife.bind(this);
        //刘海屏设置
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchScreenInfo) {
                Log.i("EditActivity", "Is this screen notch? " + notchScreenInfo.hasNotch);
                // 判断当前设备是否存在刘海：
                if (notchScreenInfo.hasNotch) {
                    //遍历设备包含的所有刘海的位置
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i("EditActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        params.topMargin = rect.bottom;
                        guideTopMargin = rect.bottom;
                        topLayout.setLayoutParams(params);
                    }
                }
            }
        });

        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            permissionHelper.showPermissionDialogByResWithListener(R.string.Oops, R.string.no_photos_permission_tip, dialog -> finish());
        } else {
            restoreSavedState(savedInstanceState);
            setupEditor();
        }
    }

    /**
     * Frees the bitmaps, history, GL objects and framebuffers. inpaintDone is set only when the
     * image could not be read, and then no cleanup runs.
     */
    @Override
    protected void onDestroy() {
        Log.d("EditActivity", "onDestroy: ");
        if (inpaintDone) {
            super.onDestroy();
            return;
        }
        clearEditManager();
        recycleIfNeeded(originalBitmap);
        recycleIfNeeded(sourceBitmap);
        recycleIfNeeded(brushBitmap);
        recycleIfNeeded(cleanBitmap);
        recycleIfNeeded(pixmixBitmap);
        recycleIfNeeded(shiftmapBitmap);
        RetouchHelper.instance.release(true);
        RetouchHelper.instance.reset();
        CleanserHelper.instance.release();
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (overlayFrameBuffer != null) {
            overlayFrameBuffer.release();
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

    /**
     * Coming back from the result screen resets the view. The tool strip scrolls back to the last
     * tool, and a frame is requested so the GL view repaints after the pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tvToast.reset();
        if (finished) {
            resetTransform();
            finished = false;
        }
        if (initialized && lastToolView != null) {
            mainToolsView.scrollTo(lastToolView.getLeft(), lastToolView.getTop());
        }
        if (surfaceView != null && surfaceTexture != null) {
            surfaceView.sendTexture(surfaceTexture);
        }
    }

    /**
     * Saves frameRect and the project id so a recreated activity can find its project before
     * setupEditor runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("frameRect", frameRect);
        if (project != null) {
            outState.putLong("projectId", project.id);
        }
    }

    /**
     * Gives the magnifier its surface. Its count-down is the second of the two that glReadyLatch
     * waits for.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("EditActivity", "surfaceCreated: ");
        magnifierView.setSurface(holder.getSurface());
        // the first surface is skipped; later ones are handed to the render thread
        if (firstGuideShown) {
            firstGuideShown = false;
        } else {
            surfaceView.postRunnable(() -> {
                surfaceView.sendSurface(magnifierView.getSurface());
            });
        }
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

    /**
     * The Alter variants, run off the GL thread: each fills its bitmap of the task from the image
     * and the two masks, then releases runAlterTask, which waits on alterTaskLatch.
     */
    static class JfaInpaintTask implements Runnable {
        private final EditActivity activity;
        private final HistoryRecord task;

        JfaInpaintTask(EditActivity activity, HistoryRecord task) {
            this.activity = activity;
            this.task = task;
        }

        /**
         * init and dispose bracket the native call. The latch is counted down whether or not
         * runJfaInpaint succeeds, so runAlterTask never waits forever on a failed variant.
         */
        @Override
        public void run() {
            RetouchJniUtil.init(activity.brushBitmap.getWidth(), activity.brushBitmap.getHeight());
            activity.runJfaInpaint(activity.copyBitmap, activity.maskedBitmap, task);
            RetouchJniUtil.dispose();
            activity.alterTaskLatch.countDown();
        }
    }

    /**
     * The pixmix variant of the alter task, writing into the record's overlayBitmap and
     * targetPath.
     */
    static class PixmixInpaintTask implements Runnable {
        private final EditActivity activity;
        private final HistoryRecord task;

        PixmixInpaintTask(EditActivity activity, HistoryRecord task) {
            this.activity = activity;
            this.task = task;
        }

        @Override
        public void run() {
            // Same order as the JFA task: init, inpaint, dispose, then count down the latch.
            RetouchJniUtil.init(activity.brushBitmap.getWidth(), activity.brushBitmap.getHeight());
            activity.runPixmixInpaint(activity.copyBitmap, activity.maskedBitmap, task);
            RetouchJniUtil.dispose();
            activity.alterTaskLatch.countDown();
        }
    }

    /**
     * The shiftmap variant of the alter task, writing into the record's resultBitmap and
     * filterName.
     */
    static class ShiftmapInpaintTask implements Runnable {
        private final EditActivity activity;
        private final HistoryRecord task;

        ShiftmapInpaintTask(EditActivity activity, HistoryRecord task) {
            this.activity = activity;
            this.task = task;
        }

        @Override
        public void run() {
            // Same order as the other tasks. The latch is released after dispose, so the native
            // state is freed before runAlterTask continues.
            RetouchJniUtil.init(activity.brushBitmap.getWidth(), activity.brushBitmap.getHeight());
            activity.runShiftmapInpaint(activity.copyBitmap, activity.maskedBitmap, task);
            RetouchJniUtil.dispose();
            activity.alterTaskLatch.countDown();
        }
    }
}
