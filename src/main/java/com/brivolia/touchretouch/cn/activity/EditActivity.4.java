package com.brivolia.touchretouch.cn.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.bean.TouchPoint;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.edit.MagnifierHelper;
import com.brivolia.touchretouch.cn.edit.RepairRecord;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.edit.repair.RepairHistory;
import com.brivolia.touchretouch.cn.edit.repair.RepairHistoryHandler;
import com.brivolia.touchretouch.cn.edit.repair.RepairStateListener;
import com.brivolia.touchretouch.cn.util.BitmapUtils;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.GradeView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.prilaren.analytics.EventLogger;
import com.prilaren.utils.LogUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Main editing screen. It renders the image through GL, takes touch strokes for removal, mask and
 * repair tools, and keeps the undo and redo state in the UI.
 */
public class EditActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {

    public static int REQUEST_SHARPEN = 1006;
    public static int REQUEST_CROP = 1007;
    public static int REQUEST_ROTATE = 1008;
    public static int REQUEST_EXPORT = 1009;

    static float maxScale = 8.0F;

    private static final PorterDuffXfermode eraseXfermode;

    Bitmap resultBitmap2;
    private int toolType;
    private Bitmap resultBitmap0;
    private int lastBrushTool;
    Bitmap recordBitmap;
    private int bottomTabIndex;
    Bitmap recordExtraBitmap;
    private int editMode;
    public String resultPath1;
    private int lastRadiusPx;
    public String resultPathAlt;
    private boolean toolFlag;
    public String resultPath2;
    private int algorithmType;
    private int brushCount;
    public String resultPath0;
    private int lassoCount;
    private int maskCount;
    boolean hasResult;
    private int cleanserCount;
    boolean noToolSelected;
    boolean isMaskMode;
    boolean applyPending;
    FrameUtils.FloatRect displayRect;
    PointF touchDownPoint;
    PointF touchLastPoint;
    private boolean isPanning;
    LoadingDialog loadingDialog;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.btnBrush)
    View btnBrush;
    @BindView(R.id.btnGo)
    ImageView btnGo;
    @BindView(R.id.btnLasso)
    View btnLasso;
    @BindView(R.id.btnMask)
    View btnMask;
    private RelativeLayout rootLayout;
    private HistoryRecord currentTask;
    @BindView(R.id.cleanserTouchView)
    CleanserTouchView cleanserTouchView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    SurfaceTexture surfaceTexture;
    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    MaskCompositeFilter glFilter;
    @BindView(R.id.gradeView)
    GradeView gradeView;
    AlphaReverseFilter brushRenderer;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.ivBrush)
    ImageView ivBrush;
    @BindView(R.id.ivCleanser)
    ImageView ivCleanser;
    @BindView(R.id.ivCleanserImage)
    TargetMeshView ivCleanserImage;
    @BindView(R.id.ivCleanserSize)
    ImageView ivCleanserSize;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.ivLasso)
    ImageView ivLasso;
    @BindView(R.id.ivMask)
    ImageView ivMask;
    @BindView(R.id.ivQuick)
    ImageView ivQuick;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivRemoval)
    ImageView ivRemoval;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    FrameBuffer frameBuffer;
    float offsetDistance;
    FrameBuffer baseFrameBuffer;
    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;
    @BindView(R.id.offsetBigView)
    CircleColorView offsetBigView;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;
    String originalPath;
    String currentPath;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.redoContainer)
    View redoContainer;
    @BindView(R.id.removalToolsView)
    LinearLayout removalToolsView;
    FrameUtils.FloatRect currentRect;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    Bitmap previewBitmap;
    @BindView(R.id.touchBanView)
    TouchPointView touchBanView;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    Bitmap overlayBitmap;
    Project project;

    /**
     * Wires every touch, size, offset and history callback to this screen. The history handlers
     * are installed on shared singletons, so the last screen to call this receives all undo and
     * redo events.
     */
    private void setupListeners() {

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
        // Two fingers cancel the one-finger stroke. isTouching is cleared, the magnifier and
        // offset circles are hidden, and dirty is set so the following onTouchUp does not show the
        // pick-a-function toast.
        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                dirty = true;
                isTouching = false;
                magnifierView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                if (isMaskMode) {
                    // GL work runs on the surface's render thread. renderIdle is false while it
                    // runs, and the history handlers read it to decide whether to show a loading
                    // dialog.
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        // Straight-line distance in view pixels between the last single-finger
                        // down and the last move. For example, down (100, 100) and last (106, 108)
                        // gives 10 px.
                        double distance = Math.pow(Math.pow(touchDownPoint.x - touchLastPoint.x, 2.0) + Math.pow(touchDownPoint.y - touchLastPoint.y, 2.0), 0.5);
                        Log.e("EditActivity", "onDoubleDown: " + touchDownPoint.toString() + touchLastPoint.toString() + distance);
                        // a short two-finger tap drops the pending mask stroke
                        if (distance < DisplayUtils.dpToPx(10.0F) && !hasChanged) {
                            RetouchHelper.instance.overlayTexture = RetouchHelper.instance.pendingTexture;
                        }
                        hasChanged = false;
                        effectRenderer.resetCurrPoint();
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                    });
                }
            }

            // Any zoom or pan marks the gesture as a pan.
            @Override
            public void onScale(float currentScale) {
                isPanning = true;
                applyZoomDelta(currentScale);
            }

            @Override
            public int onMultiTouchMove(float dx, float dy) {
                isPanning = true;
                // The value from snapToCenter is passed back to the touch view.
                return snapToCenter(dx, dy);
            }

            // Ends a two-finger gesture through the single-touch up path so the views and buttons
            // are restored. That listener's onTouchUp gets null here, so it must never read
            // pointF.
            @Override
            public void onMultiTouchEnd() {
                TouchPointView.TouchListener listener = touchPointView.touchListener;
                if (listener != null) {
                    listener.onTouchUp(null);
                }
            }

            @Override
            public boolean onRotate(float degrees) {
                return false;
            }
        };

        touchPointView.touchListener = new TouchPointView.TouchListener() {

            // Stroke lists captured at touch down, so the history record can store the before and
            // after states of one stroke. Only the outer list is copied; the inner point lists are
            // shared with the view.
            List<List<TouchPoint>> colorSnapshot;
            List<List<TouchPoint>> touchSnapshot;
            // Set when a gesture starts with no tool chosen. Move events are then ignored for that
            // gesture, and the up event only clears the flag and may show a toast.
            private boolean skipTouch;

            @Override
            public void onTouchDown(PointF pointF) {
                if (noToolSelected) {
                    skipTouch = true;
                    return;
                }
                skipTouch = false;
                // While a tool 2 stroke is drawn, the big offset circle is fixed at 5.375% of the
                // display width; for example, width 1000 gives 53 px. onTouchUp puts back
                // lastRadiusPx from the size bar.
                if (toolType == 2) {
                    offsetBigView.setRadius((int) (displayRect.width * 0.05375));
                }
                isTouching = true;
                // Tool numbers match the sub tools picked in the history handlers: 0 ivBrush, 1
                // ivErase, 2 ivLasso, 3 ivMask. Tool 1 draws into both mask views, tool 3 only
                // into touchMaskView, and the rest only into colorMaskView.
                if (toolType == 1) {
                    colorMaskView.setTouching(true);
                    touchMaskView.setTouching(true);
                } else if (toolType == 3) {
                    touchMaskView.setTouching(true);
                } else {
                    colorMaskView.setTouching(true);
                }
                // Saved so that onTouchUp can restore the go button exactly as it was before the
                // stroke.
                goVisibility = btnGo.getVisibility();
                btnGo.setVisibility(View.INVISIBLE);
                ivReset.setVisibility(View.INVISIBLE);
                redoContainer.setVisibility(View.INVISIBLE);
                // Any stroke marks the project unsaved.
                project.saved = false;
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                EventLogger.logEvent("主编辑页面_放大镜");
                magnifierView.setVisibility(View.VISIBLE);
                touchDownPoint = pointF;
                touchLastPoint = pointF;
                if (isMaskMode) {
                    // In mask mode hasChanged is true from down until the first move.
                    // onMultiTouchStart reads it to tell a tap from a drag.
                    hasChanged = true;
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
                } else if (toolType == 1) {
                    colorSnapshot = new ArrayList<>();
                    colorSnapshot.addAll(colorMaskView.strokes);
                    touchSnapshot = new ArrayList<>();
                    touchSnapshot.addAll(touchMaskView.strokes);
                    // mapToImage output is used as a fraction of currentRect. For example, (0.5,
                    // 0.25) on an 800 x 600 rect gives (400, 150) in mask view pixels.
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
                if (isMaskMode) {
                    // In mask mode the magnifier centre is flipped against the surface height,
                    // because the GL target counts y from the bottom. For example, height 1000 and
                    // y 300 give 700.
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, surfaceView.getHeight() - currentRect.height * point.y);
                } else {
                    MagnifierHelper.instance.setCenter(currentRect.width * point.x, currentRect.height * point.y);
                }
                // The magnifier is toggled only when needsMagnifierUpdate returns true for this
                // point.
                if (needsMagnifierUpdate(pointF)) {
                    toggleMagnifier();
                }
                // Every down or move asks the render thread for a new frame.
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }

            @Override
            public void onTouchUp(PointF pointF) {
                Log.d("EditActivity", "onTouchUp: ");
                // A skipped gesture shows the pick-a-function toast only when it was a
                // single-finger tap. A pinch sets dirty, which suppresses the toast; dirty is
                // reset either way.
                if (skipTouch) {
                    skipTouch = false;
                    if (!dirty) {
                        ToastUtils.showCenteredToastText(getString(R.string.selectFunction));
                    }
                    dirty = false;
                    return;
                }
                dirty = false;
                if (toolType == 2) {
                    // Restores the circle radius taken from the size bar, undoing the fixed stroke
                    // size set at touch down.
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
                // Touch input is blocked for 100 ms after a stroke ends. The null check covers the
                // view being released before the delayed task runs.
                touchPointView.setEnabled(false);
                touchPointView.postDelayed(() -> {
                    if (touchPointView != null) {
                        touchPointView.setEnabled(true);
                    }
                }, 100L);
                // A zoomed view keeps the reset button visible; at scale offset 0 the transform is
                // reset at once.
                if (ProjectState.scaleOffset != 0.0F) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                // applyPending always mirrors hasResult at the end of a stroke.
                if (hasResult) {
                    applyPending = true;
                } else {
                    applyPending = false;
                }
                // editMode -1 only arms a refresh in mask mode. Mode 0 drops the current result,
                // and mode 1 on tab 0 processes the stroke right away. All other cases record the
                // stroke into history.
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
                if (editMode == 1) {
                    if (bottomTabIndex == 0) {
                        btnGo.setVisibility(View.INVISIBLE);
                        if (isGoBlocked()) {
                            return;
                        }
                        // Each automatic run gets its own history record, tagged with the
                        // algorithm in use when the stroke ended.
                        currentTask = new HistoryRecord(3, algorithmType);
                        currentTask.mode = algorithmType;
                        processAndApply(true, currentTask);
                    }
                } else {

                    if (!isMaskMode) {
                        btnGo.setVisibility(View.VISIBLE);
                        boolean blocked = isGoBlocked();
                        if (blocked) {
                            btnGo.setVisibility(View.INVISIBLE);
                        }

                        if (toolType == 1) {
                            // Tool 1 edits both views, so both before and after stroke lists go
                            // into one record. The go visibility before and after the stroke is
                            // stored too, so undo can restore the button.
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
                            maskCount++;
                            RetouchHelper.instance.recordBrushStroke(touchSnapshot, touchMaskView.strokes, goVisibility, btnGo.getVisibility(), applyPending, algorithmType, lastBrushTool, toolType);
                        }
                        // When go is blocked but editing may go on, the last brush tool is
                        // selected again through its button handler. Its UI state is then set the
                        // same way as a user tap.
                        if (blocked && canContinueEditing()) {
                            refreshToolState(false);
                            if (lastBrushTool == 0) {
                                onClick(btnBrush);
                            } else if (lastBrushTool == 2) {
                                onClick(btnLasso);
                            } else if (lastBrushTool == 3) {
                                onClick(btnMask);
                            }
                        } else {
                            refreshToolState(true);
                        }

                        // The pending point is cleared on the render thread so the last dab is not
                        // drawn again on the next frame.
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
                // Gestures that began with no tool selected are ignored until their up event.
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
                if (needsMagnifierUpdate(pointF)) {
                    toggleMagnifier();
                }
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }
        };
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
                                         @Override
                                         public boolean onTouch(View v, MotionEvent event) {

                                             // Pressing shows the unedited image, and releasing
                                             // shows the edited one again. The cleanser tab
                                             // instead toggles its own image view.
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

                                             } else if (actionId == MotionEvent.ACTION_UP) {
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


                                             // Returning true consumes ACTION_DOWN, which Android
                                             // requires for this listener to receive the matching
                                             // ACTION_UP.
                                             return true;
                                         }
                                     }

        );

        gradeView.listener = new GradeView.OnIndexChangeListener() {
            @Override
            public void onIndexSelecting(int index) {
                // Linear step between brushRadius and brushSize over the grade positions, as a
                // fraction of 800. For example, brushRadius 20, brushSize 100, 5 grades and index
                // 2 give (80 / 4 * 2 + 20) / 800 = 0.075. gradeView.getSize() must be at least 2,
                // or the step divides by zero.
                float brushScale = (1.0f * (brushSize - brushRadius) / (gradeView.getSize() - 1) * index + brushRadius) / 800;
                cleanserTouchView.cancelCursorAnimation();
                ivCleanserSize.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCleanserSize.getLayoutParams();
                // displayRect.width * brushScale is a radius, so the preview size is twice that.
                // For example, 0.075 on width 1000 gives 150 px.
                layoutParams.width = (int) ((displayRect.width * brushScale) * 2);
                layoutParams.height = (int) (displayRect.width * brushScale * 2);
                ivCleanserSize.requestLayout();
            }

            @Override
            public void onIndexSelected(int index) {
                float brushScale = (1.0f * (brushSize - brushRadius) / (gradeView.getSize() - 1) * index + brushRadius) / 800;

                // The size preview stays visible for 500 ms after a grade is chosen.
                TaskRunner.runOnMainThreadDelayed(() -> {
                    ivCleanserSize.setVisibility(View.GONE);
                }, 500L);
                // The int cast applies only to displayRect.width, so the radius passed stays a
                // float.
                cleanserTouchView.setRadius((int) displayRect.width * brushScale);
            }
        };

        radiusSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Progress maps to a radius fraction of the display width, starting at
                        // 0.01. For example, progress 40 gives 0.06, so width 1000 gives a 60 px
                        // circle, a 120 px mask brush, and 60 / surface width for the GL eraser.
                        float brushScale = (0.01f + progress / 800f);
                        lastRadiusPx = (int) (displayRect.width * brushScale);
                        offsetBigView.setRadius((int) (displayRect.width * brushScale));
                        updateOffsetViews(displayRect.x + displayRect.width / 2, displayRect.y + displayRect.height / 2, true);
                        colorMaskView.setRadius(displayRect.width * brushScale * 2);
                        touchMaskView.setRadius(displayRect.width * brushScale * 2);
                        brushScale = displayRect.width * brushScale / surfaceView.getWidth();
                        // A second local is needed because the lambda may only capture an
                        // effectively final value.
                        float finalBrushScale = brushScale;
                        surfaceView.postRunnable(() -> effectRenderer.setRadius(finalBrushScale));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Log.e("EditActivity", "onStartTrackingTouch: ");
                        offsetSmallView.setVisibility(View.VISIBLE);
                        offsetBigView.setVisibility(View.VISIBLE);
                        updateOffsetViews(displayRect.x + displayRect.width / 2, displayRect.y + displayRect.height / 2, true);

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
        // This must come after setting the listener, so that lastRadiusPx and the brush sizes are
        // set up. SeekBar calls the listener only when the value differs from the current
        // progress.
        radiusSeekBar.setProgress(ProjectState.defaultSize);

        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset is a share of half the display height. For example, progress 60 and
                // height 1000 give 0.6 * 0.5 * 1000 = 300 px.
                offsetDistance = (float) progress / 100 * 0.5f * displayRect.height;
                updateOffsetViews(displayRect.x + displayRect.width / 2, displayRect.y + displayRect.height / 2, true);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                offsetBigView.postInvalidate();
                updateOffsetViews(displayRect.x + displayRect.width / 2, displayRect.y + displayRect.height / 2, true);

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
        // Set after the listener for the same reason as the size bar.
        offsetSeekBar.setProgress(ProjectState.offset);

        // Undo here only acts when the new top of the undo stack is a stroke record (type 5). The
        // tool, button state and strokes are then taken from that record and the undone one.
        RetouchHelper.instance.maskHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                onClick(ivRedo);
            }

            @Override
            public void undo(HistoryRecord record) {
                resetInteractionState();
                // The top of the undo stack after the undo is read, not the record that was
                // undone.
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

                    btnGo.setVisibility(previous.goVisibilityAfter);
                    btnGo.setSelected(false);
                    colorMaskView.setStrokes(record.colorStrokesAfter);
                    touchMaskView.setStrokes(record.touchStrokesAfter);
                    refreshToolState(!isCanvasEmpty());
                }
            }
        };

        // Undo and redo of a whole image change reload it from disk on a background thread.
        // Textures and the frame buffer are swapped before the view reloads on the main thread.
        RetouchHelper.instance.imageHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onRedo--stamp: " + record.overlayBefore + "," + record.overlayAfter);
                colorMaskView.reset();
                touchMaskView.reset();
                btnGo.setVisibility(View.INVISIBLE);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(EditActivity.this);
                }
                loadingDialog.show();
                TaskRunner.runInBackground(() -> {
                    // In redo, currentPath is assigned here on the background thread, and the
                    // project size comes from the file's bounds. In undo, the size comes from the
                    // decoded bitmap instead.
                    BitmapFactory.Options options = BitmapUtils.decodeBounds(currentPath = record.imagePathAfter);
                    project.updateTmpWidthHeight(options.outWidth, options.outHeight);
                    ProjectState.imageWidth = options.outWidth;
                    ProjectState.imageHeight = options.outHeight;
                    Bitmap bitmap = BitmapUtils.decodeScaled(record.imagePathAfter, project.tempWidth, project.tempHeight, false);
                    RetouchHelper.instance.overlayTexture = record.overlayAfter;
                    RetouchHelper.instance.baseTexture = record.baseAfter;
                    frameBuffer = record.frameAfter;
                    TaskRunner.runOnMainThread(() -> {
                        reloadImage(bitmap);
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
                resetInteractionState();
                colorMaskView.reset();
                touchMaskView.reset();
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(EditActivity.this);
                }
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                currentPath = record.imagePathBefore;
                TaskRunner.runInBackground(() -> {
                    BitmapFactory.Options options = BitmapUtils.decodeBounds(record.imagePathBefore);
                    Log.d("EditActivity", "onUndo: " + options.outWidth + "  " + options.outHeight);
                    project.updateTmpWidthHeight(options.outWidth, options.outHeight);
                    Bitmap bitmap = BitmapUtils.decodeScaled(record.imagePathBefore, project.tempWidth, project.tempHeight, false);
                    ProjectState.imageWidth = bitmap.getWidth();
                    ProjectState.imageHeight = bitmap.getHeight();
                    RetouchHelper.instance.overlayTexture = record.overlayBefore;
                    RetouchHelper.instance.baseTexture = record.baseBefore;
                    // A record without a frame buffer gets a fresh one, so frameBuffer is never
                    // left null after undo.
                    if ((frameBuffer = record.frameBefore) == null) {
                        frameBuffer = new FrameBuffer();
                    }
                    TaskRunner.runOnMainThread(() -> {
                        reloadImage(bitmap);
                        surfaceView.sendTexture(surfaceTexture);
                        LoadingDialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }
        };

        // Undo and redo here only swap GL textures and the frame buffer on the render thread. Type
        // 8 also restores the effect flag, and type 3 restores the algorithm.
        RetouchHelper.instance.textureHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onRedo--stamp: " + record.overlayBefore + "," + record.overlayAfter);
                if (record.type == 8) {
                    ProjectState.effectApplied = true;
                }
                if (record.type == 3) {
                    algorithmType = record.nextMode;
                    ProjectState.algorithm = record.nextMode;
                }
                colorMaskView.reset();
                touchMaskView.reset();
                btnGo.setVisibility(View.INVISIBLE);
                Log.d("EditActivity", "onRedo: " + renderIdle);
                // A loading dialog is shown only when the render thread is still busy with earlier
                // work.
                if (!renderIdle) {
                    runOnUiThread(() -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(EditActivity.this);
                        }
                        loadingDialog.show();
                    });
                }
                // Textures are assigned on the render thread, so a frame never mixes the old
                // overlay with the new base.
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    RetouchHelper.instance.overlayTexture = record.overlayAfter;
                    RetouchHelper.instance.baseTexture = record.baseAfter;
                    frameBuffer = record.frameAfter;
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
                resetInteractionState();
                if (record.type == 8) {
                    ProjectState.effectApplied = record.effectBefore;
                }
                if (record.type == 3) {
                    algorithmType = record.mode;
                    ProjectState.algorithm = record.mode;
                }
                colorMaskView.reset();
                touchMaskView.reset();
                Log.e("EditActivity", "onUndo--stamp: " + record.overlayBefore + "," + record.overlayAfter);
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
                    Log.d("EditActivityDebug ", "onUndo: 撤回 " + record.overlayBefore + "  " + record.baseBefore + "  " + record.frameBefore);
                    RetouchHelper.instance.overlayTexture = record.overlayBefore;
                    RetouchHelper.instance.baseTexture = record.baseBefore;
                    if ((frameBuffer = record.frameBefore) == null) {
                        frameBuffer = new FrameBuffer();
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

        // Restore steps keep mask mode on, and the restore tool stays selected after undo or redo.
        RetouchHelper.instance.restoreHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                Log.e("EditActivity", "onUndo: " + record.overlayBefore + "," + record.overlayAfter);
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
                    RetouchHelper.instance.overlayTexture = record.overlayAfter;
                    frameBuffer = record.frameAfter;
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
                colorMaskView.reset();
                touchMaskView.reset();
                selectTopTool(ivRestore);
            }

            @Override
            public void undo(HistoryRecord record) {
                resetInteractionState();
                bottomTabIndex = -1;
                isMaskMode = true;
                Log.e("EditActivity", "onUndo: " + record.overlayBefore + "," + record.overlayAfter);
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
                    // Undo reverts the overlay and frame buffer but sets the base texture from
                    // baseAfter.
                    RetouchHelper.instance.baseTexture = record.baseAfter;
                    RetouchHelper.instance.overlayTexture = record.overlayBefore;
                    if ((frameBuffer = record.frameBefore) == null) {
                        frameBuffer = new FrameBuffer();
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
                colorMaskView.reset();
                touchMaskView.reset();
                selectTopTool(ivRestore);
            }
        };

        // Stroke records (type 5) only restore the tool, strokes and go button, and return early.
        // Other records reload the result images and the matching base texture.
        RetouchHelper.instance.removalHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                bottomTabIndex = -1;
                isMaskMode = false;
                selectTopTool(ivRemoval);
                btnGo.setVisibility(View.VISIBLE);
                algorithmType = record.nextMode;
                // Redoing a stroke means the previous result no longer matches the mask, so
                // hasResult is cleared.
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
                        maskCount++;
                        selectSubTool(ivMask);
                    }
                    if (kind == 1) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.colorStrokesAfter);
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.touchStrokesAfter);
                    } else if (kind == 3) {
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.touchStrokesAfter);
                    } else if (kind == 0 || kind == 2) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.colorStrokesAfter);
                    }
                    lastBrushTool = record.brushTool;
                    toolType = kind;
                    btnGo.setVisibility(record.goVisibilityAfter);
                    btnGo.setSelected(false);
                    refreshToolState(!isCanvasEmpty());
                    return;
                }
                refreshToolState(false);
                recordBitmap = record.bitmap;
                recordExtraBitmap = record.extraBitmap;
                colorMaskView.reset();
                touchMaskView.reset();
                LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                dialog.show();
                TaskRunner.runInBackground(() -> {
                    // pick the result image of the current algorithm, else the original
                    String path = originalPath;
                    // Maps any mode number to one of the three result slots. Java's remainder
                    // keeps the sign, so abs is needed: nextMode 4 gives 1, and nextMode -4 gives
                    // -1 % 3 = -1, then abs gives 1. An empty path for that slot falls back to
                    // originalPath.
                    int index = Math.abs(record.nextMode % 3);
                    if (index == 0) {
                        if (!TextUtils.isEmpty(record.resultPath0After)) {
                            path = record.resultPath0After;
                        }
                    } else if (index == 1) {
                        if (!TextUtils.isEmpty(record.resultPath1After)) {
                            path = record.resultPath1After;
                        }
                    } else if (index == 2 && !TextUtils.isEmpty(record.resultPath2After)) {
                        path = record.resultPath2After;
                    }
                    Bitmap bitmap = BitmapUtils.decodeScaled(path, project.tempWidth, project.tempHeight, false);
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, false);
                        surfaceView.sendTexture(surfaceTexture);
                        TaskRunner.runOnMainThread(() -> {
                            colorMaskView.reset();
                            dialog.dismiss();
                        });
                        renderIdle = true;
                    });
                });
                resultPath1 = record.resultPath1After;
                resultPath2 = record.resultPath2After;
                resultPath0 = record.resultPath0After;
                if (resultPath1 != null) {
                    // Each old result bitmap is recycled before it is replaced. New ones are
                    // decoded at the size of sourceBitmap.
                    recycleIfNeeded(resultBitmap1);
                    resultBitmap1 = BitmapUtils.decodeScaled(record.resultPath1After, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.resultPath2After != null) {
                    recycleIfNeeded(resultBitmap2);
                    resultBitmap2 = BitmapUtils.decodeScaled(record.resultPath2After, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.resultPath0After != null) {
                    recycleIfNeeded(resultBitmap0);
                    resultBitmap0 = BitmapUtils.decodeScaled(record.resultPath0After, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                btnGo.setSelected(true);
                hasResult = true;
                // After a redo the algorithm index starts again at 0, no matter what nextMode was.
                algorithmType = 0;
                ProjectState.algorithm = algorithmType;
            }

            @Override
            public void undo(HistoryRecord record) {
                LogUtils.log("EditActivity", "onUndo: " + record.overlayBefore + "," + record.overlayAfter);
                hasResult = record.resultBefore;
                algorithmType = record.nextMode;
                bottomTabIndex = -1;
                isMaskMode = false;
                resetInteractionState();
                // Undoing a stroke lowers the same per-tool counter that drawing it raised, and
                // puts back the strokes from before it.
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
                        maskCount--;
                        selectSubTool(ivMask);
                    }
                    lastBrushTool = record.brushTool;
                    toolType = kind;
                    if (kind == 1) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.colorStrokesBefore);
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.touchStrokesBefore);
                    } else if (kind == 3) {
                        touchMaskView.setEditType(kind);
                        touchMaskView.setStrokes(record.touchStrokesBefore);
                    } else if (kind == 0 || kind == 2) {
                        colorMaskView.setEditType(kind);
                        colorMaskView.setStrokes(record.colorStrokesBefore);
                    }
                    btnGo.setVisibility(record.goVisibilityBefore);
                    btnGo.setSelected(record.resultBefore);
                    refreshToolState(!isCanvasEmpty());
                    return;
                }
                // For non-stroke undo, the removal tool of the record is selected again, and its
                // strokes come back after the old image reloads.
                refreshToolState(true);
                algorithmType = record.mode;
                ProjectState.algorithm = record.mode;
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
                    // An empty before-path falls back to the original image.
                    String path = !TextUtils.isEmpty(record.imagePathBefore) ? record.imagePathBefore : originalPath;
                    Bitmap bitmap = BitmapUtils.decodeScaled(path, project.tempWidth, project.tempHeight, false);
                    surfaceView.postRunnable(() -> {
                        renderIdle = false;
                        RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, true);
                        surfaceView.sendTexture(surfaceTexture);
                        renderIdle = true;
                        TaskRunner.runOnMainThread(() -> {
                            // The strokes are set only after the base texture is back, so the mask
                            // is drawn over the matching image.
                            colorMaskView.setStrokes(record.colorStrokesBefore);
                            touchMaskView.setStrokes(record.touchStrokesBefore);
                            dialog.dismiss();
                        });
                    });
                });
                resultPath1 = record.resultPath1Before;
                resultPath2 = record.resultPath2Before;
                resultPath0 = record.resultPath0Before;
                if (resultPath1 != null) {
                    recycleIfNeeded(resultBitmap1);
                    resultBitmap1 = BitmapUtils.decodeScaled(record.resultPath1Before, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.resultPath2Before != null) {
                    recycleIfNeeded(resultBitmap2);
                    resultBitmap2 = BitmapUtils.decodeScaled(record.resultPath2Before, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                if (record.resultPath0Before != null) {
                    recycleIfNeeded(resultBitmap0);
                    resultBitmap0 = BitmapUtils.decodeScaled(record.resultPath0Before, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                }
                btnGo.setVisibility(View.VISIBLE);
                btnGo.setSelected(false);
            }
        };

        // Only type 2 records are handled; undo and redo of any other type do nothing here.
        RetouchHelper.instance.algorithmHandler = new RetouchHelper.HistoryHandler() {
            @Override
            public void redo(HistoryRecord record) {
                if (record.type == 2) {
                    recordBitmap = record.bitmap;
                    recordExtraBitmap = record.extraBitmap;
                    algorithmType = record.nextMode;
                    ProjectState.algorithm = algorithmType;
                    resultPath0 = record.resultPath0After;
                    resultPath1 = record.resultPath1After;
                    resultPath2 = record.resultPath2After;
                    // All three result bitmaps are recycled first; a slot with a null path stays
                    // as the recycled bitmap.
                    recycleIfNeeded(resultBitmap0);
                    recycleIfNeeded(resultBitmap1);
                    recycleIfNeeded(resultBitmap2);
                    if (resultPath0 != null) {
                        resultBitmap0 = BitmapUtils.decodeScaled(resultPath0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }
                    if (resultPath1 != null) {
                        resultBitmap1 = BitmapUtils.decodeScaled(resultPath1, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }
                    if (resultPath2 != null) {
                        resultBitmap2 = BitmapUtils.decodeScaled(resultPath2, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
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
                        int index = Math.abs(record.nextMode % 3);
                        if (index == 0) {
                            if (!TextUtils.isEmpty(record.resultPath0After)) {
                                path = record.resultPath0After;
                            }
                        } else if (index == 1) {
                            if (!TextUtils.isEmpty(record.resultPath1After)) {
                                path = record.resultPath1After;
                            }
                        } else if (index == 2 && !TextUtils.isEmpty(record.resultPath2After)) {
                            path = record.resultPath2After;
                        }
                        Bitmap bitmap = BitmapUtils.decodeScaled(path, project.tempWidth, project.tempHeight, false);
                        // Here renderIdle is cleared on the background thread before the GL task
                        // is posted, rather than inside it.
                        renderIdle = false;
                        surfaceView.postRunnable(() -> {
                            RetouchHelper.instance.baseTexture = TextureUtils.loadTexture(bitmap, -1, true);
                            surfaceView.sendTexture(surfaceTexture);
                            TaskRunner.runOnMainThread(() -> dialog.dismiss());
                            // The decoded bitmap is recycled once loadTexture has returned;
                            // nothing else holds this local.
                            recycleIfNeeded(bitmap);
                            renderIdle = true;
                        });
                    });
                }
            }

            @Override
            public void undo(HistoryRecord record) {
                resetInteractionState();
                if (record.type == 2) {
                    // The mode before this step is taken as nextMode - 1, so nextMode 2 restores
                    // 1. With nextMode 0 this gives -1, and the slot index below becomes abs(-1 %
                    // 3) = 1. The result paths read below are the After paths of the record.
                    algorithmType = record.nextMode - 1;
                    ProjectState.algorithm = algorithmType;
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
                            if (!TextUtils.isEmpty(record.resultPath0After)) {
                                path = record.resultPath0After;
                            }
                        } else if (index == 1) {
                            if (!TextUtils.isEmpty(record.resultPath1After)) {
                                path = record.resultPath1After;
                            }
                        } else if (index == 2 && !TextUtils.isEmpty(record.resultPath2After)) {
                            path = record.resultPath2After;
                        }
                        Bitmap bitmap = BitmapUtils.decodeScaled(path, project.tempWidth, project.tempHeight, false);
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

        // Selected means the stack has entries. Updates may come from other threads, so they are
        // posted to the UI thread.
        RetouchHelper.instance.stateListener = new RetouchHelper.StateListener() {
            @Override
            public void onUndoChange(boolean empty) {
                runOnUiThread(() -> ivUndo.setSelected(!empty));
            }

            @Override
            public void onRedoChange(boolean empty) {
                runOnUiThread(() -> ivRedo.setSelected(!empty));
            }
        };

        // Undo shows the newest record still in RepairHistory.records. If none is left, it shows
        // the before-state of the record just undone. The quick and cleanser counters are lowered
        // first.
        RepairHistory.historyHandler = new RepairHistoryHandler() {
            @Override
            public void undo(RepairRecord record) {
                RepairRecord lastRecord;
                if (RepairHistory.records.isEmpty()) {
                    lastRecord = null;
                } else {
                    lastRecord = RepairHistory.records.get(RepairHistory.records.size() - 1);
                }
                if (record.type == 1) {
                    ProjectState.quickCount--;
                }
                if (record.type == 2) {
                    cleanserCount--;
                }
                // With no earlier record, a quick-repair undo reloads the image from before the
                // step, and a cleanser undo replays the record in reverse.
                if (lastRecord == null) {
                    int type = record.type;
                    if (type == 1) {
                        selectRetouchTool(ivQuick);
                        LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                        dialog.show();
                        TaskRunner.runInBackground(() -> {
                            Bitmap bitmap = BitmapUtils.decodeScaled(record.imagePathBefore, project.tempWidth, project.tempHeight, false);
                            surfaceView.postRunnable(() -> {
                                renderIdle = false;
                                RepairHistory.texture = TextureUtils.loadTexture(bitmap, -1, true);
                                surfaceView.sendTexture(surfaceTexture);
                                TaskRunner.runOnMainThread(() -> dialog.dismiss());
                                recycleIfNeeded(bitmap);
                                renderIdle = true;
                            });
                        });
                    } else if (type == 2) {
                        selectRetouchTool(ivCleanser);
                        cleanserTouchView.applyRecord(record, false);
                    }
                } else {
                    // Otherwise the newest remaining record is applied forward. For a quick repair
                    // its after-image is reloaded without a loading dialog.
                    int type = lastRecord.type;
                    if (type == 2) {
                        selectRetouchTool(ivCleanser);
                        cleanserTouchView.applyRecord(lastRecord, true);
                    } else if (type == 1) {
                        selectRetouchTool(ivQuick);
                        TaskRunner.runInBackground(() -> {
                            Bitmap bitmap = BitmapUtils.decodeScaled(lastRecord.imagePathAfter, project.tempWidth, project.tempHeight, false);
                            surfaceView.postRunnable(() -> {
                                renderIdle = false;
                                RepairHistory.texture = TextureUtils.loadTexture(bitmap, -1, true);
                                surfaceView.sendTexture(surfaceTexture);
                                recycleIfNeeded(bitmap);
                                renderIdle = true;
                            });
                        });
                    }
                }
                // Only quick repairs change the algorithm, so only they restore it.
                if (record.type == 1) {
                    algorithmType = record.modeBefore;
                    ProjectState.algorithm = record.modeBefore;
                }
            }

            // Redo raises the matching counter again and applies the record forward. A quick
            // repair also sets the algorithm it used.
            @Override
            public void redo(RepairRecord record) {
                if (record.type == 1) {
                    ProjectState.quickCount++;
                }
                if (record.type == 2) {
                    cleanserCount++;
                }
                int type = record.type;
                if (type == 2) {
                    selectRetouchTool(ivCleanser);
                    cleanserTouchView.applyRecord(record, true);
                } else if (type == 1) {
                    selectRetouchTool(ivQuick);
                    algorithmType = record.modeAfter;
                    ProjectState.algorithm = record.modeAfter;
                    LoadingDialog dialog = new LoadingDialog(EditActivity.this);
                    dialog.show();
                    TaskRunner.runInBackground(() -> {
                        Bitmap bitmap = BitmapUtils.decodeScaled(record.imagePathAfter, project.tempWidth, project.tempHeight, false);
                        surfaceView.postRunnable(() -> {
                            renderIdle = false;
                            RepairHistory.texture = TextureUtils.loadTexture(bitmap, -1, true);
                            surfaceView.sendTexture(surfaceTexture);
                            TaskRunner.runOnMainThread(() -> dialog.dismiss());
                            recycleIfNeeded(bitmap);
                            renderIdle = true;
                        });
                    });
                }
            }
        };

        RepairHistory.stateListener = new RepairStateListener() {
            @Override
            public void onUndoChange(boolean empty) {
                runOnUiThread(() -> {
                    Log.d("EditActivity", "onUndoChange: 设置撤回 " + empty);
                    ivUndo.setSelected(!empty);
                });
            }

            @Override
            public void onRedoChange(boolean empty) {
                runOnUiThread(() -> {
                    Log.d("EditActivity", "onUndoChange: 设置重做 " + empty);
                    ivRedo.setSelected(!empty);
                });
            }
        };

        cleanserTouchView.setDoubleEventCallback(new CleanserTouchView.DoubleEventCallback() {
            @Override
            public void onGestureEnd() {
                // The end of a cleanser gesture uses the same reset rule as the end of a brush
                // stroke.
                if (ProjectState.scaleOffset != 0.0F) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
            }

            // Every cleanser edit marks the project unsaved and is counted.
            @Override
            public void onEdit() {
                project.saved = false;
                cleanserCount++;
            }

            @Override
            public void onScaleChanged(float scale) {
                // Scale is truncated to whole percent. For example, 1.256 shows 125%, and 0.999
                // shows 99% with a scale offset of -0.001. Only exactly 100 sets the offset to 0.
                int percent = (int) (100.0F * scale);
                // The reset button is selected at 100% or below, and unselected when zoomed in.
                if (percent > 100) {
                    ivReset.setSelected(false);
                } else {
                    ivReset.setSelected(true);
                }
                if (percent == 100) {
                    ProjectState.scaleOffset = 0.0F;
                    // vibrate once when the zoom snaps back to 100%
                    if (!hasVibrated) {
                        hasVibrated = true;
                        VibrationHelper.vibrate();
                    }
                } else {
                    ProjectState.scaleOffset = scale - 1.0F;
                    // Leaving 100% re-arms the one-time vibration for the next snap back.
                    hasVibrated = false;
                }
                tvToast.show("缩放比例 " + percent + "%");
                ivReset.setVisibility(View.VISIBLE);
            }
        });
    }
}
