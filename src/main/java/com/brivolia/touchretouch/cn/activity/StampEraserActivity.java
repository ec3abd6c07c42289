/*
 * Runs a brush editor that erases or restores a mask over a background photo, drawing with OpenGL
 * on a texture view and into a magnifier surface. Loading runs off the UI thread: the image is
 * decoded and fitted to the container, and the thread then waits for both the GL context and the
 * magnifier surface before the main thread lays out the views and posts texture setup to the GL
 * thread. Touch handlers on the UI thread map finger positions to normalized image points and post
 * them to the GL thread. There, drawFrame updates the mask frame buffer, records undo entries and
 * draws the composite. Brush, zoom and pan settings live in static ProjectState fields, and the
 * StampEraserHelper singleton holds the textures and undo stacks. Back and save both capture the
 * full-size composite on the GL thread: back returns it to the caller as a temporary file, and
 * save stores the project and opens the result page.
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

public class StampEraserActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback {

    /**
     * Set when the zoom first reaches exactly 100%, so the vibration in applyZoom fires once per
     * arrival; it is cleared as soon as the truncated percent differs from 100.
     */
    private boolean fullScaleReported;
    // 缩放限制
    static float MIN_SCALE = 0.1f;
    /**
     * Both limits clamp the additive zoom in applyZoom and the magnifier scale in onFrameEnd; at
     * 0.1 the view shows 10%, and at 8.0 it shows 800%.
     */
    static float MAX_SCALE = 8.0f;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.touchPointView)
    TouchPointView touchPointView;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;
    @BindView(R.id.offsetBigView)
    CircleGradientColorView offsetBigView;
    @BindView(R.id.magnifierView)
    MagnifierView magnifierView;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;
    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.eraseBtn)
    View eraseBtn;
    @BindView(R.id.restoreBtn)
    View restoreBtn;
    @BindView(R.id.settingBtn)
    View settingBtn;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.redoContainer)
    View redoContainer;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.eraseTextView)
    TextView eraseTextView;
    @BindView(R.id.restoreTextView)
    TextView restoreTextView;
    @BindView(R.id.settingTextView)
    TextView settingTextView;

    /**
     * Stays false until one second after initSubviews loads the GL textures; until then drawFrame
     * returns at once, so no frame reads originBitmap or the helper textures before they exist.
     */
    boolean glReady = false;
    /**
     * True while one finger is drawing; drawFrame then also renders into magnifierInputFbo and
     * onFrameEnd draws the magnifier. Touch up and the start of a multi-touch clear it.
     */
    private boolean isMagnifying;

    /**
     * Set by confirmExit and checked at the end of drawFrame, which then renders at full image
     * size and calls composeAndSave; composeAndSave clears it, so each request produces one
     * capture.
     */
    boolean pendingCapture = false;
    /**
     * Chooses the outcome of composeAndSave: true (save button) stores the project and opens the
     * result page, and false (back) writes a temporary file and returns it to the caller.
     */
    boolean saveRequested = false;
    /**
     * Pixels read back from the GL frame buffer in composeAndSave; they are recycled after use
     * there, and onDestroy recycles them again if still live.
     */
    Bitmap capturedBitmap = null;

    /**
     * Created in setGlParams on the base texture and passed to every sendTexture call, which is
     * how the handlers ask the GL view for a fresh drawFrame.
     */
    SurfaceTexture surfaceTexture;
    long projectId;
    Project project;
    String backImagePath;
    /**
     * Background image decoded at the project's temporary size; its width and height set the mask
     * size in drawFrame and the size of the saved capture.
     */
    Bitmap originBitmap;
    /**
     * Copy of originBitmap scaled to imageRect, the on-screen size; onFrameEnd uploads it once as
     * the magnifier's source texture.
     */
    Bitmap renderBitmap;
    /**
     * Writes brush strokes into the mask in drawFrame; mode 0 erases and mode 1 restores, as the
     * tab methods set, and drawFrame reads the mode back when it pushes an undo entry.
     */
    EraserFilter eraseRenderer;
    /**
     * Draws the base texture through the current mask: to the screen, to the magnifier input and,
     * for a capture, to magnifierFbo.
     */
    MaskCompositeFilter drawRenderer;

    @BindView(R.id.tabContent)
    RelativeLayout tabContent;

    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.ivRestore)
    ImageView ivRestore;
    @BindView(R.id.ivSetting)
    ImageView ivSetting;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.tvOffset)
    TextView tvOffset;
    @BindView(R.id.tvSize)
    TextView tvSize;

    /**
     * Where the current single-finger stroke began; onMultiTouchStart compares it with
     * touchCurrentPoint to decide whether that stroke was too short to keep.
     */
    PointF touchDownPoint;
    PointF touchCurrentPoint;
    // 画笔圆圈相对手指的 Y 轴偏移
    float offsetY;
    /**
     * On-screen rectangle of the image fitted inside container, in pixels; the layouts of the
     * image views and the surface, the brush radius and offsetY are all derived from it.
     */
    FrameUtils.FloatRect imageRect;
    LoadingDialog loadingDialog;
    LoadingDialog saveDialog;
    TipsDialog tipsDialog;

    /**
     * Set by onTouchDown so the next drawFrame snapshots the pre-stroke mask; cleared there, or by
     * the start of a multi-touch.
     */
    boolean isDragging = false;
    /**
     * Set on touch up; the next drawFrame records the finished stroke on the undo stack and clears
     * it.
     */
    boolean pendingUndoPush = false;

    /**
     * tabIcons and tabTexts are parallel lists, filled in onCreate in the order erase, restore,
     * setting; selectTab relies on their indexes matching.
     */
    List<ImageView> tabIcons = new ArrayList<>();
    List<TextView> tabTexts = new ArrayList<>();
    /**
     * Frame buffer the mask is rendered into. drawFrame replaces it at the start of each stroke
     * and undo or redo swap it, so it holds the mask that drawFrame continues from.
     */
    FrameBuffer maskFbo;
    /**
     * Off-screen target sized to originBitmap, bound only while capturing a full-resolution frame
     * for composeAndSave.
     */
    FrameBuffer magnifierFbo;
    private boolean magnifierOnLeft = true;
    int imageType = 0;
    /**
     * The first magnifier surface reaches the GL view through onGlCreated, so surfaceCreated
     * resends only the surfaces created later.
     */
    private boolean firstSurfaceCreated = true;
    /**
     * Set after the user confirms redraw; it is sent back with the result so the caller knows the
     * image was reset to its source.
     */
    private boolean redrawFlag = false;
    /**
     * Counted down once by onGlCreated and once by the magnifier's surfaceCreated; loadImageAsync
     * waits on it, so initSubviews runs only after both exist. The count guard skips any later
     * calls.
     */
    private CountDownLatch surfaceReadyLatch = new CountDownLatch(2);
    /**
     * Last clamped zoom from applyZoom, and 1 after resetTransform; onFrameEnd adds 0.25 to it for
     * the magnifier.
     */
    private float zoomScale = 1.0f;
    /**
     * Set when the result page opens; onResume then resets zoom and pan once and clears it.
     */
    boolean returnedFromResult = false;
    private MagnifierRenderer compositeRenderer;
    private TextureDrawer overlayRenderer;
    /**
     * Receives a copy of the composited frame while magnifying; onFrameEnd feeds its texture to
     * the magnifier as the live image.
     */
    private FrameBuffer magnifierInputFbo = new FrameBuffer();

    /**
     * Holds renderBitmap drawn once at surface size; onFrameEnd passes its texture to the
     * magnifier as the second input.
     */
    private FrameBuffer magnifierOutputFbo = new FrameBuffer();
    /**
     * GL name of the texture uploaded from renderBitmap, or -1 when it still needs loading;
     * redrawImage deletes it and sets -1 so the next magnified frame reloads it from the new
     * bitmap.
     */
    private int textureId = -1;
    /**
     * Maps a touch in view coordinates to a normalized image point, 0 to 1 across the width and
     * height, undoing the view's pan and its zoom about the center. With imageRect at (0, 100)
     * sized 1000x800, offsetY 0, scale 2 and no pan, a touch at (750, 500) gives x = (750 - 500 +
     * 1000) / 2000 = 0.625 and y = 0.5. Touches outside the image come out below 0 or above 1.
     */
    private PointF mapTouchToImage(PointF touch) {
        PointF pointF = new PointF(touch.x, touch.y);
        pointF.x -= imageRect.x;
        pointF.y -= imageRect.y;

        // Moves the point up by the brush offset, so the stroke lands under the offset circle
        // drawn above the finger rather than under the finger.
        pointF.y -= offsetY;

        // The view scales about its center, so the point is taken relative to the image center.
        // The pan is then removed, and half the scaled size is added to get the distance from the
        // scaled image's left and top edges.
        pointF.x -= imageRect.width / 2f;
        pointF.y -= imageRect.height / 2f;

        pointF.x -= surfaceView.getTranslationX();
        pointF.y -= surfaceView.getTranslationY();

        pointF.x += imageRect.width * surfaceView.getScaleX() / 2.0;
        pointF.y += imageRect.height * surfaceView.getScaleY() / 2.0;

        // Dividing by the scaled size turns pixels into a fraction of the image.
        pointF.x /= imageRect.width;
        pointF.x /= surfaceView.getScaleX();

        pointF.y /= imageRect.height;
        pointF.y /= surfaceView.getScaleY();
        return pointF;
    }

    /**
     * On the UI thread, dismisses the loading dialog, shows the memory message and finishes with
     * RESULT_CANCELED. type only goes to the log and names the failed load step: 1 is a failed
     * decode, 2 is an empty black bitmap, and 3 means the surfaces were not ready in time.
     */
    private void exitWithMemoryLimited(int type) {
        runOnUiThread(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Log.e("StampEraserActivity", "exitWithMemoryLimited: " + type);
            Toast.makeText(StampEraserActivity.this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Reads the currently bound frame buffer at originBitmap's size into an ARGB bitmap, so it
     * must run on the GL thread with the capture buffer bound. GL rows start at the bottom, so the
     * raw copy is upside down; a 180-degree rotation followed by a horizontal flip adds up to a
     * vertical flip that puts the top row first.
     */
    private Bitmap readGlBitmap() {
        int w = originBitmap.getWidth();
        int h = originBitmap.getHeight();
        // Four bytes per pixel for RGBA; a 1000x800 image needs 3,200,000 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        buf.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        Bitmap bmp2 = BitmapUtils2.rotateBitmap(bmp, 180);
        Bitmap bmp3 = BitmapUtils2.flipHorizontal(bmp2);
        // The flip may return its own input, so the rotated intermediate is recycled only when a
        // different bitmap came back.
        if (bmp2 != bmp3 && !bmp2.isRecycled()) {
            bmp2.recycle();
        }
        return bmp3;
    }

    /**
     * Wires the gesture, brush, seek bar, compare and undo callbacks. It runs at the end of
     * initSubviews, after imageRect exists, because the seek bar setup below reads it. Rendering
     * changes are posted to the GL thread with surfaceView.postRunnable, while view changes stay
     * on the UI thread.
     */
    private void bindTouchListeners() {
        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                // A second finger ends single-finger drawing: the magnifier and brush circles are
                // hidden, and a pre-stroke snapshot that drawFrame has not taken yet is cancelled.
                isMagnifying = false;
                magnifierView.setVisibility(View.INVISIBLE);

                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                isDragging = false;

                surfaceView.postRunnable(() -> {
                    double diff = Math.pow(touchDownPoint.x - touchCurrentPoint.x, 2) + Math.pow(touchDownPoint.y - touchCurrentPoint.y, 2);
                    diff = Math.pow(diff, 0.5);
                    Log.e("StampEraserActivity", "onDoubleDown: " + touchDownPoint.toString() + touchCurrentPoint.toString() + diff);
                    // If the first finger moved less than 10dp before the second came down, its
                    // short stroke is dropped by pointing the mask back at overlayTexture, the
                    // pre-stroke texture drawFrame saved.
                    if (diff < DisplayUtils.dpToPx(10)) {
                        StampEraserHelper.instance.maskTexture = StampEraserHelper.instance.overlayTexture;
                    }
                    eraseRenderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void onScale(float scale) {
                // scale is a change added to the current zoom, not an absolute factor.
                applyZoom(scale);
            }

            @Override
            public int onMultiTouchMove(float dx, float dy) {
                // Returns 0, 1 or 2 from clampTranslation to tell the touch view whether the image
                // snapped to the center.
                return clampTranslation(dx, dy);
            }

            @Override
            public void onMultiTouchEnd() {
                // ProjectState.zoomDelta is non-zero only while zoom is not 100%. In that case the
                // reset button is offered; otherwise the view snaps back to identity.
                if (ProjectState.zoomDelta != 0) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                redoContainer.setVisibility(View.VISIBLE);

                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean onRotate(float rotate) {
                // Rotation is accepted but nothing is applied, so the image never rotates.
                return true;
            }
        };

        // 单指绘制逻辑
        touchPointView.touchListener = new TouchPointView.TouchListener() {
            @Override
            public void onTouchDown(PointF point) {
                EventLogger.logEvent("主编辑页面_放大镜");
                isMagnifying = true;

                ivReset.setVisibility(View.INVISIBLE);
                redoContainer.setVisibility(View.INVISIBLE);

                // Marks the project unsaved; the home button then asks for confirmation before
                // leaving.
                project.saved = false;

                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);


                touchDownPoint = point;
                touchCurrentPoint = point;
                // Tells the next drawFrame to save the current mask as the undo "before" state and
                // start a fresh buffer.
                isDragging = true;
                positionOffsetViews(point.x, point.y);
                PointF imagePoint = mapTouchToImage(point);

                // The magnifier center is in surface pixels with y counted from the bottom, as GL
                // uses; on an 800px tall surface, an image y of 0.25 becomes 800 - 200 = 600.
                MagnifierHelper.instance.setCenter(imagePoint.x * imageRect.width, surfaceView.getHeight() - imagePoint.y * imageRect.height);
                // When the finger enters the magnifier's circle, the magnifier jumps to the other
                // side of the screen.
                if (isInMagnifierArea(point)) {
                    toggleMagnifierSide();
                }
                // The brush point is set and a frame requested in one GL task, and sendRender is
                // queued after it as a separate task.
                surfaceView.postRunnable(() -> {
                    eraseRenderer.setCurrPoint(imagePoint);
                    surfaceView.sendTexture(surfaceTexture);
                });
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }


            @Override
            public void onTouchUp(PointF point) {
                isMagnifying = false;

                if (ProjectState.zoomDelta != 0) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetTransform();
                }
                redoContainer.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                // The next drawFrame records the stroke on the undo stack, after the last point
                // has been drawn.
                pendingUndoPush = true;
                surfaceView.postRunnable(() -> {
                    eraseRenderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });
                magnifierView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTouchMove(PointF point) {
                touchCurrentPoint = point;
                positionOffsetViews(point.x, point.y);
                PointF imagePoint = mapTouchToImage(point);
                // Unlike onTouchDown, movement shows the magnifier, so a tap without moving does
                // not display it.
                magnifierView.setVisibility(View.VISIBLE);
                MagnifierHelper.instance.setCenter(imagePoint.x * imageRect.width, surfaceView.getHeight() - imagePoint.y * imageRect.height);
                if (isInMagnifierArea(point)) {
                    toggleMagnifierSide();
                }
                surfaceView.postRunnable(() -> {
                    eraseRenderer.setCurrPoint(imagePoint);
                    surfaceView.sendTexture(surfaceTexture);
                });
                surfaceView.postRunnable(() -> {
                    surfaceView.sendRender();
                });
            }
        };

        // 选择大小时
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The two seek bars serve two tabs: with the setting tab selected, this bar sets
                // hardness, and otherwise it sets brush size; each value has its own ProjectState
                // field.
                if (ivSetting.isSelected()) {
                    ProjectState.defaultStrength = progress;
                    // Progress maps to hardness in steps of 0.01, so 40 becomes 0.4.
                    float hardness = progress / 100.0f;
                    offsetBigView.setHardness(hardness);
                    surfaceView.postRunnable(() -> {
                        eraseRenderer.setHardness(hardness);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                } else {
                    ProjectState.defaultSize = progress;
                    // Brush radius as a fraction of image width: 0.01 at progress 0 plus 1/800 per
                    // step, so 20 gives 0.035, the preview circle's starting radius in
                    // initSubviews.
                    float radius2 = 0.01f + (progress / 800.0f);
                    offsetBigView.setRadius((int) (imageRect.width * radius2));
                    // Previews the brush circle centered on the editing area while the slider
                    // moves.
                    positionOffsetViews(tabContent.getWidth() / 2f, tabContent.getHeight() / 2f);
                    // The GL radius is relative to the surface width; the surface is laid out at
                    // imageRect's width, so this is about radius2.
                    float radius = imageRect.width * radius2 / surfaceView.getWidth();
                    surfaceView.postRunnable(() -> eraseRenderer.setRadius(radius));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ivSetting.isSelected()) {
                    EventLogger.logEvent("主编辑页面_印章_橡皮擦_设置_硬度");
                } else {
                    EventLogger.logEvent("主编辑页面_尺寸");
                }
                Log.e("StampEraserActivity", "onStartTrackingTouch: ");
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
                Log.e("StampEraserActivity", "onStopTrackingTouch: ");
            }
        });

        // setProgress runs the listener above only when the value changes, which updates the GL
        // radius and the preview to the stored size.
        radiusSeekBar.setProgress(ProjectState.defaultSize);

        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ivSetting.isSelected()) {
                    ProjectState.maxStrength = progress;
                    // Opacity goes through applyCurve, which keeps it at 0.2 or above: progress 15
                    // gives 0.2125, and anything above 30 passes through unchanged.
                    float opacity = applyCurve(progress / 100.0f, 0.3f, 0.2f);
                    offsetBigView.setOpacity(opacity);
                    surfaceView.postRunnable(() -> {
                        eraseRenderer.setAlpha(opacity);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                } else {
                    ProjectState.offset = progress;
                    // The offset reaches half the image height at progress 100; on an 800px tall
                    // image, 50 puts 200px between finger and brush.
                    offsetY = imageRect.height * (progress / 100.0f * 0.5f);
                    positionOffsetViews(tabContent.getWidth() / 2f, tabContent.getHeight() / 2f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ivSetting.isSelected()) {
                    EventLogger.logEvent("主编辑页面_印章_橡皮擦_设置_不透明度");
                } else {
                    EventLogger.logEvent("主编辑页面_偏移");
                }
                offsetSmallView.setVisibility(View.VISIBLE);
                offsetBigView.setVisibility(View.VISIBLE);
                offsetBigView.postInvalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetBigView.setVisibility(View.INVISIBLE);
            }
        });

        offsetSeekBar.setProgress(ProjectState.offset);
        // offsetY is also computed directly, because setProgress does not call the listener when
        // the progress already equals the stored offset.
        offsetY = imageRect.height * (ProjectState.offset / 100.0f * 0.5f);
        positionOffsetViews(tabContent.getWidth() / 2f, tabContent.getHeight() / 2f);


        // 对比按钮
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the compare button is held, only imageView with the working bitmap is
                // visible; any other action, including up and cancel, brings back the edited
                // layers.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    imageView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.INVISIBLE);
                    backImageView.setVisibility(View.INVISIBLE);
                } else {
                    surfaceView.setVisibility(View.VISIBLE);
                    backImageView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EventLogger.logEvent("主编辑页面_对比");
                }
                return true;
            }
        });

        // Undo restores the mask texture in op.beforeTextureId and the buffer in beforeFrameBuffer
        // (the state before the stroke). Redo uses op.afterTextureId and afterFrameBuffer, with a
        // fresh FrameBuffer when afterFrameBuffer is null. The swap happens on the GL thread
        // because drawFrame reads both.
        StampEraserHelper.instance.eraseHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    maskFbo = op.beforeFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });

            }

            @Override
            public void redoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    Log.e("StampEraserActivity", "onUndo: " + op.afterTextureId);
                    maskFbo = op.afterFrameBuffer;
                    // When the entry has no after buffer, a new FrameBuffer stands in so drawFrame
                    // still has a buffer to bind.
                    if (maskFbo == null) {
                        maskFbo = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });

            }
        };
        // Restore entries are undone and redone the same way as erase entries; only the handler
        // slot on the helper differs.
        StampEraserHelper.instance.restoreHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    maskFbo = op.beforeFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });

            }

            @Override
            public void redoEntry(LayerOp op) {
                Log.e("StampEraserActivity", "onUndo: " + op.beforeTextureId + "," + op.afterTextureId);
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    maskFbo = op.afterFrameBuffer;
                    if (maskFbo == null) {
                        maskFbo = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });

            }
        };
        // The same buffer and texture swap, used for the third kind of entry.
        StampEraserHelper.instance.reverseHandler = new StampEraserHelper.UndoOperator() {
            @Override
            public void undoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.beforeTextureId;
                    maskFbo = op.beforeFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });

            }

            @Override
            public void redoEntry(LayerOp op) {
                surfaceView.postRunnable(() -> {
                    StampEraserHelper.instance.maskTexture = op.afterTextureId;
                    maskFbo = op.afterFrameBuffer;
                    if (maskFbo == null) {
                        maskFbo = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });

            }
        };

        // recordErase and recordRestore run in drawFrame on the GL thread, so icon updates are
        // posted to the UI thread; a selected icon means its stack is not empty.
        StampEraserHelper.instance.stateListener = new StampEraserHelper.UndoStateListener() {
            @Override
            public void onUndoStateChanged(boolean isEmpty) {
                runOnUiThread(() -> ivUndo.setSelected(!isEmpty));
            }

            @Override
            public void onRedoStateChanged(boolean isEmpty) {
                runOnUiThread(() -> ivRedo.setSelected(!isEmpty));
            }
        };
    }

    /**
     * Runs on the main thread once the image is decoded and both surfaces exist. It lays out the
     * back image and GL surface over imageRect, restores the saved zoom and pan, and sets up the
     * brush preview. It then posts GL setup that loads the base, black and transparent textures
     * and, a second later, enables drawing and closes the loading dialog.
     */
    private void initSubviews() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        params.leftMargin = imageRect.xInt();
        params.topMargin = imageRect.yInt();
        params.width = imageRect.wInt();
        params.height = imageRect.hInt();
        backImageView.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(imageRect.wInt(), imageRect.hInt());
        params1.leftMargin = imageRect.xInt();
        params1.topMargin = imageRect.yInt();
        surfaceView.setLayoutParams(params1);

        // Falls back to decoding the project's image when RetouchHelper holds no working bitmap.
        if(RetouchHelper.instance.workBitmap == null){
            RetouchHelper.instance.sourceBitmap = BitmapUtils2.decodeFileToSize(project.getImagePath(), ProjectState.projectWidth,  ProjectState.projectHeight, false);
            RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        }

        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);
        backImageView.setImageBitmap(originBitmap);
        // resetTransform clears ProjectState, so the saved view state is read first. applyZoom
        // then adds savedZoom to scale 1 and clampTranslation adds the pan to 0; a zoomDelta of
        // 0.5 restores 150%. A pan within 10dp of center still snaps.
        float savedZoom = ProjectState.zoomDelta;
        float savedPanX = ProjectState.panX;
        float savedPanY = ProjectState.panY;
        resetTransform();
        if (savedZoom != 0) {
            applyZoom(savedZoom);
            ivReset.setVisibility(View.VISIBLE);
            clampTranslation(savedPanX, savedPanY);
        }
        // The preview circle starts at 3.5% of the image width and follows the size slider once it
        // moves.
        offsetBigView.setRadius((int) (imageRect.width * 0.035));
        offsetSmallView.setRadius(DisplayUtils.dpToPx(3));
        offsetBigView.setHardness(ProjectState.defaultStrength / 100.0f);
        float opacity = applyCurve(ProjectState.maxStrength / 100.0f, 0.3f, 0.2f);
        offsetBigView.setOpacity(opacity);
        // imageView, shown by the compare button, is sized to fit the working bitmap's own ratio
        // inside the container.
        float ratio = (float) RetouchHelper.instance.workBitmap.getWidth() / RetouchHelper.instance.workBitmap.getHeight();
        FrameUtils.FloatRect frameRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = (int) frameRect.width;
        layoutParams.height = (int) frameRect.height;
        imageView.setLayoutParams(layoutParams);
        // On the GL thread, the mask starts as resultTexture, the texture loaded from blackBitmap,
        // and setGlParams(true) builds the SurfaceTexture and puts the brush in erase mode.
        surfaceView.postRunnableDelayed(() -> {
            StampEraserHelper.instance.baseTexture = TextureUtils.loadTexture(StampEraserHelper.instance.sourceBitmap, -1, false);
            StampEraserHelper.instance.resultTexture = TextureUtils.loadTexture(StampEraserHelper.instance.blackBitmap, -1, false);
            StampEraserHelper.instance.sourceTexture = TextureUtils.loadTexture(StampEraserHelper.instance.transparentBitmap, -1, false);
            StampEraserHelper.instance.maskTexture = StampEraserHelper.instance.resultTexture;
            Log.e("StampEraserActivity", "initSubviews:1 surfaceView" + Thread.currentThread());
            setGlParams(true);
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, imageRect.wInt(), imageRect.hInt());
            surfaceView.sendTexture(surfaceTexture);
            // glReady is switched on one second later from the main thread, and only then does
            // drawFrame start rendering.
            TaskRunner.runOnMainThreadDelayed(() -> {
                glReady = true;
                surfaceView.sendTexture(surfaceTexture);
                loadingDialog.dismiss();
            }, 1000);
        }, 48);
        bindTouchListeners();
    }

    /**
     * Called from drawFrame on the GL thread while magnifierFbo is bound at full size. It reads
     * the frame, draws it over originBitmap into a new bitmap of the same size and config, and
     * then either saves the project or writes a temporary PNG, recycling both bitmaps. UI work is
     * posted to the main thread.
     */
    private void composeAndSave() {
        capturedBitmap = readGlBitmap();
        pendingCapture = false;
        if (capturedBitmap == null) {
            saveRequested = false;
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                Toast.makeText(StampEraserActivity.this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // originBitmap goes underneath and the capture on top, the same layering as backImageView
        // behind the non-opaque surface on screen.
        Bitmap bmp2 = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig());
        Canvas canvas = new Canvas(bmp2);
        canvas.drawBitmap(originBitmap, 0, 0, null);
        canvas.drawBitmap(capturedBitmap, 0, 0, null);

        if (saveRequested) {
            saveRequested = false;
            project.saveProject(bmp2);
            if (!capturedBitmap.isRecycled()) {
                capturedBitmap.recycle();
            }
            if (!bmp2.isRecycled()) {
                bmp2.recycle();
            }
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                // Users with access go straight to the result page. For others, a save count
                // restarts on the first save more than 24 hours after the stored time, and a
                // pop-up ad is tried on the 1st, 4th and 7th save in that window; if no ad is
                // shown, the result page opens at once.
                if (VipManager.hasAccess()) {
                    openResultPage();
                } else {
                    long last = System.currentTimeMillis();
                    if (last - SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0) > 24 * 60 * 60 * 1000) {
                        SpUtil.getInstance().getDefault().putLong("lastPopAdTime", last);
                        SpUtil.getInstance().getDefault().putInt("saveTime", 0);
                    }
                    int time = SpUtil.getInstance().getDefault().getInt("saveTime", 0);
                    time++;
                    SpUtil.getInstance().getDefault().putInt("saveTime", time);
                    if (time != 1 && time != 4 && time != 7) {
                        openResultPage();
                    } else if (!AdManager.getInstance().showPopAd(mainContainer, null,
                            new StampEraserCallback(this))) {
                        openResultPage();
                    }
                }
            });
        } else {
            // On the back path, the composite goes to a timestamped PNG in the .temp folder, and
            // its path is returned to the caller in the result intent.
            String outputPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ".png";
            FileUtils.saveBitmap(bmp2, outputPath);
            if (!capturedBitmap.isRecycled()) {
                capturedBitmap.recycle();
            }
            if (!bmp2.isRecycled()) {
                bmp2.recycle();
            }

            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                // The view state: zoomDelta is scale minus 1, panX and panY the translation. The
                // code that restores them must use the same mapping.
                ProjectState.zoomDelta = surfaceView.getScaleX() - 1.0f;
                ProjectState.panX = surfaceView.getTranslationX();
                ProjectState.panY = surfaceView.getTranslationY();
                Intent data = new Intent(StampEraserActivity.this, StampActivity.class);
                data.putExtra("imagePath", outputPath);
                data.putExtra("redraw", redrawFlag);
                setResult(RESULT_OK, data);
                finish();
            });
        }
    }

    /**
     * Switches to erase. When leaving the setting tab, hardness and opacity are saved from the
     * bars while that tab is still selected; erase is then selected before the bars are set, so
     * their listeners write the size and offset fields. The GL side gets mode 0.
     */
    private void selectEraseMode() {
        if (ivErase.isSelected()) {
            return;
        }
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
        surfaceView.postRunnable(() -> {
            eraseRenderer.resetCurrPoint();
            eraseRenderer.setMode(0);
        });
    }

    /**
     * Puts the surface and back image back to scale 1 with no pan, clears the saved view state and
     * hides reset, and passes the scale to the eraser on the GL thread.
     */
    private void resetTransform() {
        tvToast.hide();
        ProjectState.zoomDelta = 0;
        ProjectState.panX = 0;
        ProjectState.panY = 0;
        zoomScale = 1.0f;
        ivReset.setVisibility(View.INVISIBLE);
        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);
        backImageView.setTranslationX(0);
        backImageView.setTranslationY(0);
        surfaceView.setScaleX(1);
        surfaceView.setScaleY(1);
        backImageView.setScaleX(1);
        backImageView.setScaleY(1);
        surfaceView.postRunnable(() -> eraseRenderer.setScale(surfaceView.getScaleX()));
    }

    /**
     * Same as selectEraseMode, but selects the restore tab and sets mode 1.
     */
    private void selectRestoreMode() {
        if (ivRestore.isSelected()) {
            return;
        }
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
            eraseRenderer.resetCurrPoint();
            eraseRenderer.setMode(1);
        });
    }

    /**
     * value is a change added to the current scale, and the result is clamped to [MIN_SCALE,
     * MAX_SCALE]. ProjectState.zoomDelta is 0 only when the truncated percent is exactly 100. Touch
     * handlers use that to snap back: a scale of 1.004 shows 100%, and on release resetTransform
     * sets it to exactly 1 and clears the pan.
     */
    private void applyZoom(float value) {
        // Starting at scale 1.0, a change of 0.5 gives 150%: the reset icon is deselected and
        // zoomDelta becomes 0.5. A change of -0.5 gives 50% with the icon selected.
        float next = surfaceView.getScaleX() + value;
        next = Math.min(Math.max(MIN_SCALE, next), MAX_SCALE);
        zoomScale = next;
        int percent = (int) (next * 100);
        if (percent > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + percent + "%");
        if (percent == 100) {
            ProjectState.zoomDelta = 0;
            if (!fullScaleReported) {
                fullScaleReported = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = next - 1;
            fullScaleReported = false;
        }
        surfaceView.setScaleX(next);
        surfaceView.setScaleY(next);
        backImageView.setScaleX(next);
        backImageView.setScaleY(next);
        surfaceView.postRunnable(() -> {
            eraseRenderer.setScale(surfaceView.getScaleX());
        });
    }

    /**
     * Switches both bars to hardness and opacity. Size and offset are saved from the bars first,
     * and selectTab runs before setProgress so the listeners store the new values as strength
     * values.
     */
    private void selectSettingMode() {
        if (ivSetting.isSelected()) {
            return;
        }
        selectTab(ivSetting);
        tvSize.setText(R.string.Hardness);
        tvOffset.setText(R.string.Opacity);

        ProjectState.defaultSize = radiusSeekBar.getProgress();
        ProjectState.offset = offsetSeekBar.getProgress();
        radiusSeekBar.setProgress(ProjectState.defaultStrength);
        offsetSeekBar.setProgress(ProjectState.maxStrength);
    }

    /**
     * Adds the drag distance to the current pan and snaps each axis to the editing area's center
     * when the image center comes within 10dp of it. Returns 0 for no snap, 1 when x snapped, and
     * 2 when y snapped, including when both did. With the surface at left 40, width 1000 and an
     * area 1080 wide, a pan of 5 puts the center at 545, 5px from 540, so translateX becomes 540 -
     * 500 - 40 = 0.
     */
    private int clampTranslation(float distanceX, float distanceY) {
        float translateX = surfaceView.getTranslationX() + distanceX;
        float translateY = surfaceView.getTranslationY() + distanceY;
        float screenCenterX = tabContent.getWidth() / 2;
        float screenCenterY = tabContent.getHeight() / 2;
        float threshold = DisplayUtils.dpToPx(10);
        int type = 0;
        // getWidth() / 2 is integer division, so an odd size loses half a pixel.
        float screenX = surfaceView.getLeft() + surfaceView.getWidth() / 2 + translateX;
        float screenY = surfaceView.getTop() + surfaceView.getHeight() / 2 + translateY;
        if (Math.abs(screenX - screenCenterX) < threshold) {
            type = 1;
            translateX = screenCenterX - surfaceView.getWidth() / 2 - surfaceView.getLeft();
        }
        if (Math.abs(screenY - screenCenterY) < threshold) {
            type = 2;
            translateY = screenCenterY - surfaceView.getHeight() / 2 - surfaceView.getTop();
        }
        surfaceView.setTranslationX(translateX);
        surfaceView.setTranslationY(translateY);
        backImageView.setTranslationX(translateX);
        backImageView.setTranslationY(translateY);
        return type;
    }

    /**
     * Logs the tutorial event and opens the guide on top of this screen.
     */
    private void openGuide() {
        EventLogger.logEvent("主编辑页面_教程");
        Intent intent = new Intent(StampEraserActivity.this, GuideActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by back and save: it flags a capture, shows a non-cancelable dialog and requests a
     * frame. drawFrame then runs composeAndSave on the GL thread, which closes the dialog.
     */
    private void confirmExit() {
        pendingCapture = true;
        saveDialog = new LoadingDialog(StampEraserActivity.this);
        saveDialog.show();
        saveDialog.setCancelable(false);
        surfaceView.postRunnable(() -> surfaceView.sendTexture(surfaceTexture));
    }

    /**
     * Discards all edits. The view state resets, the working bitmap falls back to the source, and
     * setBitmap lays everything out again. On the GL thread, the helper releases its textures, the
     * magnifier texture is deleted so it reloads later, and the base texture and a fresh black
     * mask are loaded.
     */
    private void redrawImage() {
        ProjectState.applyProjectSize(project);
        resetTransform();
        RetouchHelper retouchHelper = RetouchHelper.instance;
        // The working bitmap is recycled only when it is a separate bitmap from the source,
        // because the source is kept and reused right below.
        if (retouchHelper.workBitmap != retouchHelper.sourceBitmap && retouchHelper.workBitmap != null && !retouchHelper.workBitmap.isRecycled()) {
            retouchHelper.workBitmap.recycle();
        }
        retouchHelper.workBitmap = retouchHelper.sourceBitmap;
        setBitmap(retouchHelper.sourceBitmap);
        redrawFlag = true;
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                StampEraserHelper stampHelper = StampEraserHelper.instance;
                RetouchHelper helper = RetouchHelper.instance;
                stampHelper.release(false);
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
                stampHelper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
                stampHelper.maskTexture = TextureUtils.loadTexture(stampHelper.blackBitmap, -1, false);
                surfaceView.sendTexture(surfaceTexture);
            }
        });
    }

    /**
     * Handles the toolbar buttons bound by ButterKnife; back and save both go through confirmExit
     * and differ only in saveRequested.
     */
    @OnClick({R.id.ivBack, R.id.ivSave, R.id.ivReDraw, R.id.ivReset, R.id.ivUndo, R.id.ivRedo, R.id.ivHome, R.id.settingBtn, R.id.ivTutorial, R.id.restoreBtn, R.id.eraseBtn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack: {
                confirmExit();
                break;
            }
            case R.id.ivSave: {
                EventLogger.logEvent("主编辑页面_保存");
                saveRequested = true;
                confirmExit();
                break;
            }
            case R.id.ivHome: {
                EventLogger.logEvent("主编辑页面_首页");
                // Unsaved edits need confirmation before going to the main screen; this activity
                // is not finished on either branch.
                if (!project.saved) {
                    tipsDialog = new TipsDialog(StampEraserActivity.this, getString(R.string.give_up),
                            getString(R.string.yes_tip),
                            getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(StampEraserActivity.this, MainActivity.class);
                        startActivity(intent);
                        tipsDialog.dismiss();
                    });
                } else {
                    Intent intent = new Intent(StampEraserActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.ivReset: {
                EventLogger.logEvent("主编辑页面_缩放_恢复尺寸");
                resetTransform();
                break;
            }
            case R.id.ivUndo: {
                EventLogger.logEvent("主编辑页面_撤销");
                StampEraserHelper.instance.undo();
                // The icons are refreshed from the stacks right away, besides the updates the
                // state listener posts.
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
                break;
            }
            case R.id.ivRedo: {
                EventLogger.logEvent("主编辑页面_重做");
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
                break;
            }
            case R.id.ivTutorial:
                openGuide();
                break;
            case R.id.settingBtn: {
                EventLogger.logEvent("主编辑页面_印章_橡皮擦_设置");
                selectSettingMode();
                break;
            }
            // Redraw proceeds only after the user confirms in the dialog.
            case R.id.ivReDraw:
                tipsDialog = new TipsDialog(StampEraserActivity.this, getString(R.string.give_up),
                        getString(R.string.yes_tip),
                        getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    redrawImage();
                    tipsDialog.dismiss();
                });
                break;
            case R.id.eraseBtn: {
                EventLogger.logEvent("主编辑页面_印章_橡皮擦_擦除");
                selectEraseMode();
                break;
            }
            case R.id.restoreBtn: {
                EventLogger.logEvent("主编辑页面_印章_橡皮擦_恢复");
                selectRestoreMode();
                break;
            }
        }
    }

    /**
     * Sets up the layout, notch margin, tabs and renderer callbacks, and reads the project id,
     * type and background path from the intent; if the project is not found, it shows a toast and
     * finishes. The image loads 48ms later through loadImageAsync while the loading dialog is
     * shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_eraser);
        ButterKnife.bind(this);
        // 适配刘海屏
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("StampEraserActivity", "Is this screen notch? " + info.hasNotch);
                if (info.hasNotch) {
                    for (Rect rect : info.notchRects) {
                        Log.i("StampEraserActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = layoutParams.topMargin = rect.bottom;
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // loadImageAsync later checks that blackBitmap exists with a non-zero width, and exits
        // otherwise.
        StampEraserHelper.instance.initBitmaps(null, 0, 0);
        tabIcons.add(ivErase);
        tabIcons.add(ivRestore);
        tabIcons.add(ivSetting);

        tabTexts.add(eraseTextView);
        tabTexts.add(restoreTextView);
        tabTexts.add(settingTextView);

        selectTab(ivErase);

        // A non-opaque surface lets backImageView show through wherever the rendered frame is
        // transparent.
        surfaceView.setOpaque(false);
        surfaceView.setRenderer(this);
        // This activity receives the magnifier's SurfaceHolder callbacks; surfaceCreated counts
        // down the readiness latch.
        magnifierView.getHolder().addCallback(this);

        backImagePath = getIntent().getStringExtra("backImagePath");

        projectId = getIntent().getLongExtra("projectId", -1);
        imageType = getIntent().getIntExtra("type", 0);
        project = DataManager.getInstance().findProject(projectId);
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        offsetSmallView.color = 0xaaddff00;
        offsetSmallView.hasPadding = false;
        offsetSmallView.setVisibility(View.INVISIBLE);
        offsetBigView.setVisibility(View.INVISIBLE);

        ivErase.setSelected(true);
        eraseTextView.setSelected(true);
        tabContent.postDelayed(this::loadImageAsync, 48);
        loadingDialog = new LoadingDialog(StampEraserActivity.this);
        loadingDialog.show();
    }

    /**
     * Frees bitmaps, GL textures, surfaces, buffers and renderers. originBitmap is left alone when
     * it is RetouchHelper's source bitmap, which RetouchHelper still holds.
     */
    @Override
    protected void onDestroy() {
        if (originBitmap != RetouchHelper.instance.sourceBitmap && originBitmap != null && !originBitmap.isRecycled()) {
            originBitmap.recycle();
        }
        if (renderBitmap != null && !renderBitmap.isRecycled()) {
            renderBitmap.recycle();
        }
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
        }
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);

        StampEraserHelper.instance.release(true);
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (maskFbo != null) {
            maskFbo.release();
        }
        if (magnifierFbo != null) {
            magnifierFbo.release();
        }
        if (eraseRenderer != null) {
            eraseRenderer.release();
        }
        if (drawRenderer != null) {
            drawRenderer.release();
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
        }
        if (compositeRenderer != null) {
            compositeRenderer.release();
        }
        super.onDestroy();
    }

    /**
     * After the result page the view goes back to 100%, and every resume requests a frame so the
     * surface is redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromResult) {
            resetTransform();
            returnedFromResult = false;
        }
        tvToast.hide();
        if (surfaceView != null && surfaceTexture != null) {
            surfaceView.sendTexture(surfaceTexture);
        }
    }

    /**
     * Renderer callback that works only while magnifying. renderBitmap is uploaded and drawn into
     * magnifierOutputFbo once, while magnifierInputFbo holds the live frame copied in drawFrame;
     * the helper computes the lens geometry and compositeRenderer combines the two. At zoom 1 the
     * lens scale is 1.25, and it is always clamped to the zoom limits.
     */
    @Override
    public void onFrameEnd() {
        Log.d("StampEraserActivity", "onDrawMagnifier: ");
        if (isMagnifying) {
            Log.d("StampEraserActivity", "onDrawMagnifier: 1 ");
            GLES20.glViewport(0, 0, magnifierView.getWidth(), magnifierView.getHeight());
            MagnifierHelper helper = MagnifierHelper.instance;
            if (textureId == -1) {
                if (renderBitmap != null && !renderBitmap.isRecycled()) {
                    textureId = GlBuffers.loadTexture(renderBitmap);
                    magnifierOutputFbo.bind(surfaceView.getWidth(), surfaceView.getHeight());
                    GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

                    overlayRenderer.draw(textureId);
                    magnifierOutputFbo.unbind();
                }
            }


            // 放大镜缩放倍数比初始大 0.25
            float magnifierScale = zoomScale + 0.25f;

            // 限制最大最小缩放范围
            magnifierScale = Math.min(Math.max(MIN_SCALE, magnifierScale), MAX_SCALE);
            helper.draw(surfaceView.getWidth(), surfaceView.getHeight(), false, magnifierScale);
            compositeRenderer.composite(helper.halfSize, helper.vertices, magnifierInputFbo.getTexture(),  helper.vertices, magnifierOutputFbo.getTexture());
        }
    }

    /**
     * Only logs the new size.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.e("StampEraserActivity", "onGLSurfaceChanged: " + width + ", " + height);
    }

    /**
     * Runs when the GL context is created: it sends the magnifier surface, builds new renderers
     * and buffers, and counts down the latch. A non-null eraseRenderer means an earlier call
     * already ran, so the brush parameters are applied again with the current view scale.
     */
    @Override
    public void onGlCreated(EglCore vtv) {
        Log.e("StampEraserActivity", "onGLSurfaceCreated: ");
        surfaceView.sendSurface(magnifierView.getSurface());
        boolean shouldReInit = (eraseRenderer != null);
        overlayRenderer = new TextureDrawer();
        compositeRenderer = new MagnifierRenderer();
        eraseRenderer = new EraserFilter();
        drawRenderer = new MaskCompositeFilter();
        maskFbo = new FrameBuffer();
        magnifierFbo = new FrameBuffer();
        if (shouldReInit) {
            setGlParams(false);
        }
        if (surfaceReadyLatch != null && surfaceReadyLatch.getCount() > 0) {
            surfaceReadyLatch.countDown();
        }
    }

    /**
     * Runs each frame on the GL thread. It updates the mask from the brush into maskFbo at mask
     * size, pushes an undo entry if a stroke just ended, and draws the base through the mask to
     * the screen; when asked, it also copies the frame for the magnifier and captures at full
     * size.
     */
    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        if (!glReady) {
            return;
        }
        StampEraserHelper stampHelper = StampEraserHelper.instance;
        // The mask is kept at originBitmap's size times the helper's size factor, whatever the
        // screen size.
        final int maskWidth = (int) (originBitmap.getWidth() * stampHelper.TEXTURE_SIZE_FACTOR);
        final int maskHeight = (int) (originBitmap.getHeight() * stampHelper.TEXTURE_SIZE_FACTOR);
        // isDragging is set true only in onTouchDown. Multi-touch and this block clear it, so this
        // block runs once per stroke, on the first frame. It saves the pre-stroke mask texture and
        // buffer as the undo "before" state, then starts a fresh FrameBuffer for the stroke.
        if (isDragging) {
            isDragging = false;
            stampHelper.overlayTexture = stampHelper.maskTexture;
            stampHelper.cachedBuffer = maskFbo;
            maskFbo = new FrameBuffer();
        }
        maskFbo.bind(maskWidth, maskHeight);
        GLES20.glViewport(0, 0, maskWidth, maskHeight);
        // eraseRenderer reads the previous mask texture and writes the updated mask into maskFbo,
        // whose texture then becomes the mask for the next frame.
        eraseRenderer.render(stampHelper.baseTexture, stampHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        maskFbo.unbind();
        stampHelper.maskTexture = maskFbo.getTexture();

        // The renderer's mode picks an erase or restore entry, which stores the pre-stroke buffer
        // and texture saved at stroke start together with the current ones as the after state.
        if (pendingUndoPush) {
            if (eraseRenderer.mode == 0) {
                stampHelper.recordErase(stampHelper.cachedBuffer, maskFbo, stampHelper.overlayTexture, stampHelper.maskTexture);
            } else {
                stampHelper.recordRestore(stampHelper.cachedBuffer, maskFbo, stampHelper.overlayTexture, stampHelper.maskTexture);
            }
            pendingUndoPush = false;
        }
        Log.e("StampEraserActivity", "onDrawFrame: " + stampHelper.baseTexture + ", " + stampHelper.maskTexture + ", " + surfaceView.getWidth() + ", " + surfaceView.getHeight());

        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        if (isMagnifying) {
            // 相当于截屏
            magnifierInputFbo.bind(surfaceView.getWidth(), surfaceView.getHeight());
            drawRenderer.render(stampHelper.baseTexture, stampHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            magnifierInputFbo.unbind();
        }
        drawRenderer.render(stampHelper.baseTexture, stampHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);

        // The capture renders at originBitmap's size into magnifierFbo, and composeAndSave reads
        // it before the buffer is unbound.
        if (pendingCapture) {
            magnifierFbo.bind(originBitmap.getWidth(), originBitmap.getHeight());
            GLES20.glViewport(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
            drawRenderer.render(stampHelper.baseTexture, stampHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            composeAndSave();
            magnifierFbo.unbind();
        }
    }

    /**
     * The system back gesture acts like the back button: it captures the composite and returns it
     * rather than leaving at once.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Loads in the background after 160ms. It reads the image bounds for the aspect ratio, fits
     * imageRect in the container, decodes originBitmap and scales it into renderBitmap. It then
     * waits up to 10 seconds for both surfaces and hands off to initSubviews on the main thread;
     * each failure exits through exitWithMemoryLimited.
     */
    private void loadImageAsync() {
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(backImagePath, opts);
            float ratio = opts.outWidth / (float) opts.outHeight;
            int degree = BitmapUtils2.readRotationDegrees(backImagePath);
            // A rotation of 90 or 270 degrees swaps the ratio, so a 4000x3000 file rotated 90
            // degrees is fitted at 0.75, as portrait.
            if (degree % 180 != 0) {
                ratio = (float) opts.outHeight / opts.outWidth;
            }
            imageRect = FrameUtils.fitCenterFrameBySize(
                    new FrameUtils.SizeF(container.getWidth(), container.getHeight()),
                    ratio
            );
            originBitmap = BitmapUtils2.decodeFileToSize(backImagePath, project.tempWidth, project.tempHeight, false);
            if (originBitmap == null) {
                exitWithMemoryLimited(1);
                return;
            }
            renderBitmap = Bitmap.createBitmap((int) imageRect.width, (int) imageRect.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(renderBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(originBitmap, new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight()), new RectF(0, 0, imageRect.width, imageRect.height), paint);
            if (StampEraserHelper.instance.blackBitmap == null || StampEraserHelper.instance.blackBitmap.getWidth() == 0) {
                exitWithMemoryLimited(2);
                return;
            }
            try {
                boolean surfaceOk = surfaceReadyLatch.await(10, TimeUnit.SECONDS);
                if (!surfaceOk) {
                    exitWithMemoryLimited(3);
                } else {
                    TaskRunner.runOnMainThread(this::initSubviews);
                }
            } catch (Exception ignored) {

            }
        }, 160);
    }

    /**
     * Replaces originBitmap with bitmap, recycling the old one unless it is the same object. It
     * recomputes imageRect from the new ratio, rebuilds renderBitmap at that size, and lays out
     * the back image, surface and compare view over it.
     */
    private void setBitmap(Bitmap bitmap) {
        float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        imageRect = FrameUtils.fitCenterFrameBySize(
                new FrameUtils.SizeF(container.getWidth(), container.getHeight()),
                ratio
        );
        if (originBitmap != bitmap && originBitmap != null && !originBitmap.isRecycled()) {
            originBitmap.recycle();
        }
        originBitmap = bitmap;
        if (renderBitmap != null && !renderBitmap.isRecycled()) {
            renderBitmap.recycle();
        }
        renderBitmap = Bitmap.createBitmap((int) imageRect.width, (int) imageRect.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(originBitmap, new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight()), new RectF(0, 0, imageRect.width, imageRect.height), paint);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        params.leftMargin = imageRect.xInt();
        params.topMargin = imageRect.yInt();
        params.width = imageRect.wInt();
        params.height = imageRect.hInt();
        backImageView.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(imageRect.wInt(), imageRect.hInt());
        params1.leftMargin = imageRect.xInt();
        params1.topMargin = imageRect.yInt();
        surfaceView.setLayoutParams(params1);
        imageView.setLayoutParams(params1);
        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);
        backImageView.setImageBitmap(originBitmap);
        offsetBigView.setRadius((int) (imageRect.width * 0.035));
    }

    /**
     * Gives the magnifier its surface and counts down the readiness latch; surfaces created after
     * the first are also sent to the GL view, since onGlCreated sent only the first.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        magnifierView.setSurface(holder.getSurface());
        if (firstSurfaceCreated) {
            firstSurfaceCreated = false;
        } else {
            surfaceView.sendSurface(magnifierView.getSurface());
        }
        if (surfaceReadyLatch != null && surfaceReadyLatch.getCount() > 0) {
            surfaceReadyLatch.countDown();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Must run on the GL thread after the base texture exists. It creates the SurfaceTexture on
     * that texture and passes opacity, hardness, aspect ratio and radius to the eraser. reset true
     * also sets erase mode; false leaves the mode alone and applies the view's current scale.
     */
    private void setGlParams(boolean reset) {
        Log.e("StampEraserActivity", "setGLParamsOnGLThread: " + reset);
        // 初始化纹理
        surfaceTexture = new SurfaceTexture(StampEraserHelper.instance.baseTexture);
        eraseRenderer.resetCurrPoint();

        float opacity = applyCurve(ProjectState.maxStrength / 100.0f, 0.3f, 0.2f);
        eraseRenderer.setAlpha(opacity);

        eraseRenderer.setHardness(ProjectState.defaultStrength / 100.0f);

        // Surface aspect ratio, so a 1000x800 surface gives 1.25.
        float ratio = (float) surfaceView.getWidth() / surfaceView.getHeight();
        eraseRenderer.setRatio(ratio);
        if (reset) {
            eraseRenderer.setRadius((0.01f + (ProjectState.defaultSize / 800.0f)) * imageRect.width / surfaceView.getWidth());

            eraseRenderer.setMode(0);
        } else {
            float scale = surfaceView.getScaleX();
            float radius2 = (0.01f + (ProjectState.defaultSize / 800.0f)) * imageRect.width / surfaceView.getWidth();
            eraseRenderer.setRadius(radius2);
            eraseRenderer.setScale(scale);
        }
    }


    /**
     * Returns value unchanged above threshold. Below it, a cubic in x = value / threshold rises
     * from fixedVal at 0 to threshold at x = 1, with slope 1 there, so it joins the straight part
     * smoothly. With threshold 0.3 and fixedVal 0.2, a = 0 and b = 0.1, and value 0.15 gives 0.1 x
     * 0.125 + 0.2 = 0.2125.
     */
    private float applyCurve(float value, float threshold, float fixedVal) {
        if (value > threshold) {
            return value;
        }
        float inter_x = value / threshold;
        float inter_a = 2 * threshold - 3 * fixedVal;
        float inter_b = 2 * fixedVal - threshold;
        return (inter_b * inter_x + inter_a) * inter_x * inter_x + fixedVal;
    }

    /**
     * Marks the project saved, opens the result page with the project id and type, and flags
     * onResume to reset the view on return.
     */
    final void openResultPage() {
        project.saved = true;
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", imageType);
        startActivity(intent);
        returnedFromResult = true;
    }

    /**
     * Places the 6dp dot centered on (x, y) and the brush circle centered offsetY above it. At x
     * 300, y 600, offsetY 200 and a diameter of 80, the circle's top-left is (260, 360).
     */
    private void positionOffsetViews(float x, float y) {
        float bottom = offsetY;
        int smallSize = DisplayUtils.dpToPx(3) * 2;
        int bigSize = offsetBigView.diameter;
        int halfSmall = smallSize / 2;
        int halfBig = bigSize / 2;
        int smallLeft = (int) (x - halfSmall);
        int smallTop = (int) (y - halfSmall);
        RelativeLayout.LayoutParams smallParams = new RelativeLayout.LayoutParams(smallSize, smallSize);
        smallParams.leftMargin = smallLeft;
        smallParams.topMargin = smallTop;
        offsetSmallView.setLayoutParams(smallParams);
        int bigLeft = (int) (x - halfBig);
        int bigTop = (int) (y - bigSize / 2.0f - bottom);
        RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams(bigSize, bigSize);
        bigParams.leftMargin = bigLeft;
        bigParams.topMargin = bigTop;
        offsetBigView.setLayoutParams(bigParams);
    }

    /**
     * Flips the side flag and moves the magnifier to 17dp from the left, or to the container width
     * minus 117dp; isInMagnifierArea reads the same flag.
     */
    private void toggleMagnifierSide() {
        magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(17));
        } else {
            magnifierView.setX(container.getWidth() - DisplayUtils.dpToPx(117));
        }
    }

    /**
     * Clears every icon and label, then selects target and the label at its index; target must be
     * in tabIcons, or indexOf returns -1.
     */
    private void selectTab(ImageView target) {
        for (int i = 0; i < tabIcons.size(); i++) {
            ImageView icon = tabIcons.get(i);
            icon.setSelected(false);
            TextView text = tabTexts.get(i);
            text.setSelected(false);
        }
        target.setSelected(true);
        int idx = tabIcons.indexOf(target);
        TextView text = tabTexts.get(idx);
        text.setSelected(true);
    }

    /**
     * Hit test against a 50dp circle centered 67dp down and 67dp in from the side the magnifier is
     * on. At 3 pixels per dp the left center is (201, 201), so a touch at (300, 201) is 99px away,
     * inside the 150px radius.
     */
    private boolean isInMagnifierArea(PointF point) {
        float cy = DisplayUtils.dpToPx(67);
        float cx = magnifierOnLeft ? DisplayUtils.dpToPx(67) : (container.getWidth() - DisplayUtils.dpToPx(67));
        double dis = Math.pow(point.x - cx, 2) + Math.pow(point.y - cy, 2);
        dis = Math.sqrt(dis);
        return dis <= DisplayUtils.dpToPx(50);
    }


}
