/*
 * Runs a clone-stamp editor for one project image on a GL render thread, with a magnifier that
 * shows a zoomed view of the area under the finger. Startup decodes the image in the background,
 * then waits on a two-count latch: one count from the magnifier surface being created and one from
 * the GL context being ready. It then lays out the views and uploads textures on the GL thread.
 * Touch, seek bar and button handlers run on the UI thread; they set flags and fields and post
 * work to the render thread. drawFrame reads those flags to stamp, record undo entries, display
 * the result, save, or hand the image to the eraser screen.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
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
import butterknife.BindViews;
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
import com.brivolia.touchretouch.cn.edit.StampHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.edit.history.merge.MergeOp;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.CloneShowFilter;
import com.brivolia.touchretouch.cn.opengl.filter.CloneStampFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MagnifierRenderer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MagnifierView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchStampView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.analytics.EventLogger;

import lib.notch.NotchHelper;
import lib.notch.Notch;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StampActivity extends BaseActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback {

    /**
     * Request code for the eraser screen; onActivityResult only acts on a RESULT_OK answer with
     * this code.
     */
    public static int REQUEST_ERASER = 1001;
    /**
     * Bounds for the surface zoom in applyZoomDelta and for the magnifier zoom in onFrameEnd.
     */
    static float minScale = 0.1f;
    static float maxScale = 8.0f;
    long projectId;
    @BindView(R.id.container)
    RelativeLayout container;
    private Project project;
    @BindView(R.id.touchPointView)
    TouchStampView touchPointView;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.stampStampTextView)
    TextView stampTextView;
    @BindView(R.id.stampCloneTextView)
    TextView cloneTextView;
    @BindViews({R.id.radiusSeekBar, R.id.opacitySeekBar})
    List<SeekBar> seekBarList;
    @BindViews({R.id.tvSize, R.id.tvOpacity})
    List<TextView> tvNameList;
    @BindView(R.id.magnifierView)
    MagnifierView magnifierView;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.ivErase)
    ImageView ivErase;
    @BindView(R.id.ivStamp)
    ImageView ivStamp;
    @BindView(R.id.ivStampClone)
    ImageView ivStampClone;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.stampBtn)
    View stampBtn;
    @BindView(R.id.eraseBtn)
    View eraseBtn;
    @BindView(R.id.eraseTextView)
    TextView eraseTextView;
    @BindView(R.id.cloneBtn)
    View cloneBtn;
    @BindView(R.id.ivTutorial)
    ImageView ivTutorial;
    @BindView(R.id.redoContainer)
    View redoContainer;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.ivClone)
    ImageView ivClone;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.radiusSeekBar)
    SeekBar sizeSeekBar;
    @BindView(R.id.tvSize)
    TextView tvSize;
    @BindView(R.id.opacitySeekBar)
    SeekBar opacitySeekBar;
    @BindView(R.id.tvOpacity)
    TextView tvOpacity;

    /**
     * Parallel lists filled in onCreate: index 0 is the clone-source button and label, index 1 is
     * the stamp button and label, so selectMode can highlight the label with the same index as the
     * icon.
     */
    List<ImageView> modeIcons = new ArrayList<>();
    List<TextView> modeLabels = new ArrayList<>();
    /**
     * 0 means the clone marker is being placed as the source; 1 means strokes stamp from that
     * source. selectMode is the only place that sets it.
     */
    int mode = 0;
    TipsDialog tipsDialog;
    LoadingDialog initDialog;
    LoadingDialog saveDialog;
    LoadingDialog eraseDialog;

    Bitmap sourceBitmap;

    /**
     * Stays false until the delayed step at the end of initSubviews, so drawFrame skips every
     * frame before the textures and renderer settings exist.
     */
    boolean glReady = false;
    /**
     * Set by confirmExit on the UI thread; drawFrame sees it on the render thread, and
     * onBitmapSaved clears it.
     */
    boolean saving = false;
    /**
     * Set when an eraser result is applied; on the next frame drawFrame makes the freshly
     * composited brush texture the new base texture.
     */
    boolean needsRedraw = false;

    /**
     * Chooses what onBitmapSaved does with the captured image: true saves the project and opens
     * the result page; false writes a temp file and returns it to the caller.
     */
    boolean saveRequested = false;

    /**
     * Set on touch down in stamp mode so the next drawFrame snapshots the current textures and
     * buffers as the stroke's "before" state.
     */
    boolean cloneDragging = false;
    /**
     * Set on touch up in stamp mode so the next drawFrame records the finished stroke as an undo
     * entry.
     */
    boolean cloneDropped = false;
    /**
     * One-shot request, consumed by drawFrame, to render the full-size image, capture it and open
     * the eraser screen.
     */
    boolean eraseRequested = false;

    MagnifierRenderer renderer;
    CloneStampFilter stampRenderer;
    CloneShowFilter imageRenderer;

    /**
     * Ping-pong targets: cloneBuffer receives the stamp pass and backs patchTexture;
     * cloneBufferAlt receives the composite pass and backs brushTexture. Undo, redo and the stroke
     * snapshot replace them with other buffer objects.
     */
    FrameBuffer cloneBuffer;
    FrameBuffer cloneBufferAlt;
    /**
     * Offscreen target sized to the source bitmap, used for the full-resolution save and eraser
     * captures.
     */
    FrameBuffer magnifierBuffer;
    /**
     * Wraps the source texture and serves as the token passed to sendTexture to ask the render
     * thread for a frame.
     */
    SurfaceTexture surfaceTexture;

    /**
     * Touch-down and latest touch positions in container coordinates; onMultiTouchStart compares
     * them to tell a real stroke from a second finger landing.
     */
    PointF touchDownPoint;
    PointF touchCurrentPoint;
    /**
     * Normalized offset from the clone source to the first stroke point, computed once after the
     * source is placed and cleared when a new source is placed, so later strokes keep the same
     * source-to-brush distance.
     */
    float[] cloneOffset;

    /**
     * Fit-center frame of the image inside the container; it sizes the GL surface, and
     * toImageCoords uses its x and y.
     */
    FrameUtils.FloatRect layoutRect;
    String imagePath;
    int type = 0;
    /**
     * Remembers that the zoom is already at 100%, so the vibration fires once on reaching it
     * rather than on every step.
     */
    private boolean atFullZoom;
    private boolean touchActive;

    /**
     * Receives a copy of the displayed composite while a finger is down; onFrameEnd samples it to
     * draw the magnifier.
     */
    private FrameBuffer overlayBuffer;
    /**
     * Which top corner holds the magnifier; toggleMagnifierSide flips it, and isInsideMagnifier
     * reads it.
     */
    private boolean magnifierOnLeft = true;

    /**
     * The first surfaceCreated needs no resend because onGlCreated already hands the magnifier
     * surface to the GL view; later recreations must resend it.
     */
    private boolean firstSurfaceCreated = true;

    /**
     * Returned with the result to tell the caller whether the image was restarted from the source
     * (redraw) or stamped on since (drawAgain).
     */
    private boolean redraw = false;
    private boolean drawAgain = false;


    /**
     * Hit test against the magnifier circle: the center is 67dp (49 + 18) from the top and from
     * the left edge, or from the right edge, and the radius is 50dp. At density 3 the left center
     * is (201, 201) px, so a touch at (250, 250) is about 69 px away and counts as inside.
     */
    private boolean isInsideMagnifier(PointF pointF) {
        float y = DisplayUtils.dpToPx(49 + 18);
        float x = magnifierOnLeft ? DisplayUtils.dpToPx(49 + 18) : container.getWidth() - DisplayUtils.dpToPx(49 + 18);

        double distance = Math.sqrt(Math.pow(pointF.x - x, 2) + Math.pow(pointF.y - y, 2));
        return distance <= DisplayUtils.dpToPx(50);
    }

    /**
     * Counted down once by surfaceCreated and once by onGlCreated; loadImage waits for both before
     * initSubviews touches the GL view or the magnifier surface.
     */
    private CountDownLatch surfaceLatch = new CountDownLatch(2);
    /**
     * The latest stroke start in scaled-surface coordinates (see toImageCoords).
     */
    PointF cloneAnchor = new PointF();

    /**
     * Current surface scale, kept so the magnifier can zoom a bit beyond it.
     */
    private float zoom = 1f;

    /**
     * Hands the new magnifier surface to the view. It also counts down the startup latch, at most
     * to zero, so later recreations leave it unchanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        magnifierView.setSurface(holder.getSurface());
        if (firstSurfaceCreated) {
            firstSurfaceCreated = false;
        } else {
            surfaceView.sendSurface(magnifierView.getSurface());
        }

        Log.d("StampActivity", "onGLSurfaceCreated: 放大镜view");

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

    /**
     * Used when decoding fails or the GL side does not come up in time; it posts to the UI thread
     * because loadImage calls it from a background thread, then cancels and closes the screen.
     */
    private void showMemoryError() {
        runOnUiThread(() -> {
            if (initDialog != null) initDialog.dismiss();
            Toast.makeText(StampActivity.this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Maps seek bar progress 0..100 linearly to a marker radius between 22dp and 44dp. It resizes
     * the clone marker to twice that radius, keeping its center fixed, and returns the radius as a
     * fraction of the surface width for the stamp shader.
     */
    private float applySizeProgress(int p) {
        float maxRadius = DisplayUtils.dpToPx(44);
        float minRadius = DisplayUtils.dpToPx(22);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();

        // convert to pixel
        int real = (int) ((p / 100f) * (maxRadius - minRadius) + minRadius);

        // At density 3, going from progress 0 (radius 66 px, width 132) to 50 (radius 99 px, width
        // 198) gives addSize 33, so both margins move back 33 px and the center stays put.
        int oldLeft = params.leftMargin;
        int oldTop = params.topMargin;

        int oldWidth = params.width;
        params.width = params.height = real * 2;

        int addSize = (params.width - oldWidth) / 2;
        params.leftMargin = oldLeft - addSize;
        params.topMargin = oldTop - addSize;
        ivClone.setLayoutParams(params);

        // For example, 99 px on a 1080 px wide surface gives about 0.092.
        return real / (float) surfaceView.getWidth();
    }

    /**
     * Reads back the framebuffer bound at the time of the call, so it must run on the render
     * thread after a pass sized to the source bitmap. The buffer needs width × height × 4 bytes,
     * for example 48,000,000 for 3000×4000.
     */
    private Bitmap captureFrame() {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);

        // GL rows come back bottom-up. A 180° rotation followed by a horizontal flip amounts to a
        // vertical flip, which puts the image upright.
        Bitmap rotate = BitmapUtils2.rotateBitmap(bitmap, 180);
        Bitmap flip = BitmapUtils2.flipHorizontal(rotate);
        // The rotated copy is freed only when flipping produced a separate bitmap, so the returned
        // bitmap is never recycled here.
        if (rotate != flip) {
            if (!rotate.isRecycled())
                rotate.recycle();
        }

        return flip;
    }

    /**
     * Runs 500 ms later on the main thread, after drawFrame has handed the captured image to
     * StampEraserHelper. It stores the view transform and brush size in ProjectState so they
     * survive the round trip, then starts the eraser screen for a result.
     */
    private void openEraser() {
        TaskRunner.runOnMainThreadDelayed(() -> {
            if (eraseDialog != null) eraseDialog.dismiss();

            // Same transform encoding as on exit: zoomDelta is scale minus 1, panX is
            // translationX, panY is translationY. The current brush size is also kept.
            ProjectState.zoomDelta = surfaceView.getScaleX() - 1;
            ProjectState.panX = surfaceView.getTranslationX();
            ProjectState.panY = surfaceView.getTranslationY();
            ProjectState.defaultSize = sizeSeekBar.getProgress();

            Intent intent = new Intent(this, StampEraserActivity.class);
            intent.putExtra("backImagePath", imagePath);
            intent.putExtra("projectId", projectId);
            intent.putExtra("type", type);
            startActivityForResult(intent, REQUEST_ERASER);
        }, 500);
    }

    /**
     * Wires every input handler. Each one changes UI state on the UI thread and posts GL-state
     * changes with postRunnable so that renderer and texture fields are only touched on the render
     * thread.
     */
    private void bindTouchListeners() {
        touchPointView.multiTouchListener = new TouchStampView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                // A second finger turns the gesture into pan and zoom, so the magnifier is hidden
                // and its capture pass stops.
                touchActive = false;
                magnifierView.setVisibility(View.INVISIBLE);

                // In stamp mode, if the first finger moved under 10dp before the second one
                // landed, patch and brush go back to the textures drawFrame snapshotted at stroke
                // start, so the short accidental stroke is dropped.
                if (mode == 1) {
                    double d = Math.pow(touchDownPoint.x - touchCurrentPoint.x, 2) + Math.pow(touchDownPoint.y - touchCurrentPoint.y, 2);
                    d = Math.pow(d, 0.5);
                    Log.e("StampActivity", "onDoubleDown: " + touchDownPoint.toString() + touchCurrentPoint.toString() + d);
                    if (d < DisplayUtils.dpToPx(10)) {
                        StampHelper.instance.patchTexture = StampHelper.instance.targetTexture;
                        StampHelper.instance.brushTexture = StampHelper.instance.resultTexture;
                    }
                }
                // Clearing cloneDragging and the stroke points stops further stamping for this
                // gesture.
                cloneDragging = false;
                surfaceView.postRunnable(() -> {
                    stampRenderer.setPoints(null);
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            // The view passes deltas, which are added to the current scale and translation.
            @Override
            public void onTransform(float scale, float angle, float tx, float ty) {
                applyZoomDelta(scale);
                applyPanDelta(tx, ty);
            }
        };

        touchPointView.touchListener = new TouchStampView.TouchListener() {
            @Override
            public void onTouchDown(PointF pointF) {
                redoContainer.setVisibility(View.INVISIBLE);

                ivReset.setVisibility(View.INVISIBLE);

                // Any touch counts as an edit, so leaving through Home asks for confirmation.
                project.saved = false;
                touchActive = true;

                EventLogger.logEvent("主编辑页面_放大镜");

                // Source mode: the marker's center jumps to the finger.
                if (mode == 0) {
                    moveCloneTo(pointF.x, pointF.y);
                }
                if (mode == 1) {

                    // Stamp mode: drawAgain reports that strokes were made, and cloneDragging
                    // makes the next frame snapshot the "before" state.
                    drawAgain = true;
                    touchDownPoint = pointF;
                    touchCurrentPoint = pointF;
                    cloneDragging = true;
                    cloneAnchor = toImageCoords(pointF);

                    // The marker's center in the same scaled-surface coordinates as cloneAnchor;
                    // on the first stroke it is the clone source.
                    PointF cloneCenterPoint = new PointF(ivClone.getLeft() + ivClone.getWidth() / 2, ivClone.getTop() + ivClone.getHeight() / 2);
                    PointF convertPoint = toImageCoords(cloneCenterPoint);
                    float ax = convertPoint.x;
                    float ay = convertPoint.y;
                    // Size of the surface as scaled on screen, used to normalize positions to
                    // 0..1.
                    float sw = surfaceView.getWidth() * surfaceView.getScaleX();
                    float sh = surfaceView.getHeight() * surfaceView.getScaleY();

                    Log.e("StampActivity", "onTouchDown: " + ax + "," + ay + " / " + cloneAnchor.x + ", " + cloneAnchor.y);
                    // After the first stroke the marker follows the finger at the stored offset.
                    // With sw 1000 and offset 0.2, a touch at x 700 puts the marker's center at
                    // 500.
                    if (cloneOffset != null) {
                        moveCloneTo(pointF.x - cloneOffset[0] * sw, pointF.y - cloneOffset[1] * sh);
                    }

                    surfaceView.postRunnable(() -> {
                        // Only the first stroke after placing a source fixes the offset. For
                        // example, with anchor x 600, source x 400 and sw 1000, the offset becomes
                        // 0.2.
                        if (cloneOffset == null) {
                            cloneOffset = new float[]{
                                    (cloneAnchor.x - ax) / sw,
                                    (cloneAnchor.y - ay) / sh,
                            };

                            stampRenderer.setOffset(cloneOffset);

                            // resultTexture is -1 until a stroke has been snapshotted. After that,
                            // stamping continues from the latest composite instead of the
                            // untouched source.
                            if (StampHelper.instance.resultTexture != -1) {
                                StampHelper.instance.baseTexture = StampHelper.instance.brushTexture;
                            }
                        }

                        // A start and end at the same point make the shader stamp a single dot at
                        // the anchor.
                        float[] selectedPoint = new float[4];
                        selectedPoint[0] = selectedPoint[2] = cloneAnchor.x / sw;
                        selectedPoint[1] = selectedPoint[3] = cloneAnchor.y / sh;
                        stampRenderer.setPoints(selectedPoint);
                        surfaceView.sendTexture(surfaceTexture);
                        Log.e("StampActivity", "onTouchDown: " + cloneOffset[0] + ", " + cloneOffset[1]);
                    });

                    // Magnifier coordinates are unscaled, and their y axis runs upward like GL's,
                    // so y is flipped against the surface height.
                    MagnifierHelper.instance.setCenter(cloneAnchor.x / surfaceView.getScaleX(), surfaceView.getHeight() - cloneAnchor.y / surfaceView.getScaleY());

                    // A stroke starting under the magnifier moves it to the opposite corner so it
                    // does not cover the finger.
                    if (isInsideMagnifier(pointF))
                        toggleMagnifierSide();

                    surfaceView.postRunnable(() -> surfaceView.sendRender());
                }
            }

            @Override
            public void onTouchUp(PointF pointF) {
                touchActive = false;

                // A non-zero zoomDelta means the zoom is not 1, so the reset button is shown. At 1
                // the pan is also cleared.
                if (ProjectState.zoomDelta != 0) {
                    ivReset.setVisibility(View.VISIBLE);
                } else {
                    resetView();
                }

                redoContainer.setVisibility(View.VISIBLE);

                // Lifting the finger after placing a source switches to stamp mode and clears the
                // offset, so the next stroke measures it again from the new source.
                if (mode == 0) {
                    selectMode(ivStamp);
                    cloneOffset = null;
                } else {
                    // Stamp mode: the next frame records this stroke as an undo entry, and the
                    // stroke points are cleared so it stops painting.
                    cloneDropped = true;
                    surfaceView.postRunnable(() -> {
                        stampRenderer.setPoints(null);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                }

                magnifierView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTouchMove(PointF pointF) {
                touchCurrentPoint = pointF;
                if (isInsideMagnifier(pointF)) {
                    toggleMagnifierSide();
                }
            }

            // Called with the previous and current touch points. The marker moves by the same
            // screen delta in both modes; in stamp mode the segment between the two points is also
            // stamped, normalized to the surface size, and the magnifier follows point1.
            @Override
            public void onStampMove(PointF point1, PointF point2, float tx, float ty) {

                PointF convertPoint1 = toImageCoords(point1);
                PointF convertPoint2 = toImageCoords(point2);
                Log.d("StampActivity", "onAffine: " + convertPoint1);
                Log.d("StampActivity", "onAffine: " + convertPoint2);
                if (mode == 0) {
                    moveCloneBy((int) tx, (int) ty);
                } else {
                    moveCloneBy((int) tx, (int) ty);
                    surfaceView.postRunnable(() -> {
                        float[] selectedPoint = new float[4];
                        selectedPoint[0] = convertPoint1.x / surfaceView.getScaleX() / surfaceView.getWidth();
                        selectedPoint[1] = convertPoint1.y / surfaceView.getScaleX() / surfaceView.getHeight();
                        selectedPoint[2] = convertPoint2.x / surfaceView.getScaleX() / surfaceView.getWidth();
                        selectedPoint[3] = convertPoint2.y / surfaceView.getScaleX() / surfaceView.getHeight();
                        stampRenderer.setPoints(selectedPoint);
                        surfaceView.sendTexture(surfaceTexture);
                    });
                    MagnifierHelper.instance.setCenter(convertPoint1.x / surfaceView.getScaleX(), surfaceView.getHeight() - convertPoint1.y / surfaceView.getScaleY());
                    magnifierView.setVisibility(View.VISIBLE);
                    surfaceView.postRunnable(() -> surfaceView.sendRender());
                }
            }
        };

        // Size changes resize the marker at once and send the radius fraction to the stamp shader
        // on the render thread.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("StampActivity", "onProgressChanged: " + progress);
                float size = applySizeProgress(progress);
                surfaceView.postRunnable(() -> stampRenderer.setRadius(size));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventLogger.logEvent("主编辑页面_尺寸");
            }
        });
        // Set after the listener is attached so the listener can apply the stored brush size.
        sizeSeekBar.setProgress(ProjectState.defaultSize);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 becomes shader opacity 0..1, for example 75 gives 0.75.
                float opacity = progress / 100.0F;
                surfaceView.postRunnable(() -> stampRenderer.setOpacity(opacity));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventLogger.logEvent("主编辑页面_不透明度");
            }
        });
        // While the compare button is pressed or dragged, the plain image view replaces the GL
        // surface so the untouched picture shows. Every other action brings the surface back.
        // Returning true keeps the following events of the press coming here.
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    imageView.setVisibility(View.VISIBLE);

                    surfaceView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    surfaceView.setVisibility(View.VISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EventLogger.logEvent("主编辑页面_对比");
                }
                return true;
            }
        });

        // Undo applies the op's "before" textures and buffers, and redo applies the "after" ones.
        StampHelper.instance.cloneHandler = new StampHelper.UndoOperator() {
            @Override
            public void undoEntry(MergeOp op) {
                StampHelper.instance.patchTexture = op.beforePatchTextureId;
                StampHelper.instance.brushTexture = op.beforeBrushTextureId;
                cloneBuffer = op.beforePatchFrameBuffer;
                cloneBufferAlt = op.beforeBrushFrameBuffer;
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void redoEntry(MergeOp op) {
                StampHelper.instance.patchTexture = op.afterPatchTextureId;
                StampHelper.instance.brushTexture = op.afterBrushTextureId;
                cloneBuffer = op.afterPatchFrameBuffer;
                cloneBufferAlt = op.afterBrushFrameBuffer;

                // A redo may carry no buffer; a new empty FrameBuffer keeps drawFrame from binding
                // null.
                if (cloneBuffer == null) cloneBuffer = new FrameBuffer();
                if (cloneBufferAlt == null) cloneBufferAlt = new FrameBuffer();

                surfaceView.sendTexture(surfaceTexture);
            }
        };
        StampHelper.instance.restoreHandler = new StampHelper.UndoOperator() {
            @Override
            public void undoEntry(MergeOp op) {
                StampHelper.instance.patchTexture = op.beforePatchTextureId;
                StampHelper.instance.brushTexture = op.beforeBrushTextureId;
                cloneBuffer = op.beforePatchFrameBuffer;
                cloneBufferAlt = op.beforeBrushFrameBuffer;
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void redoEntry(MergeOp op) {
                StampHelper.instance.patchTexture = op.afterPatchTextureId;
                StampHelper.instance.brushTexture = op.afterBrushTextureId;
                cloneBuffer = op.afterPatchFrameBuffer;
                cloneBufferAlt = op.afterBrushFrameBuffer;

                if (cloneBuffer == null) cloneBuffer = new FrameBuffer();
                if (cloneBufferAlt == null) cloneBufferAlt = new FrameBuffer();

                surfaceView.sendTexture(surfaceTexture);
            }
        };
        // These callbacks can come off the UI thread, so icon updates are posted to it; each
        // icon's selected state is the opposite of the flag reported.
        StampHelper.instance.stateListener = new StampHelper.UndoStateListener() {
            @Override
            public void onUndoStateChanged(boolean undo) {
                runOnUiThread(() -> ivUndo.setSelected(!undo));
            }

            @Override
            public void onRedoStateChanged(boolean redo) {
                runOnUiThread(() -> ivRedo.setSelected(!redo));
            }
        };
    }

    /**
     * Runs on the main thread once the image is decoded and both surfaces exist. It lays out the
     * surface, the preview image and the clone marker, restores the stored zoom and pan, and binds
     * the handlers. After a 48 ms delay it uploads textures and sets the shader up on the render
     * thread, and one second after that it turns rendering on.
     */
    private void initSubviews() {
        // The working bitmap is decoded at the project size only when no other screen has already
        // provided one.
        if (RetouchHelper.instance.workBitmap == null) {
            RetouchHelper.instance.sourceBitmap = BitmapUtils2.decodeFileToSize(project.getImagePath(), ProjectState.projectWidth, ProjectState.projectHeight, false);
            RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        }

        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutRect.wInt(), layoutRect.hInt()
        );
        Log.d("StampActivity", "initSubviews: " + layoutRect);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);

        // The marker starts centered in the tab area, using its current size.
        RelativeLayout.LayoutParams cloneParams = new RelativeLayout.LayoutParams(
                (int) (layoutRect.width * 0.4f), (int) (layoutRect.width * 0.4f)
        );
        cloneParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();
        params.leftMargin = tabContent.getWidth() / 2 - ivClone.getWidth() / 2;
        params.topMargin = tabContent.getHeight() / 2 - ivClone.getHeight() / 2;
        ivClone.setLayoutParams(params);

        // applyZoomDelta adds to the current scale, which is 1 here, so passing zoomDelta (scale
        // minus 1) restores the stored scale. panX and panY are restored as the pan.
        if (ProjectState.zoomDelta != 0) {
            applyZoomDelta(ProjectState.zoomDelta);
            applyPanDelta(ProjectState.panX, ProjectState.panY);
            ivReset.setVisibility(View.VISIBLE);
        }

        // The preview image fits the container at the working bitmap's aspect ratio, independent
        // of the surface's layoutRect.
        float imgRatio = (float) RetouchHelper.instance.workBitmap.getWidth() / RetouchHelper.instance.workBitmap.getHeight();
        FrameUtils.FloatRect rect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), imgRatio);
        ViewGroup.LayoutParams p1 = imageView.getLayoutParams();
        p1.width = (int) rect.width;
        p1.height = (int) rect.height;
        imageView.setLayoutParams(p1);

        bindTouchListeners();

        // Resizes the marker to the stored brush size; the returned fraction is handed to the
        // shader below.
        float defaultSize = applySizeProgress(ProjectState.defaultSize);

        surfaceView.postRunnableDelayed(() -> {
            // Initial state: base and brush are the untouched source, and patch is the mask
            // texture from StampHelper. Every stamp and composite pass builds on these.
            StampHelper.instance.sourceBitmap = sourceBitmap;
            StampHelper.instance.sourceTexture = TextureUtils.loadTexture(sourceBitmap, -1, false);
            StampHelper.instance.baseTexture = StampHelper.instance.sourceTexture;
            StampHelper.instance.brushTexture = StampHelper.instance.sourceTexture;

            StampHelper.instance.maskTexture = TextureUtils.loadTexture(StampHelper.instance.maskBitmap, -1, false);
            StampHelper.instance.patchTexture = StampHelper.instance.maskTexture;

            surfaceTexture = new SurfaceTexture(StampHelper.instance.sourceTexture);

            Log.e("StampActivity", "initSubviews:1 surfaceView / " + StampHelper.instance.sourceTexture);
            stampRenderer.setOffset(null);
            stampRenderer.setPoints(null);
            // The shader gets the height-to-width ratio, for example 0.75 for a 4000×3000 image,
            // and starts at full opacity with hardness 0.4.
            stampRenderer.setRatio(sourceBitmap.getHeight() / (float) sourceBitmap.getWidth());
            stampRenderer.setOpacity(1.0f);
            stampRenderer.setHardness(0.4f);
            stampRenderer.setRadius(defaultSize);
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, layoutRect.wInt(), layoutRect.hInt());
            surfaceView.sendTexture(surfaceTexture);

            // glReady is set on the main thread a second after setup was queued, and a second
            // frame is requested; only then is the loading dialog dismissed and the preview
            // swapped for the GL surface.
            TaskRunner.runOnMainThreadDelayed(() -> {
                glReady = true;
                surfaceView.sendTexture(surfaceTexture);

                initDialog.dismiss();
                imageView.setVisibility(View.INVISIBLE);
                ivClone.setVisibility(View.VISIBLE);
            }, 1000);
        }, 48);
    }

    /**
     * Adds the delta to the marker's current laid-out position rather than to the pending margins.
     */
    private void moveCloneBy(int tx, int ty) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();
        params.leftMargin = ivClone.getLeft() + tx;
        params.topMargin = ivClone.getTop() + ty;

        ivClone.setLayoutParams(params);
    }

    /**
     * Turns a container point into a position inside the scaled surface, with the origin at its
     * scaled top-left. It is a pure translation, so differences between points match on-screen
     * differences. For example, layoutRect at (0, 100), a 1000×1000 surface, scale 2 and no pan
     * turn (500, 600) into (1000, 1000), the center of the 2000×2000 scaled image.
     */
    private PointF toImageCoords(PointF point) {
        PointF localPoint = new PointF(point.x - layoutRect.x, point.y - layoutRect.y);
        PointF offsetPoint = new PointF(localPoint.x - surfaceView.getWidth() / 2f, localPoint.y - surfaceView.getHeight() / 2f);

        PointF scaledPoint = new PointF(
                offsetPoint.x + surfaceView.getWidth() * surfaceView.getScaleX() / 2f,
                offsetPoint.y + surfaceView.getHeight() * surfaceView.getScaleY() / 2f
        );
        PointF finalPoint = new PointF(scaledPoint.x - surfaceView.getTranslationX(), scaledPoint.y - surfaceView.getTranslationY());

        Log.e("StampActivity", "onConvert: " + localPoint.toString() + finalPoint.toString());

        return finalPoint;
    }

    /**
     * Called on the render thread by drawFrame with the captured bitmap; UI work is posted to the
     * main thread. A null bitmap only dismisses the dialog and shows the memory message, leaving
     * the screen open.
     */
    private void onBitmapSaved(Bitmap bitmap) {
        saving = false;
        if (bitmap == null) {
            saveRequested = false;
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();
                Toast.makeText(StampActivity.this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }

        if (saveRequested) {
            saveRequested = false;

            project.saveProject(bitmap);
            if (!bitmap.isRecycled())
                bitmap.recycle();

            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();
                // Users with access skip the ad logic.
                if (VipManager.hasAccess()) {
                    openResultPage();
                } else {
                    long now = System.currentTimeMillis();

                    long lastTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L);
                    // A window of 24 × 60 × 60 × 1000 = 86,400,000 ms; when it has passed since
                    // the stored time, the window restarts and the save count goes back to zero.
                    if (now - lastTime > 24 * 60 * 60 * 1000) {
                        SpUtil.getInstance().getDefault().putLong("lastPopAdTime", now);
                        SpUtil.getInstance().getDefault().putInt("saveTime", 0);
                    }

                    int time = SpUtil.getInstance().getDefault().getInt("saveTime", 0);
                    time++;
                    SpUtil.getInstance().getDefault().putInt("saveTime", time);
                    // A full-screen ad is attempted on the 1st, 4th and 7th save of a window. If
                    // it is not shown, the result page opens right away.
                    if (time == 1 || time == 4 || time == 7) {
                        if (!AdManager.getInstance().showPopAd(mainContainer, null, new StampCallback(this))) {
                            openResultPage();
                        }
                    } else {
                        openResultPage();
                    }
                }
            });
        } else {
            // A plain exit writes the image to a timestamped temp file, which the caller receives
            // as imagePath together with the redraw and drawAgain flags.
            String path = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
            FileUtils.saveBitmap(bitmap, path);
            if (!bitmap.isRecycled())
                bitmap.recycle();

            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();

                // Stores the view transform so it can be restored later: zoomDelta holds scale
                // minus 1, panX holds translationX, and panY holds translationY.
                ProjectState.zoomDelta = surfaceView.getScaleX() - 1;
                ProjectState.panX = surfaceView.getTranslationX();
                ProjectState.panY = surfaceView.getTranslationY();
                ProjectState.defaultSize = sizeSeekBar.getProgress();

                Intent intent = new Intent(StampActivity.this, EditActivity.class);
                intent.putExtra("imagePath", path);
                intent.putExtra("redraw", redraw);
                intent.putExtra("drawAgain", drawAgain);
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    boolean returnedFromResult;

    /**
     * Runs on the render thread for each requested frame, in a fixed order. First the stroke
     * snapshot, then the stamp pass into cloneBuffer (new patch), then the composite pass into
     * cloneBufferAlt (new brush). Then the undo record, the on-screen draw, the magnifier copy,
     * the eraser base update, and the save and eraser captures.
     */
    @Override
    public void drawFrame(SurfaceTexture texture) {
        if (!glReady) return;

        // Offscreen passes run at the surface size times StampHelper's memoryFactor, so a factor
        // of 0.5 on a 1080×1440 surface renders at 540×720.
        int measureWidth = (int) (surfaceView.getWidth() * StampHelper.instance.memoryFactor);
        int measureHeight = (int) (surfaceView.getHeight() * StampHelper.instance.memoryFactor);

        // The snapshot has to come before the passes below, which overwrite patchTexture and
        // brushTexture. Fresh buffers are made so the snapshot buffers stay as the "before" state.
        if (cloneDragging) {
            cloneDragging = false;
            StampHelper.instance.resultTexture = StampHelper.instance.brushTexture;
            StampHelper.instance.targetTexture = StampHelper.instance.patchTexture;
            StampHelper.instance.sourceBuffer = cloneBuffer;
            StampHelper.instance.targetBuffer = cloneBufferAlt;
            cloneBuffer = new FrameBuffer();
            cloneBufferAlt = new FrameBuffer();
        }

        Log.e("StampActivity", "onDrawFrame: " + StampHelper.instance.baseTexture + ", " + StampHelper.instance.patchTexture + ", " + surfaceView.getWidth() + ", " + surfaceView.getHeight());

        // clone - update patch texture
        cloneBuffer.bind(measureWidth, measureHeight);
        GLES20.glViewport(0, 0, measureWidth, measureHeight);
        stampRenderer.render(StampHelper.instance.baseTexture, StampHelper.instance.patchTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        cloneBuffer.unbind();
        // From here on the patch is the freshly stamped result and is fed back into the next
        // frame's stamp pass.
        StampHelper.instance.patchTexture = cloneBuffer.getTexture();

        // clone - update brush texture
        cloneBufferAlt.bind(measureWidth, measureHeight);
        GLES20.glViewport(0, 0, measureWidth, measureHeight);
        // Composites the source with the new patch; the result becomes the brush texture that
        // later strokes start from.
        imageRenderer.renderWithFlip(StampHelper.instance.sourceTexture, StampHelper.instance.patchTexture, false);
        cloneBufferAlt.unbind();
        StampHelper.instance.brushTexture = cloneBufferAlt.getTexture();

        // apply patch after touch up
        if (cloneDropped) {
            if (mode == 1) {
                cloneDropped = false;
                StampHelper.instance.recordCloneStamp(
                        StampHelper.instance.sourceBuffer,
                        cloneBuffer,
                        StampHelper.instance.targetBuffer,
                        cloneBufferAlt,
                        StampHelper.instance.targetTexture,
                        StampHelper.instance.patchTexture,
                        StampHelper.instance.resultTexture,
                        StampHelper.instance.brushTexture
                );
            }
        }

        // display
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        // Draws straight to the surface at its full size, after the offscreen viewport is
        // restored.
        imageRenderer.render(StampHelper.instance.sourceTexture, StampHelper.instance.patchTexture);

        // draw magnifier
        if (touchActive) {
            overlayBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
            imageRenderer.render(StampHelper.instance.sourceTexture, StampHelper.instance.patchTexture);
            overlayBuffer.unbind();
        }

        // Set after an eraser result, so the erased composite becomes the base for later stamping.
        if (needsRedraw) {
            needsRedraw = false;
            StampHelper.instance.baseTexture = StampHelper.instance.brushTexture;
        }

        // save
        if (saving) {
            magnifierBuffer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageRenderer.render(StampHelper.instance.sourceTexture, StampHelper.instance.patchTexture);
            Bitmap bitmap = captureFrame();
            // onBitmapSaved clears saving, so each confirmExit gives a single capture.
            onBitmapSaved(bitmap);
            magnifierBuffer.unbind();
        }

        // eraser
        if (eraseRequested) {
            eraseRequested = false;

            magnifierBuffer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageRenderer.render(StampHelper.instance.sourceTexture, StampHelper.instance.patchTexture);
            Bitmap result = captureFrame();
            // The captured composite is handed to the eraser helper before openEraser starts the
            // eraser screen.
            StampEraserHelper.instance.initBitmaps(result, sourceBitmap.getWidth(), sourceBitmap.getHeight());

            openEraser();
            magnifierBuffer.unbind();
        }
    }

    @Override
    public void onSurfaceChanged(int w, int h) {
        Log.e("StampActivity", "onGLSurfaceChanged: " + w + ", " + h);
    }

    /**
     * Runs on the render thread once the EGL context exists. All filters and framebuffers must be
     * created here, inside that context, before the latch lets initSubviews go on.
     */
    @Override
    public void onGlCreated(EglCore hSurface) {
        Log.e("StampActivity", "onGLSurfaceCreated: ");

        surfaceView.sendSurface(magnifierView.getSurface());

        renderer = new MagnifierRenderer();
        stampRenderer = new CloneStampFilter();
        imageRenderer = new CloneShowFilter();
        cloneBuffer = new FrameBuffer();
        cloneBufferAlt = new FrameBuffer();
        magnifierBuffer = new FrameBuffer();
        overlayBuffer = new FrameBuffer();

        if (surfaceLatch != null && surfaceLatch.getCount() > 0) {
            surfaceLatch.countDown();
        }
    }

    /**
     * While a finger is down, draws the magnifier into a 100dp square viewport from overlayBuffer.
     * Its zoom is the surface zoom plus 0.25, kept within minScale..maxScale: zoom 1 gives 1.25,
     * and zoom 7.9 gives 8.15, which is capped at 8.
     */
    @Override
    public void onFrameEnd() {
        Log.d("StampActivity", "onDrawMagnifier: 绘制放大镜1 ");
        if (touchActive) {
            Log.d("StampActivity", "onDrawMagnifier: 绘制放大镜");
            GLES20.glViewport(0, 0, DisplayUtils.dpToPx(100), DisplayUtils.dpToPx(100));
            MagnifierHelper helper = MagnifierHelper.instance;
            float scaleZoom = zoom + 0.25f;
            float scale = Math.min(Math.max(minScale, scaleZoom), maxScale);
            helper.draw(surfaceView.getWidth(), surfaceView.getHeight(), false, scale);
            renderer.draw(helper.halfSize, helper.vertices, overlayBuffer.getTexture());
        }
    }

    /**
     * Applies the eraser screen's result. The brush size and view transform come back from
     * ProjectState. A redraw answer restarts from the source; otherwise the returned image becomes
     * the new patch and is recorded as a restore entry. Exceptions are swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == REQUEST_ERASER) {
            try {
                String imagePath = data.getStringExtra("imagePath");
                boolean redraw = data.getBooleanExtra("redraw", false);

                sizeSeekBar.setProgress(ProjectState.defaultSize);

                // resetView clears ProjectState, so the stored transform is copied first and then
                // applied again.
                float savedZoom = ProjectState.zoomDelta;
                float savedPanX = ProjectState.panX;
                float savedPanY = ProjectState.panY;
                resetView();
                if (savedZoom != 0) {
                    applyZoomDelta(savedZoom);
                    applyPanDelta(savedPanX, savedPanY);
                    ivReset.setVisibility(View.VISIBLE);
                }

                if (redraw) {
                    redrawImage();
                    return;
                }

                // Decoded at the source bitmap's size so it lines up texel for texel with the
                // other textures.
                Bitmap bitmap = BitmapUtils2.decodeFileToSize(imagePath, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);

                needsRedraw = true;

                surfaceView.postRunnable(() -> {
                    try {
                        stampRenderer.setPoints(null);

                        // Same snapshot as at stroke start, taken before the returned image
                        // replaces the patch, so the restore entry can be undone.
                        StampHelper.instance.resultTexture = StampHelper.instance.brushTexture;
                        StampHelper.instance.targetTexture = StampHelper.instance.patchTexture;
                        StampHelper.instance.sourceBuffer = cloneBuffer;
                        StampHelper.instance.targetBuffer = cloneBufferAlt;
                        cloneBuffer = new FrameBuffer();
                        cloneBufferAlt = new FrameBuffer();

                        int alphaTex = TextureUtils.loadTexture(bitmap, -1, false);
                        StampHelper.instance.patchTexture = alphaTex;
                        // The result texture is passed as both the before and the after brush.
                        StampHelper.instance.recordCloneRestore(
                                StampHelper.instance.sourceBuffer,
                                cloneBuffer,
                                StampHelper.instance.targetBuffer,
                                cloneBufferAlt,
                                StampHelper.instance.targetTexture,
                                StampHelper.instance.patchTexture,
                                StampHelper.instance.resultTexture,
                                StampHelper.instance.resultTexture
                        );

                        surfaceView.sendTexture(surfaceTexture);
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Back and Save both go through confirmExit; only Save sets saveRequested, which decides
     * between saving the project and returning a temp file.
     */
    @OnClick({R.id.ivBack,
            R.id.stampBtn,
            R.id.ivSave,
            R.id.ivReset,
            R.id.ivErase,
            R.id.ivUndo,
            R.id.ivRedo,
            R.id.ivTutorial,
            R.id.ivHome,
            R.id.cloneBtn,
            R.id.ivReDraw})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivErase:
                EventLogger.logEvent("主编辑页面_印章_橡皮擦");

                // The dialog cannot be cancelled and stays up until openEraser dismisses it after
                // the capture.
                eraseDialog = new LoadingDialog(this);
                eraseDialog.setCancelable(false);
                eraseDialog.show();

                eraseRequested = true;
                surfaceView.sendTexture(surfaceTexture);
                break;
            case R.id.stampBtn:
                selectMode(ivStamp);
                break;
            case R.id.cloneBtn:
                selectMode(ivStampClone);
                break;
            case R.id.ivReDraw:
                tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    redrawImage();
                    tipsDialog.dismiss();
                });
                break;
            case R.id.ivSave:
                EventLogger.logEvent("主编辑页面_保存");
                saveRequested = true;
                confirmExit();
                break;
            case R.id.ivHome:
                EventLogger.logEvent("主编辑页面_首页");
                if (!project.saved) {
                    tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
                break;
            case R.id.ivTutorial:
                openTutorial();
                break;
            // After undo or redo, each icon is selected when its stack still has entries.
            case R.id.ivUndo:
                EventLogger.logEvent("主编辑页面_撤销");
                StampHelper.instance.undo();
                if (StampHelper.instance.redoStack.isEmpty()) {
                    ivRedo.setSelected(false);
                } else {
                    ivRedo.setSelected(true);
                }
                if (StampHelper.instance.undoStack.isEmpty()) {
                    ivUndo.setSelected(false);
                } else {
                    ivUndo.setSelected(true);
                }
                break;
            case R.id.ivRedo:
                EventLogger.logEvent("主编辑页面_重做");
                StampHelper.instance.redo();
                if (StampHelper.instance.redoStack.isEmpty()) {
                    ivRedo.setSelected(false);
                } else {
                    ivRedo.setSelected(true);
                }
                if (StampHelper.instance.undoStack.isEmpty()) {
                    ivUndo.setSelected(false);
                } else {
                    ivUndo.setSelected(true);
                }
                break;
            case R.id.ivReset:
                EventLogger.logEvent("主编辑页面_缩放_恢复尺寸");
                resetView();
                break;
            case R.id.ivBack:
                confirmExit();
                break;
        }
    }

    /**
     * Returns the surface to scale 1 with no pan and clears the stored transform. The renderer's
     * scale is updated on the render thread, with a null check because this can run before
     * onGlCreated has built the filters.
     */
    private void resetView() {
        tvToast.hide();
        ProjectState.zoomDelta = 0;
        ProjectState.panX = 0;
        ProjectState.panY = 0;
        zoom = 1;
        ivReset.setVisibility(View.INVISIBLE);
        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);
        surfaceView.setScaleX(1);
        surfaceView.setScaleY(1);
        surfaceView.postRunnable(() -> {
            if (surfaceView != null && stampRenderer != null) {
                stampRenderer.setScale(surfaceView.getScaleX());
            }
        });
    }

    /**
     * Adds the delta to the current scale and clamps it to 0.1..8; for example, 1.5 with a delta
     * of -0.6 gives 0.9, shown as 90%. The reset icon is selected at or below 100%. The stored
     * zoomDelta feeds later restores, and the shader gets the new scale on the render thread.
     */
    private void applyZoomDelta(float delta) {
        float scale = surfaceView.getScaleX() + delta;
        scale = Math.min(Math.max(minScale, scale), maxScale);
        zoom = scale;
        int scalePercent = (int) (100 * scale);
        if (scalePercent > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + scalePercent + "%");

        // The check uses the truncated integer percent, so a scale of 1.004 counts as 100% and
        // stores zoomDelta as 0, while the view keeps 1.004.
        if (scalePercent == 100) {
            ProjectState.zoomDelta = 0;
            if (!atFullZoom) {
                atFullZoom = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = scale - 1.0f;
            atFullZoom = false;
        }
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);

        surfaceView.postRunnable(() -> stampRenderer.setScale(surfaceView.getScaleX()));
    }

    /**
     * The text view must be in tvNameList, since its index is used directly.
     */
    private void selectTab(TextView textView) {
        for (int i = 0; i < tvNameList.size(); i++) {
            tvNameList.get(i).setSelected(false);
        }
        int index = tvNameList.indexOf(textView);
        tvNameList.get(index).setSelected(true);
    }

    /**
     * Translation adds up, so restoring a stored pan needs translation 0 to start with.
     */
    private void applyPanDelta(float x, float y) {
        float newX = surfaceView.getTranslationX() + x;
        float newY = surfaceView.getTranslationY() + y;
        surfaceView.setTranslationX(newX);
        surfaceView.setTranslationY(newY);
    }

    private void openTutorial() {
        EventLogger.logEvent("主编辑页面_教程");
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    /**
     * Saving happens in drawFrame, not here: this sets the flag, shows a loading dialog that
     * cannot be cancelled, and asks the render thread for a frame.
     */
    private void confirmExit() {
        saving = true;

        saveDialog = new LoadingDialog(StampActivity.this);
        saveDialog.show();
        saveDialog.setCancelable(false);

        surfaceView.postRunnable(() -> surfaceView.sendTexture(surfaceTexture));
    }

    /**
     * Throws away all edits: project size and view are reset, the working bitmap goes back to the
     * source, and the layout is rebuilt. Then on the render thread StampHelper is released and the
     * textures are uploaded again, as in initSubviews. The source is also written back to
     * imagePath in the background.
     */
    private void redrawImage() {
        ProjectState.applyProjectSize(project);

        resetView();

        // The working bitmap is recycled only when it is a separate object from the source.
        if (RetouchHelper.instance.workBitmap != RetouchHelper.instance.sourceBitmap) {
            if (RetouchHelper.instance.workBitmap != null && !RetouchHelper.instance.workBitmap.isRecycled())
                RetouchHelper.instance.workBitmap.recycle();
            RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        }

        reloadSource(RetouchHelper.instance.sourceBitmap);
        // These flags go back to the caller on exit.
        redraw = true;
        drawAgain = false;
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d("StampActivity", "run: resetOperate");
                StampHelper.instance.release(false);
                StampHelper.instance.sourceTexture = TextureUtils.loadTexture(RetouchHelper.instance.sourceBitmap, -1, false);
                StampHelper.instance.maskTexture = TextureUtils.loadTexture(StampHelper.instance.maskBitmap, -1, false);
                StampHelper.instance.baseTexture = StampHelper.instance.sourceTexture;
                StampHelper.instance.brushTexture = StampHelper.instance.sourceTexture;
                StampHelper.instance.patchTexture = StampHelper.instance.maskTexture;

                surfaceView.sendTexture(surfaceTexture);
            }
        });
        TaskRunner.runInBackground(() -> FileUtils.saveBitmap(RetouchHelper.instance.sourceBitmap, imagePath));
    }

    /**
     * Marks the project saved and flags the return, so onResume resets the view when the user
     * comes back.
     */
    final void openResultPage() {
        project.saved = true;
        Intent intent = new Intent(StampActivity.this, ResultActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", type);
        startActivity(intent);
        returnedFromResult = true;
    }

    /**
     * Places the 100dp magnifier with its left edge at 17dp or at the container width minus 117dp.
     * Its center then sits 67dp from the nearer edge, matching isInsideMagnifier.
     */
    private void toggleMagnifierSide() {
        magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(35 - 18));
        } else {
            magnifierView.setX(container.getWidth() - DisplayUtils.dpToPx(35 + 82));
        }
    }

    /**
     * The icon must be in modeIcons. The clone-source button switches to mode 0 and recenters the
     * marker in the tab area; any other icon switches to stamp mode, shown by the selected marker.
     */
    private void selectMode(ImageView imageView) {
        for (int i = 0; i < modeIcons.size(); i++) {
            modeIcons.get(i).setSelected(false);
            modeLabels.get(i).setSelected(false);
        }
        imageView.setSelected(true);
        int index = modeIcons.indexOf(imageView);
        modeLabels.get(index).setSelected(true);

        if (imageView == ivStampClone) {
            mode = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();
            params.leftMargin = tabContent.getWidth() / 2 - ivClone.getWidth() / 2;
            params.topMargin = tabContent.getHeight() / 2 - ivClone.getHeight() / 2;
            ivClone.setLayoutParams(params);

            ivClone.setSelected(false);
        } else {
            mode = 1;
            ivClone.setSelected(true);
        }
    }

    /**
     * Runs in the background 160 ms after it is called. It reads the image size without decoding
     * pixels, decodes at the project's temp size, then blocks up to 10 seconds on the surface
     * latch before handing off to initSubviews on the main thread.
     */
    private void loadImage() {
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            Log.d("StampActivity", "resizeImage: 裁剪  获取图片大小  " + options.outWidth + "  " + options.outHeight);
            float ratio = options.outWidth / (float) options.outHeight;

            int degrees = BitmapUtils2.readRotationDegrees(imagePath);
            // A 90° or 270° rotation swaps width and height, so the inverse ratio is used: a
            // 4000×3000 file at 90° lays out as 0.75.
            if (degrees % 180 != 0) {
                ratio = options.outHeight / (float) options.outWidth;
            }

            layoutRect = FrameUtils.fitCenterFrameBySize(new FrameUtils.SizeF(container.getWidth(), container.getHeight()), ratio);

            sourceBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            Log.d("StampActivity", "resizeImage: 裁剪 " + project.tempWidth + "  " + project.tempHeight);

            // A null decode is treated as running out of memory, and the screen closes.
            if (sourceBitmap == null) {
                showMemoryError();
                return;
            }
            StampHelper.instance.initBitmaps(sourceBitmap);

            try {
                boolean reached = surfaceLatch.await(10, TimeUnit.SECONDS);
                if (!reached) {
                    showMemoryError();
                    return;
                }

                TaskRunner.runOnMainThread(this::initSubviews);
            } catch (Exception ignored) {
            }
        }, 160);
    }

    /**
     * Rebuilds the layout for a new source bitmap. The old bitmap is recycled only when it is not
     * the one RetouchHelper still holds, and the shader is reset to its startup settings on the
     * render thread.
     */
    private void reloadSource(Bitmap bitmap) {
        float ratio = bitmap.getWidth() / (float) bitmap.getHeight();

        int degrees = BitmapUtils2.readRotationDegrees(imagePath);
        if (degrees % 180 != 0) {
            ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        }

        layoutRect = FrameUtils.fitCenterFrameBySize(new FrameUtils.SizeF(container.getWidth(), container.getHeight()), ratio);

        if (sourceBitmap != RetouchHelper.instance.sourceBitmap && sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        sourceBitmap = RetouchHelper.instance.sourceBitmap;

        StampHelper.instance.resetBitmaps(sourceBitmap);
        imageView.setImageBitmap(RetouchHelper.instance.workBitmap);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutRect.wInt(), layoutRect.hInt()
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        imageView.setLayoutParams(params);

        RelativeLayout.LayoutParams cloneParams = new RelativeLayout.LayoutParams(
                (int) (layoutRect.width * 0.4f), (int) (layoutRect.width * 0.4f)
        );
        cloneParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();
        params.leftMargin = tabContent.getWidth() / 2 - ivClone.getWidth() / 2;
        params.topMargin = tabContent.getHeight() / 2 - ivClone.getHeight() / 2;
        ivClone.setLayoutParams(params);

        surfaceView.postRunnable(() -> {
            stampRenderer.setOffset(null);
            stampRenderer.setPoints(null);
            stampRenderer.setRatio(sourceBitmap.getHeight() / (float) sourceBitmap.getWidth());
            stampRenderer.setOpacity(1.0f);
            stampRenderer.setHardness(0.4f);
        });
    }

    /**
     * Puts the marker's center at the given container point.
     */
    private void moveCloneTo(float x, float y) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivClone.getLayoutParams();
        params.leftMargin = (int) (x - ivClone.getWidth() / 2);
        params.topMargin = (int) (y - ivClone.getHeight() / 2);
        ivClone.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp);
        ButterKnife.bind(this);

        // 绘制控件到notch屏幕中
        NotchHelper.getInstance().setDisplayInNotch(this);
        // On a notched screen the top bar is pushed down to each reported notch rect's bottom.
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("StampActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (!notchInfo.hasNotch) {
                    return;
                }
                for (Rect rect : notchInfo.notchRects) {
                    Log.i("StampActivity", "notch screen Rect =  " + rect.toShortString());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                    layoutParams.topMargin = rect.bottom;

                    topLayout.setLayoutParams(layoutParams);
                }
            }
        });

        imagePath = getIntent().getStringExtra("imagePath");
        projectId = getIntent().getLongExtra("projectId", -1);
        type = getIntent().getIntExtra("type", 0);
        project = DataManager.getInstance().findProject(projectId);
        // Without a matching project the screen closes at once, before any GL or bitmap setup.
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        StampHelper.instance.initBitmaps(null);

        // This order decides the indexes selectMode pairs: clone-source first, stamp second.
        modeIcons.add(ivStampClone);
        modeIcons.add(ivStamp);
        modeLabels.add(cloneTextView);
        modeLabels.add(stampTextView);
        for (int i = 0; i < tvNameList.size(); i++) {
            final int index = i;
            tvNameList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tvNameList.get(index));
                }
            });
        }
        // The screen opens in source mode, with the size tab selected.
        selectMode(ivStampClone);
        selectTab(tvSize);

        surfaceView.setOpaque(false);
        surfaceView.setRenderer(this);
        magnifierView.getHolder().addCallback(this);

        // Delayed so the container has been measured, since loadImage uses its width and height.
        tabContent.postDelayed(() -> loadImage(), 48);

        initDialog = new LoadingDialog(this);
        initDialog.show();
    }

    /**
     * Frees bitmaps, StampHelper state and every GL object this screen created; the null checks
     * cover a screen that closed before the render thread set up.
     */
    @Override
    protected void onDestroy() {
        if (sourceBitmap != RetouchHelper.instance.sourceBitmap && sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        StampHelper.instance.release(true);

        if (surfaceView != null) surfaceView.sendRelease();
        if (surfaceTexture != null) surfaceTexture.release();
        if (cloneBuffer != null) cloneBuffer.release();
        if (cloneBufferAlt != null) cloneBufferAlt.release();
        if (overlayBuffer != null) overlayBuffer.release();
        if (magnifierBuffer != null) magnifierBuffer.release();
        if (stampRenderer != null) stampRenderer.release();
        if (imageRenderer != null) imageRenderer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Coming back from the result page resets the zoom. Each resume requests a frame so the
     * surface is redrawn once the texture exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (returnedFromResult) {
            resetView();
            returnedFromResult = false;
        }

        tvToast.hide();
        if (surfaceView != null && surfaceTexture != null)
            surfaceView.sendTexture(surfaceTexture);
    }

}
