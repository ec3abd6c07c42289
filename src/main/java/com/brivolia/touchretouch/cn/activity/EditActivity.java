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

import butterknife.BindView;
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
import com.brivolia.touchretouch.cn.opengl.filter.GlSurfaceCallback;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.LayoutHelper;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    public static int REQUEST_CODE_1002 = 1002;
    public static int REQUEST_CODE_1003 = 1003;
    public static int REQUEST_CODE_1004 = 1004;
    public static int REQUEST_CODE_1005 = 1005;
    public static int REQUEST_CODE_1006 = 1006;
    public static int REQUEST_CODE_1007 = 1007;
    public static int REQUEST_CODE_1008 = 1008;
    public static int REQUEST_CODE_1009 = 1009;
    /**
     * Zoom bounds: the image can shrink to a tenth of its size or grow to eight times.
     */
    static float minScale = 0.1f;
    static float maxScale = 8.0f;
    private static final PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private static final PorterDuffXfermode dstOutXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private static final PorterDuffXfermode srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    Project project;
    boolean initialized = false;
    boolean isProcessing2 = false;
    boolean isSaving = false;
    boolean inpaintDone;
    boolean applyPending;
    boolean isComparing;
    boolean isResetting;
    boolean needRefresh = false;
    boolean maskChanged = false;
    boolean magnifierShown = false;
    boolean touchMoved;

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

    Bitmap sourceBitmap;
    Bitmap originalBitmap;
    Bitmap copyBitmap;
    Bitmap maskedBitmap;
    Bitmap brushBitmap;
    Bitmap displayBitmap;
    Bitmap cleanBitmap;
    private Bitmap jfaBitmap;
    Bitmap maskBitmap;
    Bitmap cacheBitmap;
    private Paint maskPaint;
    private HistoryRecord currentTask;

    public String alterPath;
    public String lassoMaskPath;
    public String alterName;
    public String prevShiftmapPath;
    public String eraseMaskPath;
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

    private int removalToolType;
    private int lastRemovalToolType;
    private int quickRepairToolType;
    // -1: no mode, 0: removal, 1: quick repair
    private int editMode;
    private int lastEditMode;
    private boolean glReady;
    private int algorithmType;
    private int surfaceWidth;
    private int surfaceHeight;
    private int viewWidth;
    private int viewHeight;
    private float lastScale;
    private int renderCount;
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

    private int selectedIndex = -1;
    /**
     * These are volatile because they are written and read from both the UI thread and the GL
     * thread.
     */
    private volatile boolean renderIdle = true;
    private volatile boolean glIdle = true;

    LayoutHelper.Bounds displayBounds;
    LayoutHelper.Bounds imageBounds;
    LayoutHelper.Bounds maskBounds;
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
    ProgressLoadingDialog progressLoadingDialog;

    SurfaceTexture surfaceTexture;
    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    AlphaReverseFilter brushRenderer;
    MaskCompositeFilter glFilter;
    GlSurfaceCallback magnifierRenderer;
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
    int loadCounter = 0;

    private int pendingShareCode = 0;
    private FrameBuffer magnifierBuffer = new FrameBuffer();
    private FrameBuffer screenBuffer = new FrameBuffer();

    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;

    private boolean firstGuideShown = true;
    private boolean magnifierOnLeft = true;          // 初始在左侧

    float offsetDistance;
    int savedMode;
    int progressStrength = 8;
    int radiusValue = 15;
    int offsetValue = 32;

    /**
     * Whatever waits on this latch blocks until countDown has been called twice.
     */
    CountDownLatch initLatch = new CountDownLatch(2);
    CountDownLatch taskLatch, loadLatch, taskLatch2;

    /**
     * currentScale and the two offsets mirror what setScale and setTranslation last applied. They
     * start at no zoom and no pan.
     */
    private boolean atFullScale = false;
    private float currentScale = 1.0f;  // 当前显示放大倍数
    private float currentXOffset = 0, currentYOffset = 0;   // 当前累计平移量

    // -1 leaves the current mode, 0 enters removal, 1 enters quick repair
    private void setEditMode(int mode) {
        // Only -1, 0 and 1 have an effect; any other value leaves everything as it is. Leaving
        // (-1) does nothing when no mode is active. When it does leave, it clears both mask views
        // and resets the tool types, so marks from the last mode never carry into the next one.
        if (mode == -1) {
            if (editMode != -1) {
                editMode = -1;
                quickRepairToolType = -1;
                removalToolType = 0;
                colorMaskView.clear();
                touchMaskView.clear();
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
            // Entering removal always resets to the first tool (brush), even when re-entering from
            // removal itself.
            editMode = 0;
            removalToolsView.setVisibility(View.VISIBLE);
            mainToolsView.setVisibility(View.GONE);
            quickRepairToolsView.setVisibility(View.GONE);
            llGradeSeek.setVisibility(View.GONE);
            llSeek.setVisibility(View.VISIBLE);
            removalToolType = 0;
            colorMaskView.setEditType(0);
            selectRemovalTool(ivBrush);
        } else if (mode == 1) {
            // Entering quick repair likewise always resets to the first quick tool.
            editMode = 1;
            quickRepairToolsView.setVisibility(View.VISIBLE);
            removalToolsView.setVisibility(View.GONE);
            mainToolsView.setVisibility(View.GONE);
            llGradeSeek.setVisibility(View.GONE);
            llSeek.setVisibility(View.VISIBLE);
            quickRepairToolType = 0;
            colorMaskView.setEditType(0);
            selectQuickRepairTool(ivQuick);
        }
    }

    private void setEraseEnabled(boolean enabled) {
        ivErase.setEnabled(enabled);
        tvErase.setEnabled(enabled);
        btnErase.setEnabled(enabled);
    }

    /**
     * Returns true only on the run where the tip is actually shown. The "firstGo" flag is cleared
     * as soon as the popup is opened, not when it is dismissed, so the tip never appears a second
     * time.
     */
    private boolean showFirstGoTip() {
        boolean b = SpUtil.getInstance().getDefault().getBoolean("firstGo", true);
        if (b) {

            EventLogger.logEvent("主编辑页面_移除物体_alter气泡");
            // The dimming overlay is created once and reused if this runs again.
            if (rootLayout == null) {
                rootLayout = new RelativeLayout(this);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayout.setLayoutParams(layoutParams);

                rootLayout.setBackgroundResource(R.color.colorMask);
            }

            // btnGo is moved out of mainContainer into the dimmed overlay so it stays visible
            // above the dimming. A view can have only one parent, so it must be removed before it
            // is added.
            mainContainer.removeView(btnGo);

            rootLayout.addView(btnGo, btnGo.getLayoutParams());


            mainContainer.addView(rootLayout);

            AlterTipsPopup alterTipsPopup = new AlterTipsPopup(this, new AlterTipsPopup.PopupDismissListener() {
                @Override
                public void dismiss() {
                    // This reverses the move in the same order: detach from the overlay, reattach
                    // to mainContainer, then drop the overlay.
                    rootLayout.removeView(btnGo);

                    mainContainer.addView(btnGo, btnGo.getLayoutParams());
                    mainContainer.removeView(rootLayout);
                }
            });
            // The popup is shifted left by 135dp minus the button width and up by 58dp plus the
            // button height, so it sits above btnGo rather than below it. For example, with a 40dp
            // button it moves 95dp left.
            alterTipsPopup.showAsDropDown(btnGo, -(DisplayUtils.dpToPx(135.0f) - btnGo.getWidth()), -(DisplayUtils.dpToPx(58.0f) + btnGo.getHeight()));


            SpUtil.getInstance().getDefault().putBoolean("firstGo", false);

        }
        return b;
    }

    /**
     * This peeks rather than pops, so the undo stack is left unchanged. Only record types 2 and 4
     * restore state; other types and an empty stack return without touching any field.
     */
    private void restoreLastRecord() {
        if (RetouchHelper.instance.undoStack.empty()) return;

        HistoryRecord record = RetouchHelper.instance.undoStack.peek();
        int type = record.type;
        if (type == 2 || type == 4) {
            algorithmType = record.level;
            copyBitmap = record.leftBitmap;
            maskedBitmap = record.rightBitmap;
            eraseMaskPath = record.outputPath;
            alterPath = record.targetPath;
            alterName = record.filterName;

            // The old bitmaps are recycled before new ones are decoded. When a path is null, the
            // matching field is not reassigned here.
            recycleIfNeeded(jfaBitmap);
            recycleIfNeeded(cacheBitmap);
            recycleIfNeeded(maskBitmap);

            // Each bitmap is decoded to displayBitmap's size so it lines up pixel for pixel with
            // the display. This needs displayBitmap to be non-null.
            if (eraseMaskPath != null)
                jfaBitmap = BitmapUtils2.decodeFileToSize(eraseMaskPath, displayBitmap.getWidth(), displayBitmap.getHeight(), false);
            if (alterPath != null)
                cacheBitmap = BitmapUtils2.decodeFileToSize(alterPath, displayBitmap.getWidth(), displayBitmap.getHeight(), false);
            if (alterName != null)
                maskBitmap = BitmapUtils2.decodeFileToSize(alterName, displayBitmap.getWidth(), displayBitmap.getHeight(), false);

            // Only type 4 records carry the extra lasso paths.
            if (record.type == 4) {
                prevJfaPath = record.inputPath;
                lassoMaskPath = record.sourcePath;
                prevShiftmapPath = record.extraInfo;
            }
        }
    }

    /**
     * The auxiliary layer is hidden while the view is captured, so only user strokes are counted.
     * The mode is then restored to "all" before returning.
     */
    private boolean isColorMaskEmpty() {
        colorMaskView.setModeExcludeAux();
        Bitmap bitmapA = BitmapUtils2.captureView(colorMaskView);
        colorMaskView.setModeAll();
        // Counting is done on a 100x100 copy to keep the pixel scan cheap, whatever the view size.
        Bitmap cleanA = Bitmap.createScaledBitmap(bitmapA, 100, 100, false);
        // createScaledBitmap can return the same instance when no scaling is needed. Recycling it
        // in that case would destroy the bitmap that is about to be counted.
        if (cleanA != bitmapA) recycleIfNeeded(bitmapA);

        int i = BitmapUtils2.countOpaquePixels(cleanA, true);
        if (i == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A NaN scale is ignored, so a failed division in a gesture cannot blank the views.
     */
    private void setScale(float scale) {
        if (Float.isNaN(scale)) return;

        this.currentScale = scale;
        // offsetX holds how far the scale is above 1, and 0 at exactly 1. For example, scale 1.5
        // gives 0.5, and scale 0.8 gives -0.2.
        ProjectState.offsetX = scale != 1.0f ? scale - 1 : 0;
        // The surface, the background image and both mask views get the same scale, so strokes
        // stay aligned with the image.
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);

        backImageView.setScaleX(scale);
        backImageView.setScaleY(scale);
        // effectRenderer must be touched on the GL thread. The scale is read when the runnable
        // runs, so a later setScale call wins.
        surfaceView.postRunnable(() -> effectRenderer.setScale(surfaceView.getScaleX()));     // 提交到 GL 线程
        colorMaskView.setScale(scale);
        touchMaskView.setScale(scale);
    }

    /**
     * This is true only when neither the color mask nor the touch mask has any opaque pixel,
     * because the two counts are summed.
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
     * Same 100x100 check as above, for the touch mask alone.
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
     * The offsets are stored and applied identically to every layer, so the masks stay registered
     * with the image while panning.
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
     * The slot is a point 67dp from the top and 67dp from the left or right edge, depending on
     * which side the magnifier is on. A touch counts as near it within a 50dp radius. For example,
     * at 3x density in a 1080px-wide container, the right slot is at (879, 201) and hits fall
     * within 150px of it.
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
}
