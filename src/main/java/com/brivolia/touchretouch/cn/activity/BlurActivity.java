/*
 * Runs the blur editor screen. It decodes the project image in the background, uploads it as GL
 * textures and renders a plain, shape-limited or smart blur through a chain of framebuffer passes,
 * whose result drawFrame shows on a VideoTextureView. Sliders, touches and tool buttons change
 * shared fields such as toolMode, intensity, smooth, shapeType, reverse and currentState, queue
 * renderBlurPipeline and record steps in the BlurHistory singleton; on undo or redo that singleton
 * calls back into restoreState or loadMaskBitmap. Done, back, save and eraser all go through
 * requestDone, which sets processing so the next drawFrame renders at full image size into
 * previewFbo and calls saveResult to read the pixels back. pendingAction and pendingSave then
 * decide where that bitmap goes: back to EditActivity, into the project before the result screen,
 * or into a temp file for BlurEraserActivity.
 */
package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.BlurHistory;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.history.stroke.CompositeStroke;
import com.brivolia.touchretouch.cn.edit.history.stroke.PointStroke;
import com.brivolia.touchretouch.cn.edit.history.stroke.RectStroke;
import com.brivolia.touchretouch.cn.edit.history.stroke.StrokeBase;
import com.brivolia.touchretouch.cn.edit.history.stroke.TextStroke;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.Rotation;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchEventView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.ad.listener.PopAdListener;
import com.prilaren.analytics.EventLogger;
import com.prilaren.gl.filter.base.GlFilter;
import com.prilaren.gl.filter.blur.BlurCompositeFilter;
import com.prilaren.gl.filter.blur.HorizontalBlurFilter;
import com.prilaren.gl.filter.blur.ShapeBlurFilter;
import com.prilaren.gl.filter.blur.ShapePreviewFilter;
import com.prilaren.gl.filter.blur.VerticalBlurFilter;
import com.prilaren.ncnn4j.HumanSegmenter;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.shape.CircleLightShape;
import zhy.com.highlight.shape.RectLightShape;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Implements VideoTextureView.Renderer, so the view calls onGlCreated, onSurfaceChanged, drawFrame
 * and onFrameEnd. The annotated views are filled by ButterKnife.bind in onCreate, so none of them
 * may be touched before that call.
 */
public class BlurActivity extends DensityFixActivity implements VideoTextureView.Renderer {
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.swReverse)
    Switch swReverse;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.intensitySeekBar)
    SeekBar intensitySeekBar;
    @BindView(R.id.smoothSeekBar)
    SeekBar smoothSeekBar;
    @BindView(R.id.portraitView)
    MyImageView portraitView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.ivUndo)
    View ivUndo;
    @BindView(R.id.ivRedo)
    View ivRedo;
    @BindView(R.id.blurMenu)
    View blurMenu;
    @BindView(R.id.tabReverse)
    View tabReverse;
    @BindView(R.id.blurSmoothMenu)
    View blurSmoothMenu;
    @BindView(R.id.eraseBtn)
    View eraseBtn;
    @BindView(R.id.eraseTextView)
    View tvErase;
    @BindView(R.id.shapeBtn)
    ImageView btnShape;
    @BindView(R.id.touchPointView)
    TouchEventView touchPointView;
    @BindView(R.id.tabContent)
    FrameLayout tabContent;
    /**
     * Both lists are ordered blur, shape, smart, eraser, so a list index equals the toolMode that
     * selectTool marks as selected. Index 3 is the eraser entry that the slider and switch
     * handlers enable again.
     */
    @BindViews({R.id.blurBtn, R.id.shapeBtn, R.id.smartBtn, R.id.eraseBtn}) List<ImageView> ivList;
    @BindViews({R.id.blurTextView, R.id.shapeTextView, R.id.smartTextView, R.id.eraseTextView}) List<TextView> tvList;
    /**
     * The clickable shape button whose id routes to the btnShape case of onClick; showShapeGuide
     * passes it to onClick to simulate a tap. btnShape above is the icon whose image and selected
     * state change.
     */
    @BindView(R.id.btnShape)
    View btnShapeView;
    @BindView(R.id.btnErase)
    View btnErase;

    // ===================== 数据与设置 =====================
    private Project project;
    /**
     * Source image path from the intent. redrawImage overwrites this file with the source bitmap,
     * and the eraser screen receives it as projectImagePath.
     */
    private String imagePath;
    private long projectId;
    private int projectType;
    private Bitmap originalBitmap; // 原始图片
    /**
     * fitRect, layoutRect and originalRect are all fitted to the container at the image ratio.
     * layoutRect positions tabContent, originalRect sizes the surface texture, and fitRect gives
     * centerPoint.
     */
    private FrameUtils.FloatRect fitRect;
    private FrameUtils.FloatRect layoutRect;
    private PointF centerPoint;

    /**
     * Shared BlurHistory instance that holds the base and mask textures, the mask path per tool,
     * the undo and redo stacks and the step handlers installed in initControls.
     */
    private BlurHistory blurSession;
    /**
     * Shape-blur center, scale and rotation in view pixels, read by both blur and preview shaders.
     * loadProjectImage and applyNewProjectBitmap reset it to the frame center with scale 1 and
     * rotation 0.
     */
    private PointStroke currentState;
    /**
     * Copy of currentState taken when a one- or two-finger gesture starts, recorded as the before
     * state when the gesture ends.
     */
    private PointStroke touchStartState;

    private FrameUtils.FloatRect originalRect;
    private Bitmap workBitmap; // 用于创建纹理的图片
    // 控制状态
    private boolean userChanged = false;
    /**
     * redrawRequested and the userChanged flag above are returned to EditActivity as the redraw
     * and drawAgain extras. redrawImage sets the first and clears the second.
     */
    private boolean redrawRequested = false;
    /**
     * Blur strength slider value. The seek bars are set to 40 by default, and brushSize is derived
     * from this value with a floor of 5.
     */
    private int intensity;
    private int smooth;
    /**
     * 0 selects the circle shape and 1 the long rectangle; the shaders receive 0 or 1 through
     * uType.
     */
    private int shapeType;
    private boolean reverse;
    /**
     * Active tool: -1 none, 0 plain blur, 1 shape blur, 2 smart blur. The value matches the ivList
     * index that selectTool marks as selected.
     */
    private int toolMode;
    /**
     * lastReverse and lastShapeMode hold the switch and shape values from just before a toggle;
     * onClick sets them before recording the history step.
     */
    private boolean lastReverse;
    private int lastShapeMode;
    /**
     * True while the compare button is held; drawFrame then draws blurSession.maskTexture, the
     * unedited image, instead of resultTexture.
     */
    private boolean showOriginal;
    /**
     * Set by the save button so saveResult stores the result in the project and opens the result
     * screen instead of returning to EditActivity.
     */
    private boolean pendingSave;
    /**
     * Shared throttle timestamp. Slider drags, touch moves, scaling and rotation re-render at most
     * once per 100 ms between them.
     */
    private long lastUpdateTime;
    /**
     * Blur strength in percent, passed to renderBlurPipeline as mode. It is 0 with no tool or
     * after a redraw, so that render has a zero radius.
     */
    private int brushSize = 40;
    private int intensityAtTouch;
    private int smoothAtTouch;
    /**
     * 0 means a normal finish or save; 1 means the captured frame goes to a temp file and opens
     * BlurEraserActivity. saveResult sets it back to 0.
     */
    private int pendingAction = 0;
    private boolean useOverlay = true;
    /**
     * Set by requestDone and cleared by saveResult. While it is true, drawFrame renders into
     * previewFbo at bitmap size and the shape outline uniform is off.
     */
    boolean processing = false;
    /**
     * Stays false until one second after initControls has created the textures, so drawFrame does
     * not run with missing textures.
     */
    boolean surfaceReady = false;
    /**
     * Counts initControls retries while waiting for onGlCreated; after four retries the screen
     * closes with a memory error.
     */
    private int retryCount = 0;

    /**
     * Segmentation result for smart mode. It is shown in portraitView and drawn over the saved
     * result; a recycled bitmap counts as absent and triggers a new segmentation.
     */
    private Bitmap smartResultBitmap;

    // ===================== 渲染相关 =====================
    private SurfaceTexture surfaceTexture;
    /**
     * Created in onGlCreated with alpha 1 and hardness 0.7. loadMaskBitmap resets its current
     * point and mode after each mask change.
     */
    private EraserFilter effectFilter;
    /**
     * Holds the current frame when the shape preview overlay is on, so renderPreviewPass can draw
     * it together with the outline.
     */
    private FrameBuffer mainFbo;
    private FrameBuffer secondaryFbo;
    /**
     * Texture that drawFrame shows when the original is not requested; renderBlurPipeline sets it
     * to stageFbo1's output and redrawImage to resetFbo's.
     */
    private int resultTexture;
    /**
     * Combines the displayed texture with the current tool's mask texture whenever that tool has a
     * mask.
     */
    private MaskCompositeFilter maskFilter;
    private GlRenderer screenRenderer;

    /**
     * Five passes: shape blur, horizontal blur, vertical blur, composite, and an outline preview.
     * All are created and initialized once in onGlCreated.
     */
    private GlFilter blurProgram;
    private GlFilter horizontalBlurProgram;
    private GlFilter verticalBlurProgram;
    private GlFilter compositeProgram;
    private GlFilter previewProgram;

    /**
     * Render targets for the blur passes. stageFbo1 holds the shape blur and later the composite;
     * stageFbo2 and stageFbo3 hold the two directional blurs; stageFbo2 also receives the
     * standalone preview.
     */
    private FrameBuffer stageFbo1, stageFbo2, stageFbo3;



    /**
     * Shown from onCreate until the first pipeline render after setup; finishWithMemoryError also
     * dismisses it.
     */
    private LoadingDialog initDialog;

    /**
     * OpenCV load callback used by onResume. Success only logs; every other status goes to the
     * base class handling.
     */
    private BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                Log.i("BlurActivity", "OpenCV loaded successfully");
            } else {
                super.onManagerConnected(status);
            }
        }
    };

    /**
     * Entry to smart mode. It renders the blur, then either reuses a cached segmentation or
     * schedules a new one. The caller must already show smartLoadingDialog, because segmentation
     * only starts while that dialog is up.
     */
    private void refreshPortrait() {
        renderBlurPipeline(brushSize);
        if (smartResultBitmap == null || smartResultBitmap.isRecycled()) {
            // With no usable result, segmentation runs 16 ms later on the original bitmap, and the
            // loading dialog stays until the callback dismisses it.
            TaskRunner.runOnMainThreadDelayed(() -> runSmartSegmentation(originalBitmap), 16L);
            return;
        }
        portraitView.setImageBitmap(smartResultBitmap);
        portraitView.setVisibility(View.VISIBLE);
        smartLoadingDialog.dismiss();
    }

    /**
     * Starts segmentation only while smartLoadingDialog is showing, so a call without that dialog
     * does nothing.
     */
    private void runSmartSegmentation(Bitmap source) {
        if (smartLoadingDialog != null && smartLoadingDialog.isShowing()) {
            // The callback is moved to the main thread before it touches views or dialogs.
            HumanSegmenter.getInstance().segmentForBlur(source, (mask, info, time) -> TaskRunner.runOnMainThread(() -> {
                // A dialog that is no longer showing means the wait was ended meanwhile, so a late
                // result is dropped rather than applied.
                if (smartLoadingDialog == null || !smartLoadingDialog.isShowing()) return;
                smartLoadingDialog.dismiss();
                if (mask != null) {
                    setSmartResultBitmap(mask);
                } else {
                    ToastUtils.showToastRes(R.string.Something_went_wrong);
                }
            }));
        }
    }


    /**
     * Caches the mask for saveResult and for later visits to smart mode, and shows it over the
     * image.
     */
    private void setSmartResultBitmap(Bitmap result) {
        smartResultBitmap = result;
        portraitView.setImageBitmap(result);
        portraitView.setVisibility(View.VISIBLE);
    }

    // ===================== 渲染管线 (renderBlurPipeline) =====================
    // 分多步渲染模糊效果，最后把结果纹理交给 SurfaceTexture 显示
    private void renderBlurPipeline(int mode) {
        // All GL work is queued with postRunnable, so these calls run with the view's GL context;
        // fields such as toolMode, processing and currentState are read when the runnable
        // executes, not when it is queued.
        surfaceView.postRunnable(() -> {
            final int fboWidth = surfaceView.getWidth();
            final int fboHeight = surfaceView.getHeight();

            // Radius scales with strength and view size, capped at 20. Example: a 1080x1440 view
            // with mode 40 gives min(20, 14.4) * 0.4 = 5.76; mode 0 gives 0.
            final float blurRadius = (mode / 100.0f) * Math.min(20.0f, Math.max(fboWidth, fboHeight) / 100.0f);
            final boolean radialMaskEnabled = toolMode == 1;
            // The outline uniform is on only in shape mode with the overlay enabled and no capture
            // pending, so a captured frame is rendered without it.
            final boolean drawCircleEnabled = radialMaskEnabled && useOverlay && !processing;

            // Pass 1 renders the base texture through the shape blur into stageFbo1, using the
            // shape center, scale, rotation, reverse and type as uniforms.
            stageFbo1.bind(fboWidth, fboHeight);
            GLES20.glViewport(0, 0, fboWidth, fboHeight);
            blurProgram.setTexture(0, blurSession.baseTexture);
            blurProgram.setFloatArray("uSize", new float[]{fboWidth, fboHeight});
            blurProgram.setFloat("uIndensity", blurRadius);
            blurProgram.setFloat("uSmooth", smooth / 100.f);
            if (radialMaskEnabled && currentState != null && currentState.center != null) {
                // Center is normalized and y is inverted. Example: (540, 360) in a 1080x1440 view
                // gives (0.5, 0.75).
                blurProgram.setFloatArray("uCenter", new float[]{currentState.center.x / surfaceView.getWidth(),
                        1.f - currentState.center.y / surfaceView.getHeight()});
            }
            // Outside shape mode, scale and rotation are sent as 0, and reverse is sent as 0
            // further down.
            float shapeSx;
            if (!radialMaskEnabled || currentState == null) {
                shapeSx = 0.f;
            } else {
                shapeSx = currentState.scale;
            }
            float shapeSy;
            if (!radialMaskEnabled || currentState == null) {
                shapeSy = 0.f;
            } else {
                shapeSy = currentState.scale;
            }
            float shapeRo;
            if (!radialMaskEnabled || currentState == null) {
                shapeRo = 0.f;
            } else {
                // Maps degrees so that 0 becomes 0.5, -180 becomes 0 and 180 becomes 1. Rotation
                // accumulates without wrapping, so 540 degrees gives 2.0.
                shapeRo = currentState.rotationDegrees / 360f + 0.5f;
            }
            blurProgram.setFloat("uScaleX", shapeSx);
            blurProgram.setFloat("uScaleY", shapeSy);
            blurProgram.setFloat("uRotate", shapeRo);
            blurProgram.setFloat("uDebug", drawCircleEnabled ? 1.f : 0.f);
            if (toolMode == 1) {
                blurProgram.setFloat("uReverse", reverse ? 1.0f : 0.0f);
            } else {
                blurProgram.setFloat("uReverse", 0.0f);
            }
            // Any nonzero shapeType is sent as 1, the rectangle.
            blurProgram.setFloat("uType", shapeType == 0 ? 0.f : 1f);
            blurProgram.draw(true, false);
            stageFbo1.unbind();

            // Pass 2 blurs stageFbo1 horizontally into stageFbo2 with the same radius and a zero
            // angle.
            stageFbo2.bind(fboWidth, fboHeight);
            GLES20.glViewport(0, 0, fboWidth, fboHeight);
            horizontalBlurProgram.setTexture(0, stageFbo1.getTexture());
            horizontalBlurProgram.setFloatArray("uSize", new float[]{fboWidth, fboHeight});
            horizontalBlurProgram.setFloat("uIndensity", blurRadius);
            float depthAngle;
            depthAngle = 0.f;
            horizontalBlurProgram.setFloat("uAngle", depthAngle);
            horizontalBlurProgram.draw(true, false);
            stageFbo2.unbind();

            // Pass 3 blurs stageFbo2 vertically into stageFbo3 and also samples the unblurred
            // stage-1 output as a second input.
            stageFbo3.bind(fboWidth, fboHeight);
            GLES20.glViewport(0, 0, fboWidth, fboHeight);
            verticalBlurProgram.setTexture(0, stageFbo2.getTexture());
            verticalBlurProgram.setTexture(1, stageFbo1.getTexture());
            verticalBlurProgram.setFloatArray("uSize", new float[]{fboWidth, fboHeight});
            verticalBlurProgram.setFloat("uIndensity", blurRadius);
            float depthAngle1;
            depthAngle1 = 0.f;
            verticalBlurProgram.setFloat("uAngle", depthAngle1);
            verticalBlurProgram.draw(true, false);
            stageFbo3.unbind();

            // stageFbo1 can be overwritten here because the composite reads only the base texture,
            // stageFbo2 and stageFbo3.
            stageFbo1.bind(fboWidth, fboHeight);
            GLES20.glViewport(0, 0, fboWidth, fboHeight);
            compositeProgram.setTexture(0, blurSession.baseTexture);
            compositeProgram.setTexture(1, stageFbo2.getTexture());
            compositeProgram.setTexture(2, stageFbo3.getTexture());
            compositeProgram.setFloatArray("uSize", new float[]{fboWidth, fboHeight});
            compositeProgram.setFloat("uIndensity", blurRadius);
            float depthAngle2;
            depthAngle2 = 0.f;
            compositeProgram.setFloat("uAngle", depthAngle2);
            compositeProgram.setRotation(Rotation.NORMAL, false, true);
            compositeProgram.draw(true, false);
            stageFbo1.unbind();
            // The composite in stageFbo1 becomes resultTexture, which drawFrame shows.
            displayResultTexture(stageFbo1.getTexture());
        });
    }

    /**
     * Stores the texture for drawFrame and sends surfaceTexture to the view so a frame is drawn
     * with it.
     */
    private void displayResultTexture(int texture) {
        resultTexture = texture;
        surfaceView.sendTexture(surfaceTexture);
    }

    // ===================== 保存 =====================
    private boolean saveResult() {
        // Runs from drawFrame while previewFbo is bound. processing is cleared first so the end of
        // drawFrame sees the new state.
        processing = false;
        // Reads the bound framebuffer at originalBitmap's size; a null result closes the save
        // dialog and shows a memory toast on the main thread.
        Bitmap resBitmap = captureBlurredBitmap();
        if (resBitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                if (saveLoadingDialog != null) saveLoadingDialog.dismiss();
                Toast.makeText(BlurActivity.this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return false;
        }

        // 智能模糊时把人像图叠到结果上
        if (toolMode == 2 && smartResultBitmap != null && !smartResultBitmap.isRecycled()) {
            // In smart mode, the segmentation bitmap is stretched over the whole result so the
            // segmented area stays unblurred in the saved image.
            Canvas canvas = new Canvas(resBitmap);
            canvas.drawBitmap(smartResultBitmap,
                    new Rect(0, 0, smartResultBitmap.getWidth(), smartResultBitmap.getHeight()),
                    new RectF(0, 0, resBitmap.getWidth(), resBitmap.getHeight()), null);
        }

        // Temp file name built from the timestamp, inside the hidden .temp folder.
        String savePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;

        // Normal finish: all file and dialog work moves to the main thread, and resBitmap is
        // recycled there once it has been written.
        if (pendingAction == 0) {
            TaskRunner.runOnMainThread(() -> {
                // The save button path writes into the project, then goes to the result screen,
                // with the ad check.
                if (pendingSave) {
                    pendingSave = false;
                    project.saveProject(resBitmap);
                    if (!resBitmap.isRecycled()) resBitmap.recycle();
                    if (saveLoadingDialog != null) saveLoadingDialog.dismiss();
                    showResultWithAd();
                } else {
                    // The done or back path writes the temp file and returns its path to
                    // EditActivity, with the redraw and drawAgain flags, before finishing.
                    FileUtils.saveBitmap(resBitmap, savePath);
                    if (!resBitmap.isRecycled()) resBitmap.recycle();
                    if (saveLoadingDialog != null) saveLoadingDialog.dismiss();
                    Intent intent = new Intent(BlurActivity.this, EditActivity.class);
                    intent.putExtra("imagePath", savePath);
                    intent.putExtra("redraw", redrawRequested);
                    intent.putExtra("drawAgain", userChanged);
                    BlurActivity.this.setResult(Activity.RESULT_OK, intent);
                    BlurActivity.this.finish();
                }
            });
        } else {
            // Eraser path: the file is written on this thread before the main-thread post, so it
            // exists when BlurEraserActivity opens.
            if (pendingAction == 1) {
                pendingAction = 0;
                FileUtils.saveBitmap(resBitmap, savePath);
                TaskRunner.runOnMainThread(() -> {
                    Intent intent = new Intent(BlurActivity.this, BlurEraserActivity.class);
                    intent.putExtra("imagePath", savePath);
                    intent.putExtra("projectImagePath", imagePath);
                    intent.putExtra("projectId", projectId);
                    intent.putExtra("type", projectType);
                    // The current tool's mask path, when there is one, goes along so the eraser
                    // can continue from it; the result returns to onActivityResult.
                    if (blurSession.getKey(toolMode) != null)
                        intent.putExtra("eraserPath", blurSession.getKey(toolMode));
                    if (saveLoadingDialog != null) saveLoadingDialog.dismiss();
                    BlurActivity.this.startActivityForResult(intent, 0);
                });
            }
            // The post above sends only the path, so the bitmap can be recycled right after the
            // write.
            if (!resBitmap.isRecycled()) resBitmap.recycle();
        }
        return true;
    }


    // ===================== 帮助方法：预览合成与绘制层 =====================
    private void drawLayers(int tex, boolean drawShape, boolean drawEffect) {
        // When drawShape is set, the texture is first copied into mainFbo at view size, for use by
        // the preview pass.
        if (drawShape) {
            mainFbo.bind(surfaceView.getWidth(), surfaceView.getHeight());
            screenRenderer.draw(null, null, null, null, tex);
            mainFbo.unbind();
        }
        // The original image texture is drawn with FLIP_TEXTURE_BUFFER; framebuffer results use
        // the default coordinates.
        if (drawEffect) {
            screenRenderer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null, tex);
        } else {
            screenRenderer.draw(null, null, null, null, tex);
        }
    }

    /**
     * Preview outline over the latest stage-1 output; the smooth slider calls it in shape mode.
     */
    private void renderPreview(boolean display) {
        renderPreviewPass(display, stageFbo1.getTexture());
    }

    private void renderPreviewPass(boolean display, int maskTex) {
        final int fboWidth = surfaceView.getWidth();
        final int fboHeight = surfaceView.getHeight();
        // With display set, the preview goes into stageFbo2 and is then shown as the result.
        // Without it, drawing goes to whatever target drawFrame has bound.
        if (display) {
            stageFbo2.rebind();
        }
        GLES20.glViewport(0, 0, fboWidth, fboHeight);
        previewProgram.setTexture(0, maskTex);
        previewProgram.setFloatArray("uSize", new float[]{fboWidth, fboHeight});
        // Strength 0 shows only the shape region with the current smooth value. Unlike
        // renderBlurPipeline, center, scale and rotation are applied whatever the tool.
        previewProgram.setFloat("uIndensity", 0.f);
        previewProgram.setFloat("uSmooth", smooth / 100.f);

        if (currentState != null && currentState.center != null) {
            previewProgram.setFloatArray("uCenter", new float[]{currentState.center.x / surfaceView.getWidth(),
                    1.f - currentState.center.y / surfaceView.getHeight()});
        }
        previewProgram.setFloat("uScaleX", currentState == null ? 0.f : currentState.scale);
        previewProgram.setFloat("uScaleY", currentState == null ? 0.f : currentState.scale);
        previewProgram.setFloat("uRotate", currentState == null ? 0.f : (currentState.rotationDegrees / 360f + 0.5f));
        previewProgram.setFloat("uType", shapeType != 0 ? 1.f : 0.f);

        previewProgram.setRotation(Rotation.NORMAL, false, true);

        previewProgram.draw(false, false);
        if (display) {
            stageFbo2.unbind();
            displayResultTexture(stageFbo2.getTexture());
        }
        // 500 ms later, on the main thread, the shape guide opens once, guarded by the
        // guideFirstUseShape preference, which is then set to false.
        TaskRunner.runOnMainThreadDelayed(() -> {
            if (SpUtil.getInstance().getDefault().getBoolean("guideFirstUseShape", true)) {
                showShapeGuide();
                SpUtil.getInstance().getDefault().putBoolean("guideFirstUseShape", false);
            }
        }, 500);
    }

    // ===================== 其他工具方法（遮罩、UI、导出等） =====================
    // 读取 mask bitmap 并设置到对应纹理
    private void loadMaskBitmap(int type, String path) {
        // The path is stored as the tool's key at once, on the calling thread; the texture is
        // updated later on the GL side.
        blurSession.setKey(type, path);
        surfaceView.postRunnable(() -> {
            // Type 0, 1 and 2 select the blur, shape and smart mask textures. Any other type
            // loads the bitmap but stores it nowhere.
            if (path != null) {
                // The texture id already held is passed back in, so TextureUtils.loadTexture can
                // reuse it. A null path sets -1, which drawFrame reads as no mask for that tool.
                Bitmap bitmap = BitmapUtils2.loadBitmap(path);
                switch (type) {
                    case 0:
                        blurSession.blurMaskTexture = TextureUtils.loadTexture(bitmap, blurSession.blurMaskTexture, true);
                        break;
                    case 1:
                        blurSession.shapeMaskTexture = TextureUtils.loadTexture(bitmap, blurSession.shapeMaskTexture, true);
                        break;
                    case 2:
                        blurSession.smartMaskTexture = TextureUtils.loadTexture(bitmap, blurSession.smartMaskTexture, true);
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        blurSession.blurMaskTexture = -1;
                        break;
                    case 1:
                        blurSession.shapeMaskTexture = -1;
                        break;
                    case 2:
                        blurSession.smartMaskTexture = -1;
                        break;
                }
            }
            // After a mask change, the eraser filter's point and mode are reset, then a redraw is
            // requested.
            if (effectFilter != null) {
                effectFilter.resetCurrPoint();
                effectFilter.setMode(0);
            }
            surfaceView.sendTexture(surfaceTexture);
        });
    }

    @Override
    public void onFrameEnd() {

    }

    /**
     * Draws one frame. Normally it shows the result, combined with the tool's mask when one exists
     * and with the shape preview in shape mode. After requestDone it renders at bitmap size into
     * previewFbo, saves through saveResult, then shows the captured texture.
     */
    @Override
    public void drawFrame(SurfaceTexture texture) {
        // Nothing is drawn until initControls has created the textures and set surfaceReady.
        if (!surfaceReady) return;
        // maskTexture and baseTexture come from the same work bitmap, so holding the compare
        // button shows the unedited image.
        final int drawTex = showOriginal ? blurSession.maskTexture : resultTexture;
        final boolean radialMaskEnabled = toolMode == 1;
        // requestDone sets processing on the UI thread, possibly while this frame is drawn: the
        // frame keeps the value it started with, so it never captures what it drew for the screen.
        final boolean capture = processing;
        final boolean previewOverlayEnabled = radialMaskEnabled && useOverlay && !capture;

        if (capture) {
            // Capture renders at the bitmap's pixel size so that captureBlurredBitmap can read
            // exactly width by height pixels. Example: a 3000x4000 image gets a 3000x4000
            // viewport.
            previewFbo.bind(originalBitmap.getWidth(), originalBitmap.getHeight());
            GLES20.glViewport(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        } else {
            GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }

        // The original is shown flipped and nothing else is drawn; the mask and preview steps are
        // skipped.
        if (showOriginal) {
            drawLayers(drawTex, false, true);
            return;
        }

        // -1 means the current tool has no mask texture.
        if (blurSession.getTexture(toolMode) != -1) {
            // For the eraser, the result is captured without the mask composite, before the
            // preview steps.
            if (capture && pendingAction == 1) {
                drawLayers(drawTex, false, false);
                saveResult();
                previewFbo.unbind();
                return;
            }
            // With the overlay on, the composite goes only into mainFbo, and the preview pass at
            // the end puts it on screen with the outline.
            if (previewOverlayEnabled) {
                mainFbo.bind(surfaceView.getWidth(), surfaceView.getHeight());
                maskFilter.render(drawTex, blurSession.getTexture(toolMode), GlBuffers.VERTEX_BUFFER, GlBuffers.FLIP_TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
                mainFbo.unbind();
            } else {
                maskFilter.render(drawTex, blurSession.getTexture(toolMode), GlBuffers.VERTEX_BUFFER, GlBuffers.FLIP_TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            }


        } else {
            // Without a mask, mainFbo is filled too unless capturing, so the preview pass has this
            // frame to draw.
            drawLayers(drawTex, !capture, false);
        }

        // After the readback, the viewport is reset to view size and the captured texture is drawn
        // to the screen, scaled.
        if (capture) {
            saveResult();
            previewFbo.unbind();
            GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
            screenRenderer.draw(null, null, null, null, previewFbo.getTexture());
        }
        // saveResult 会重置 processing，这里读取的是最新状态
        if (radialMaskEnabled && useOverlay && !processing) {
            // Draws the shape outline over mainFbo's frame onto the screen target.
            renderPreviewPass(false, mainFbo.getTexture());
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.e("BlurActivity", "onGLSurfaceChanged: " + width + ", " + height);
    }

    /**
     * Creates framebuffers, filters and shader programs on the GL side. Each is created only when
     * still null, so a repeated call keeps the existing objects. initControls waits until
     * effectFilter exists.
     */
    @Override
    public void onGlCreated(EglCore view) {
        Log.e("BlurActivity", "onGLSurfaceCreated: ");
        if (mainFbo == null) mainFbo = new FrameBuffer();
        if (secondaryFbo == null) secondaryFbo = new FrameBuffer();
        if (effectFilter == null) effectFilter = new EraserFilter();
        if (maskFilter == null) maskFilter = new MaskCompositeFilter();
        if (screenRenderer == null) screenRenderer = new GlRenderer();

        BitmapFactory.Options optionInfo = new BitmapFactory.Options();
        optionInfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, optionInfo);

        effectFilter.setAlpha(1.0f);
        effectFilter.setHardness(0.7f);

        // Each program is initialized right after it is created, here where the GL context is
        // current.
        if (blurProgram == null) { blurProgram = new ShapeBlurFilter(); blurProgram.init(); }
        if (horizontalBlurProgram == null) { horizontalBlurProgram = new HorizontalBlurFilter(); horizontalBlurProgram.init(); }
        if (verticalBlurProgram == null) { verticalBlurProgram = new VerticalBlurFilter(); verticalBlurProgram.init(); }
        if (compositeProgram == null) { compositeProgram = new BlurCompositeFilter(); compositeProgram.init(); }
        if (previewProgram == null) { previewProgram = new ShapePreviewFilter(); previewProgram.init(); }
        if (stageFbo1 == null) stageFbo1 = new FrameBuffer();
        if (stageFbo2 == null) stageFbo2 = new FrameBuffer();
        if (stageFbo3 == null) stageFbo3 = new FrameBuffer();
    }

    /**
     * The undo handlers pass isUndo true and restore the "before" values. The redo handlers
     * restore the "after" values. For shape strokes, shape type, reverse and center come from the
     * matching fields as well.
     */
    private void restoreState(RectStroke stroke, boolean isUndo) {
        if (isUndo) {
            intensity = stroke.intensityBefore;
            smooth = stroke.smoothBefore;
        } else {
            intensity = stroke.intensityAfter;
            smooth = stroke.smoothAfter;
        }
        // Multiplying by 100 and dividing by 100 keeps slider values 0 to 100 unchanged; the floor
        // then turns 3 into 5.
        brushSize = intensity * 100 / 100;
        if (brushSize < 5) brushSize = 5;
        // Undoing a step recorded with no tool goes back to zero strength, matching
        // selectTool(-1).
        if (stroke.toolMode == -1 && isUndo) {
            brushSize = 0;
        }
        boolean needShowBlurPortrait = false;

        // Switches on toolMode, which applyUndoState and applyRedoState set through selectTool
        // just before this call.
        switch (toolMode) {
            case -1:
            case 0:
                renderBlurPipeline(brushSize);
                break;
            case 1:
                // Only composite strokes carry shape type, reverse and shape state; a plain
                // RectStroke only restores the sliders.
                if (stroke instanceof CompositeStroke) {
                    CompositeStroke runtimeStroke = (CompositeStroke) stroke;
                    setShapeType(isUndo ? runtimeStroke.shapeTypeBefore : runtimeStroke.shapeTypeAfter);
                    setReverse(isUndo ? runtimeStroke.reverseBefore : runtimeStroke.reverseAfter);
                    PointStroke historyState = isUndo ? runtimeStroke.stateBefore : runtimeStroke.stateAfter;
                    if (historyState != null) {
                        // A copy is taken so that later gestures on currentState do not change the
                        // stored history state.
                        currentState = new PointStroke(historyState);
                    }
                }
                renderBlurPipeline(brushSize);
                break;
            case 2:
                renderBlurPipeline(brushSize);
                // Smart mode shows the portrait layer again, because selectTool hid it.
                needShowBlurPortrait = true;
                break;
            default:
                break;
        }

        // setProgress from code reaches the listeners with fromUser false, so it does not record
        // another step.
        intensitySeekBar.setProgress(intensity);
        smoothSeekBar.setProgress(smooth);
        portraitView.setVisibility(needShowBlurPortrait ? View.VISIBLE : View.INVISIBLE);

        // Recomputed after the sliders are set, by the same floor and no-tool rules as above.
        brushSize = intensity * 100 / 100;
        if (brushSize < 5) {
            brushSize = 5;
        }
        if (stroke.toolMode == -1 && isUndo) {
            brushSize = 0;
        }
    }

    // ===================== 绑定事件处理器 =====================
    @OnClick({R.id.ivSave, R.id.ivHome, R.id.ivUndo,
            R.id.ivRedo, R.id.btnSmart, R.id.btnErase,
            R.id.btnBlur, R.id.btnShape, R.id.btnLast, R.id.ivReDraw, R.id.ivTutorial, R.id.swReverse})
    public void onClick(View view) {
        // Single click handler for the bound buttons; tool switches record a history step before
        // the switch and then re-render.
        switch (view.getId()) {
            case R.id.btnShape:
                userChanged = true;
                EventLogger.logEvent("主编辑页面_模糊_形状模糊");
                // The shape icon is selected only while shape mode is active. A second tap flips
                // circle and rectangle; the first tap keeps the type as 0 or 1.
                boolean selected = btnShape.isSelected();
                lastShapeMode = shapeType == 1 ? 1 : 0;
                if (selected) {
                    shapeType = shapeType == 0 ? 1 : 0;
                } else {
                    shapeType = shapeType == 1 ? 1 : 0;
                }
                if (shapeType == 0) {
                    EventLogger.logEvent("主编辑页面_模糊_形状模糊_圆形");
                } else if (shapeType == 1) {
                    EventLogger.logEvent("主编辑页面_模糊_形状模糊_长条");
                }
                // When shape was not selected, selectTool(…, true) below resets the sliders to 40
                // and 60, so those are recorded as the new values; otherwise they stay. The
                // recorded mode is the tool from before the switch.
                blurSession.recordShape(toolMode, intensity, selected ? intensity : 40, smooth, selected ? smooth : 60, lastShapeMode, shapeType,
                        reverse, reverse, currentState, currentState);
                // Resets the sliders to 40 and 60 only when shape mode is newly entered.
                selectTool(1, !selected);
                setShapeType(shapeType);
                renderBlurPipeline(brushSize);
                break;

            case R.id.btnBlur:
                // A repeated tap on plain blur is ignored, so no empty history step is recorded.
                if (toolMode == 0) return;
                userChanged = true;
                EventLogger.logEvent("主编辑页面_模糊_普通模糊");
                // Recorded as going from the current sliders to 40 and 60, the values
                // selectTool(0, true) sets.
                blurSession.recordBlur(toolMode, intensity, 40, smooth, 60);
                selectTool(0, true);
                renderBlurPipeline(brushSize);
                break;

            case R.id.btnLast:
                switch (toolMode) {
                    case -1:
                    case 3:
                        break;
                    case 0:
                        EventLogger.logEvent("主编辑页面_普通模糊_确定");
                        break;
                    case 1:
                        EventLogger.logEvent(shapeType == 1 ? "主编辑页面_形状模糊_长条_确定" : "主编辑页面_形状模糊_圆形_确定");
                        break;
                    case 2:
                        EventLogger.logEvent("主编辑页面_智能模糊_确定");
                        break;
                }
                // Logs the confirm event per tool, then saves through requestDone; with no pending
                // action or save, the result returns to EditActivity.
                requestDone();
                break;

            case R.id.btnSmart:
                if (toolMode == 2) return;
                userChanged = true;
                EventLogger.logEvent("主编辑页面_模糊_智能模糊");
                // The dialog must show before refreshPortrait, because runSmartSegmentation starts
                // only while it is showing; it cannot be cancelled, so the user waits for the
                // result.
                smartLoadingDialog = new LoadingDialog(this);
                smartLoadingDialog.setCancelable(false);
                smartLoadingDialog.show();
                // Recorded as going from the current sliders to 40 and 60, the values
                // selectTool(2, true) then sets.
                blurSession.recordRadiusBlur(toolMode, intensity, 40, smooth, 60);
                selectTool(2, true);
                refreshPortrait();
                break;

            case R.id.btnErase:
                EventLogger.logEvent("主编辑页面_模糊_橡皮擦");
                // The next captured frame is written to a temp file and opens BlurEraserActivity
                // instead of finishing.
                pendingAction = 1;
                requestDone();
                break;

            case R.id.ivHome:
                EventLogger.logEvent("主编辑页面_首页");
                // onCreate marks the project unsaved and openResultActivity marks it saved, so the
                // give-up prompt appears only before a save to the project.
                if (!project.saved) {
                    giveUpDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    giveUpDialog.show();
                    giveUpDialog.setOkListener(() -> {
                        Intent intent = new Intent(BlurActivity.this, MainActivity.class);
                        giveUpDialog.dismiss();
                        BlurActivity.this.startActivity(intent);
                    });
                } else {
                    startActivity(new Intent(BlurActivity.this, MainActivity.class));
                }
                break;

            case R.id.ivSave:
                // With pendingSave set, saveResult writes into the project and opens the result
                // screen.
                pendingSave = true;
                requestDone();
                break;

            case R.id.ivReDraw:
                giveUpDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                giveUpDialog.show();
                // After confirmation, the image resets to the source bitmap and all edits are
                // cleared.
                giveUpDialog.setOkListener(() -> {
                    redrawImage();
                    giveUpDialog.dismiss();
                });
                break;

            case R.id.ivUndo:
                // BlurHistory calls the matching handler from initControls, which restores the
                // step; the listener then refreshes the undo and redo icons.
                blurSession.undo();
                break;

            case R.id.ivRedo:
                blurSession.redo();
                break;

            case R.id.ivTutorial:
                openGuideActivity();
                break;

            case R.id.swReverse:
                intensity = intensitySeekBar.getProgress();
                smooth = smoothSeekBar.getProgress();
                userChanged = true;
                if (ivList.size() > 3) {
                    ivList.get(3).setEnabled(true);
                    tvList.get(3).setEnabled(true);
                }
                // The switch's selected state holds the current reverse value, so the new value is
                // its negation and the old value is recorded as the before value.
                boolean toggled = swReverse.isSelected();
                lastReverse = toggled;
                reverse = !toggled;
                blurSession.recordShape(toolMode, intensity, intensity, smooth, smooth, shapeType, shapeType,
                        toggled, reverse, currentState, currentState);
                // Enters shape mode without resetting the sliders, then shows the new reverse
                // state on the switch.
                selectTool(1, false);
                setReverse(reverse);
                renderBlurPipeline(brushSize);
                break;
        }
    }

    /**
     * Back goes through the same save as the done button, so leaving returns the current result to
     * EditActivity.
     */
    @Override
    public void onBackPressed() {
        requestDone();
    }

    // ===================== 生命周期 =====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        // Moves the top bar down to the bottom of each reported notch rect; with several rects,
        // the last one sets the margin.
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("BlurActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    for (Rect r : notchInfo.notchRects) {
                        Log.i("BlurActivity", "notch screen Rect =  " + r.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = r.bottom;
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        // The activity is its own renderer. The blur history is the shared singleton, and the
        // screen starts with no tool: eraser disabled, menu hidden, strength 0.
        surfaceView.setRenderer(this);
        blurSession = BlurHistory.instance;
        selectTool(-1, true);

        // The extras default to projectId 0 and type 0. An unknown project leaves project null,
        // and loadProjectImage then ends with the memory error.
        imagePath = getIntent().getStringExtra("imagePath");
        projectId = getIntent().getLongExtra("projectId", 0);
        project = DataManager.getInstance().findProject(projectId);
        if (project != null) project.saved = false;
        projectType = getIntent().getIntExtra("type", 0);

        // Image loading starts 48 ms after posting, behind the loading dialog; loadProjectImage
        // reads the container's size when its background task runs.
        tabContent.postDelayed(this::loadProjectImage, 48);
        initDialog = new LoadingDialog(this);
        initDialog.show();
    }

    private void loadProjectImage() {
        // Runs off the main thread after a 160 ms delay. It sizes the frames, then decodes the
        // image and hands over to initControls on the main thread.
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options optionInfo = new BitmapFactory.Options();
            optionInfo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, optionInfo);
            // Width over height, swapped for 90 or 270 degree EXIF rotation. Example: a 4000x3000
            // file rotated 90 gives 0.75.
            float ratio = (float) optionInfo.outWidth / optionInfo.outHeight;
            if (BitmapUtils2.readRotationDegrees(imagePath) % 180 != 0) {
                ratio = (float) optionInfo.outHeight / optionInfo.outWidth;
            }
            FrameUtils.SizeF parentSize = new FrameUtils.SizeF(container.getWidth(), container.getHeight());
            fitRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
            layoutRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
            originalRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
            // The initial shape sits at the frame center, with scale 1 and rotation 0.
            centerPoint = new PointF(fitRect.width / 2.0f, fitRect.height / 2.0f);
            // The initial shape sits at the frame center, with scale 1 and rotation 0.
            currentState = new PointStroke(new PointF(centerPoint.x, centerPoint.y), 1f, 0f);

            // Decoded to the project's temp size. A null project or failed decode leaves
            // workBitmap null and closes the screen with the memory toast.
            originalBitmap = project == null ? null : BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            workBitmap = originalBitmap;
            if (workBitmap == null) {
                finishWithMemoryError();
                return;
            }
            Log.d("BlurActivity", "resize: projectImage大小 " + workBitmap.getWidth() + "  " + workBitmap.getHeight());
            Log.d("BlurActivity", "resize: project大小 " + project.width + "  " + project.height);
            Log.e("BlurActivity", "resize: " +
                    workBitmap.getWidth() + ", " + workBitmap.getHeight() +
                    " / " +
                    originalBitmap.getWidth() + ", " + originalBitmap.getHeight() +
                    " / " +
                    fitRect.width + ", " + fitRect.height +
                    " / " +
                    layoutRect.width + ", " + layoutRect.height);

            // Control and texture setup must run on the main thread, after the bitmap and frames
            // exist.
            TaskRunner.runOnMainThread(this::initControls);
        }, 160);
    }

    // 资源释放：集中释放 OpenGL 资源并回收 Bitmap
    @Override
    protected void onDestroy() {
        // The image views let go of their bitmaps first, before those bitmaps are recycled.
        if (backImageView != null) backImageView.setImageBitmap(null);
        if (portraitView != null) portraitView.setImageBitmap(null);

        // The shared source bitmap held by RetouchHelper is never recycled here, because it
        // outlives this screen.
        if (originalBitmap != RetouchHelper.instance.sourceBitmap && originalBitmap != null && !originalBitmap.isRecycled())
            originalBitmap.recycle();
        if (workBitmap != RetouchHelper.instance.sourceBitmap && workBitmap != null && !workBitmap.isRecycled())
            workBitmap.recycle();
        if (smartResultBitmap != null && !smartResultBitmap.isRecycled()) smartResultBitmap.recycle();

        // Releases the singleton history's state, then the view, the framebuffers, the filters,
        // the surface texture and the programs.
        blurSession.release();

        if (surfaceView != null) surfaceView.sendRelease();
        if (mainFbo != null) mainFbo.release();
        GLES20.glDeleteTextures(1, new int[]{resultTexture}, 0);
        if (secondaryFbo != null) secondaryFbo.release();
        if (resetFbo != null) resetFbo.release();
        if (effectFilter != null) effectFilter.release();
        if (maskFilter != null) maskFilter.release();
        if (screenRenderer != null) screenRenderer.release();
        if (surfaceTexture != null) surfaceTexture.release();

        if (blurProgram != null) blurProgram.release();
        if (horizontalBlurProgram != null) horizontalBlurProgram.release();
        if (verticalBlurProgram != null) verticalBlurProgram.release();
        if (compositeProgram != null) compositeProgram.release();
        if (previewProgram != null) previewProgram.release();
        if (stageFbo1 != null) stageFbo1.release();
        if (stageFbo2 != null) stageFbo2.release();
        if (stageFbo3 != null) stageFbo3.release();

        super.onDestroy();
    }

    private LoadingDialog saveLoadingDialog;
    private LoadingDialog smartLoadingDialog;
    /**
     * previewFbo is the full-size target for captures in drawFrame; resetFbo holds the source
     * image drawn by redrawImage.
     */
    private FrameBuffer previewFbo = new FrameBuffer();
    private FrameBuffer resetFbo = new FrameBuffer();
    private TipsDialog giveUpDialog;

    // =====================
    // UI
    // =====================
    private void openGuideActivity() {
        startActivity(new Intent(BlurActivity.this, GuideActivity.class));
    }


    /**
     * Returns to the tool the step was recorded with, without resetting the sliders, then restores
     * the before values.
     */
    private void applyUndoState(RectStroke setting) {
        selectTool(setting.toolMode, false);
        restoreState(setting, true);
    }

    /**
     * The tool comes from the handler that replays the step: 0 plain, 1 shape, 2 smart.
     */
    private void applyRedoState(RectStroke setting, int mode) {
        selectTool(mode, false);
        restoreState(setting, false);
    }
    /**
     * Starts every exit or save: it sets processing so the next drawFrame captures, and shows a
     * non-cancelable dialog that saveResult's follow-up dismisses.
     */
    private void requestDone() {
        Log.d("BlurActivity", "requestDone: ");
        processing = true;
        saveLoadingDialog = new LoadingDialog(this);
        saveLoadingDialog.show();
        saveLoadingDialog.setCancelable(false);
        // Shape mode renders the pipeline again, so the captured frame has no outline because
        // processing is now true; the other modes only request a frame.
        if (toolMode == 1) {
            renderBlurPipeline(brushSize);
        } else {
            surfaceView.postRunnable(() -> surfaceView.sendTexture(surfaceTexture));
        }
    }

    private void setReverse(boolean reverse) {
        this.reverse = reverse;
        swReverse.setSelected(reverse);
    }

    // ===================== 重置 / 重绘 =====================
    private void redrawImage() {
        // After a redraw, EditActivity gets redraw true and drawAgain false.
        redrawRequested = true;
        userChanged = false;

        RetouchHelper instance = RetouchHelper.instance;
        // The edited work bitmap is recycled unless it is the source itself, then work is pointed
        // back at the source.
        if (instance.workBitmap != instance.sourceBitmap && instance.workBitmap != null && !instance.workBitmap.isRecycled()) {
            instance.workBitmap.recycle();
        }
        instance.workBitmap = instance.sourceBitmap;

        applyNewProjectBitmap(instance.sourceBitmap);
        // The old segmentation is recycled but stays assigned; the isRecycled checks make smart
        // mode segment again.
        if (smartResultBitmap != null && !smartResultBitmap.isRecycled()) smartResultBitmap.recycle();
        portraitView.setVisibility(View.INVISIBLE);
        ProjectState.applyProjectSize(project);
        setEraseEnabled(false);
        backImageView.setImageBitmap(instance.sourceBitmap);
        // On the GL side, the session's textures are replaced with fresh ones from the source, and
        // the source is drawn into resetFbo, which becomes the displayed result.
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                blurSession.release();
                blurSession.baseTexture = TextureUtils.loadTexture(instance.sourceBitmap, -1, false);
                blurSession.maskTexture = TextureUtils.loadTexture(instance.sourceBitmap, -1, false);
                resetFbo.bind(surfaceView.getWidth(), surfaceView.getHeight());
                GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
                screenRenderer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null, blurSession.baseTexture);
                resetFbo.unbind();
                resultTexture = resetFbo.getTexture();
                // resetIntensity sets the sliders to 40 and 60; strength is then zeroed, so no
                // blur shows until the user acts.
                resetIntensity();
                intensity = 0;
                brushSize = 0;
                surfaceView.sendTexture(surfaceTexture);
            }
        });
        // The source bitmap overwrites the project image file in the background.
        TaskRunner.runInBackground(() -> FileUtils.saveBitmap(instance.sourceBitmap, imagePath));
    }

    /**
     * Only 0 and 1 change the button icon; the field is stored whatever the value.
     */
    private void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        if (shapeType == 0) {
            btnShape.setImageResource(R.drawable.selector_btn_blur_shape_circle);
        } else if (shapeType == 1) {
            btnShape.setImageResource(R.drawable.selector_btn_blur_shape_rect);
        }
    }

    /**
     * Default slider values are 40 strength and 60 smooth, giving brushSize 40.
     */
    private void resetIntensity() {
        intensity = 40;
        intensitySeekBar.setProgress(40);
        smooth = 60;
        smoothSeekBar.setProgress(60);
        brushSize = intensity * 100 / 100;
        if (brushSize < 5) {
            brushSize = 5;
        }
    }

    // ===================== 核心业务：模糊操作 =====================
    // 按当前模式刷新模糊；commit 为 true 时记录一步历史
    private void applyBlurOperation(int newMode, int oldIntensity, int newIntensity,
                                     int oldSmooth, int newSmooth, int oldShapeType,
                                     int newShapeType, boolean oldReverse, boolean newReverse,
                                     PointStroke oldState, PointStroke newState, boolean commit) {
        // Example: newIntensity 2 gives brushSize 5; 75 gives 75.
        brushSize = newIntensity * 100 / 100;
        if (brushSize < 5) brushSize = 5;
        Log.d("BlurActivity", "doBlurOperate: " + brushSize);

        // Tools other than 0, 1 and 2 render nothing here, but brushSize is still updated.
        if (toolMode != 0) {
            switch (toolMode) {
                case 1:
                    if (commit) {
                        blurSession.recordShape(newMode, oldIntensity, newIntensity, oldSmooth, newSmooth,
                                oldShapeType, newShapeType, oldReverse, newReverse, oldState, newState);
                    }
                    renderBlurPipeline(brushSize);
                    break;
                case 2:
                    if (commit) {
                        blurSession.recordRadiusBlur(newMode, oldIntensity, newIntensity, oldSmooth, newSmooth);
                    }
                    renderBlurPipeline(brushSize);
                    break;
            }
        } else {
            // With commit false, as during throttled drags, the blur renders without a history
            // step; the slider's release calls with commit true.
            if (commit) {
                blurSession.recordBlur(newMode, oldIntensity, newIntensity, oldSmooth, newSmooth);
            }
            renderBlurPipeline(brushSize);
        }
    }


    private void initControls() {
        // 1. 检查重试次数
        if (retryCount > 3) {
            // Called up to five times: retryCount rises from 1 to 4 across the retries, and the
            // fifth call, about four seconds in, gives up.
            finishWithMemoryError();
            return;
        }

        // 2. 等待 GL 资源创建完成
        if (effectFilter == null) {
            // effectFilter is created in onGlCreated, so its absence means the GL side is not
            // ready yet; retry one second later.
            TaskRunner.runOnMainThreadDelayed(() -> {
                retryCount++;
                initControls(); // 重试
            }, 1000);
            return;
        }
        // The overlay content is placed over the fitted image frame.
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) tabContent.getLayoutParams();
        contentLayoutParams.leftMargin = layoutRect.xInt();
        contentLayoutParams.topMargin = layoutRect.yInt();
        contentLayoutParams.width = layoutRect.wInt();
        contentLayoutParams.height = layoutRect.hInt();
        tabContent.setLayoutParams(contentLayoutParams);
        backImageView.setImageBitmap(originalBitmap);

        intensityAtTouch = 40;
        intensity = 40;
        intensitySeekBar.setProgress(40);
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Set when a touch starts segmentation in smart mode; the rest of that drag is ignored
            // until the next touch begins.
            boolean skipProgress = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (skipProgress) return;
                // Programmatic setProgress calls are ignored, so resets and undo do not record
                // steps.
                if (!fromUser) return;
                userChanged = true;
                intensity = progress;
                smooth = smoothSeekBar.getProgress();
                long now = System.currentTimeMillis();

                // Shape mode stores the value only and renders on release; the other modes
                // re-render at most every 100 ms without recording.
                switch (toolMode) {
                    case 1:
                        return;
                    default:
                        if (now - lastUpdateTime > 100) {
                            applyBlurOperation(toolMode, intensityAtTouch, intensity, smooth, smooth, shapeType, shapeType, reverse, reverse, currentState, currentState, false);
                            lastUpdateTime = now;
                        }
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setEraseEnabled(true);
                skipProgress = false;
                // 到智能模糊时检查结果图片是否已经计算出来
                if (toolMode == 2) {
                    // A drag started in smart mode without a segmentation result starts one first,
                    // in the same way as the smart button.
                    if (smartResultBitmap == null || smartResultBitmap.isRecycled()) {
                        intensity = intensitySeekBar.getProgress();
                        smooth = smoothSeekBar.getProgress();
                        userChanged = true;
                        EventLogger.logEvent("主编辑页面_模糊_智能模糊");
                        smartLoadingDialog = new LoadingDialog(BlurActivity.this);
                        smartLoadingDialog.setCancelable(false);
                        smartLoadingDialog.show();
                        // Recorded as going to 40 and 60, because selectTool(2, true) resets the
                        // sliders.
                        blurSession.recordRadiusBlur(toolMode, intensity, 40, smooth, 60);
                        selectTool(2, true);
                        refreshPortrait();
                        skipProgress = true;
                        return;
                    }
                }
                // Start value kept as the before value for the history step recorded on release.
                intensityAtTouch = seekBar.getProgress();
                if (ivList.size() > 3) {
                    ivList.get(3).setEnabled(true);  // 橡皮擦下标为3
                    tvList.get(3).setEnabled(true);  // 橡皮擦下标为3
                }
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Records one history step per drag, from intensityAtTouch to the final value.
                if (skipProgress) return;
                applyBlurOperation(toolMode, intensityAtTouch, intensity, smooth, smooth, shapeType, shapeType, reverse, reverse, currentState, currentState, true);
            }
        });

        smooth = 60;
        smoothSeekBar.setProgress(60);
        smoothSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                userChanged = true;
                smooth = progress;
                intensity = intensitySeekBar.getProgress();

                if (toolMode == 1) {
                    // Shape mode only refreshes the outline preview on the GL side; the blur
                    // itself updates on release.
                    surfaceView.postRunnable(() -> renderPreview(true));
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastUpdateTime > 100) {
                        applyBlurOperation(toolMode, intensity, intensity, smoothAtTouch, smooth, shapeType, shapeType, reverse, reverse, currentState, currentState, false);
                        lastUpdateTime = now;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setEraseEnabled(true);
                // Start value kept as the before smooth value for the step recorded on release.
                smoothAtTouch = seekBar.getProgress();
                if (ivList.size() > 3) {
                    ivList.get(3).setEnabled(true);  // 橡皮擦下标为3
                    tvList.get(3).setEnabled(true);  // 橡皮擦下标为3
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyBlurOperation(toolMode, intensity, intensity, smoothAtTouch, smooth, shapeType, shapeType, reverse, reverse, currentState, currentState, true);
            }
        });

        // One handler per kind of history step. Plain, smart and shape steps are RectStroke values
        // restored through applyUndoState or applyRedoState; eraser steps reload a mask file.
        blurSession.blurHandler = new BlurHistory.BlurStepHandler() {
            @Override
            public void undoStep(StrokeBase setting) {
                applyUndoState((RectStroke) setting);
            }

            @Override
            public void redoStep(StrokeBase setting) {
                // Redo of a plain-blur step returns to tool 0.
                applyRedoState((RectStroke) setting, 0);
            }
        };

        blurSession.smartBlurHandler = new BlurHistory.BlurStepHandler() {
            @Override
            public void undoStep(StrokeBase setting) {
                applyUndoState((RectStroke) setting);
            }

            @Override
            public void redoStep(StrokeBase setting) {
                // Redo of a smart step returns to tool 2.
                applyRedoState((RectStroke) setting, 2);
            }
        };

        blurSession.eraseHandler = new BlurHistory.BlurStepHandler() {
            @Override
            public void undoStep(StrokeBase setting) {
                // For eraser steps, toolMode holds the mask type, maskPathBefore the old mask path
                // and maskPathAfter the new one.
                TextStroke runtimeStroke = (TextStroke) setting;
                loadMaskBitmap(runtimeStroke.toolMode, runtimeStroke.maskPathBefore);
            }

            @Override
            public void redoStep(StrokeBase setting) {
                TextStroke runtimeStroke = (TextStroke) setting;
                loadMaskBitmap(runtimeStroke.toolMode, runtimeStroke.maskPathAfter);
            }
        };
        blurSession.shapeBlurHandler = new BlurHistory.BlurStepHandler() {
            @Override
            public void undoStep(StrokeBase setting) {
                applyUndoState((RectStroke) setting);
            }

            @Override
            public void redoStep(StrokeBase setting) {
                // Redo of a shape step returns to tool 1.
                applyRedoState((RectStroke) setting, 1);
            }
        };


        // After each history change, the undo and redo icons are selected exactly when their
        // stacks are non-empty; the update is posted to the main thread.
        blurSession.listener = () -> TaskRunner.runOnMainThread(() -> {
            ivRedo.setSelected(blurSession.redoStack != null && !blurSession.redoStack.empty());
            ivUndo.setSelected(blurSession.undoStack != null && !blurSession.undoStack.empty());
        });

        touchPointView.touchListener = new TouchEventView.TouchListener() {
            // A touch made with no tool selected is swallowed until it ends, and its end shows a
            // hint to pick a tool.
            boolean ignoreTouch = false;

            @Override
            public void onTouchDown(PointF point) {
                if (toolMode == -1) {
                    ignoreTouch = true;
                    return;
                }
                Log.e("BlurActivity", "onTouchDown: " + point.x + "," + point.y);

                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        // A copy of the shape state before the drag, so recording the step later
                        // has a separate before value.
                        touchStartState = new PointStroke(currentState);
                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public void onTouchUp(PointF point) {
                if (ignoreTouch) {
                    ToastUtils.showTopToastText(getString(R.string.selectFunction));
                    ignoreTouch = false;
                    return;
                }
                Log.e("BlurActivity", "onTouchDown: " + point.x + "," + point.y);
                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        // The shape center moves to the lift point, then the step from
                        // touchStartState to currentState is recorded.
                        currentState.center = point;
                        renderBlurPipeline(brushSize);
                        blurSession.recordShape(toolMode, intensity, intensity, smooth, smooth, shapeType, shapeType, reverse, reverse, touchStartState, currentState);
                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public void onTouchMove(PointF point) {
                if (ignoreTouch) {
                    return;
                }
                Log.e("BlurActivity", "onTouchDown: " + point.x + "," + point.y);
                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        // During the drag the center follows the finger, and rendering is
                        // throttled to once per 100 ms.
                        currentState.center = point;
                        long now = System.currentTimeMillis();
                        if (now - lastUpdateTime > 100) {
                            renderBlurPipeline(brushSize);
                            lastUpdateTime = now;
                        }
                        break;
                    case 2:
                        break;
                }
            }
        };
        touchPointView.multiTouchListener = new TouchEventView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                Log.e("BlurActivity", "onDoubleDown: ");
                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        // A two-finger gesture also snapshots the shape state, for the step
                        // recorded in onMultiTouchEnd.
                        touchStartState = new PointStroke(currentState);
                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public void onScale(float scale) {
                Log.e("BlurActivity", "onDoubleScale: " + scale);
                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        // Scale is replaced by the reported value, while rotation below adds each
                        // reported delta.
                        currentState.scale = scale;
                        long now = System.currentTimeMillis();
                        if (now - lastUpdateTime > 100) {
                            renderBlurPipeline(brushSize);
                            lastUpdateTime = now;
                        }
                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public int onMultiTouchMove(float dx, float dy) {
                Log.e("BlurActivity", "onDoubleTranslation: " + dx + "," + dy);
                // Two-finger movement is only logged; 0 is returned.
                return 0;
            }

            @Override
            public boolean onRotate(float degrees) {
                switch ((toolMode)) {
                    case 0:
                        break;
                    case 1:
                        // Deltas accumulate in degrees with no wrapping; renderBlurPipeline maps
                        // them into the uRotate value.
                        currentState.rotationDegrees += degrees;
                        Log.e("BlurActivity", "onDoubleRotate: " + currentState.rotationDegrees);
                        long now = System.currentTimeMillis();
                        if (now - lastUpdateTime > 100) {
                            renderBlurPipeline(brushSize);
                            lastUpdateTime = now;
                        }
                        break;
                    case 2:
                        break;
                }
                return false;
            }

            @Override
            public void onMultiTouchEnd() {
                Log.e("BlurActivity", "onDoubleUp: ");
                switch (toolMode) {
                    case 0:
                        break;
                    case 1:
                        renderBlurPipeline(brushSize);
                        // Renders the final shape and records one step for the whole two-finger
                        // gesture.
                        blurSession.recordShape(toolMode, intensity, intensity, smooth, smooth, shapeType, shapeType, reverse, reverse, touchStartState, currentState);
                        break;
                    case 2:
                        break;
                }
            }
        };
        // After 48 ms, on the GL side, base and mask textures are created as two separate textures
        // from the work bitmap.
        surfaceView.postRunnableDelayed(() -> {
            blurSession.maskTexture = TextureUtils.loadTexture(workBitmap, -1, false);
            blurSession.baseTexture = TextureUtils.loadTexture(workBitmap, -1, false);
            // The view's SurfaceTexture is built on the mask texture id and sized to the fitted
            // frame.
            surfaceTexture = new SurfaceTexture(blurSession.maskTexture);
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, originalRect.wInt(), originalRect.hInt());
            surfaceView.sendTexture(surfaceTexture);
            Log.d("BlurActivity", "initSubviews: surfaceview大小  " + surfaceView.getWidth() + "  " + surfaceView.getHeight());
            Log.d("BlurActivity", "initSubviews: originalRect  " + originalRect.wInt() + "  " + originalRect.hInt());
            // One second later surfaceReady opens drawing, the first render uses strength 0 (no
            // blur), and the startup dialog closes.
            TaskRunner.runOnMainThreadDelayed(() -> {
                surfaceReady = true;
                renderBlurPipeline(0);
                initDialog.dismiss();
            }, 1000);
        }, 48);
    }

    // 切换当前工具并更新按钮、菜单的显示状态；showShape 为 true 时重置强度
    private void selectTool(int tool, boolean showShape) {
        // Selecting no tool disables the eraser; any other tool enables it.
        toolMode = tool;
        if (tool == -1) {
            setEraseEnabled(false);
        } else {
            setEraseEnabled(true);
        }
        // Selects the button and label whose index equals the tool; -1 selects none.
        for (int i = 0; i < ivList.size(); i++) {
            boolean btnSelected = i == tool;
            ivList.get(i).setSelected(btnSelected);
        }
        for (int i = 0; i < tvList.size(); i++) {
            tvList.get(i).setSelected(i == tool);
        }
        // The reverse tab and smooth slider are shown only for the shape tool.
        tabReverse.setVisibility(tool == 1 ? View.VISIBLE : View.INVISIBLE);
        blurSmoothMenu.setVisibility(tool == 1 ? View.VISIBLE : View.GONE);
        // The portrait layer is always hidden here; smart-mode callers show it again once a result
        // exists.
        portraitView.setVisibility(View.INVISIBLE);
        blurMenu.setVisibility(tool != -1 ? View.VISIBLE : View.INVISIBLE);
        // With showShape set, the sliders reset to 40 and 60, and brushSize to 40.
        if (showShape) {
            resetIntensity();
        }
        // No tool means zero strength, even after the reset above.
        if (tool == -1) {
            brushSize = 0;
            intensity = 0;
        }
    }

    private void finishWithMemoryError() {
        // Posted to the UI thread because loadProjectImage calls it from a background thread.
        runOnUiThread(() -> {
            if (initDialog != null) initDialog.dismiss();
            Toast.makeText(BlurActivity.this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Handles the result of BlurEraserActivity. requestCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // With redraw false, the eraser's returned mask path is recorded as a step from the
            // tool's old key and loaded as its mask.
            String eraserPath = data.getStringExtra("eraserPath");
            boolean redraw = data.getBooleanExtra("redraw", false);
            if (!redraw) {
                blurSession.recordStroke(toolMode, blurSession.getKey(toolMode), eraserPath);
                loadMaskBitmap(toolMode, eraserPath);
            } else {
                redrawImage();
            }
        } else if (toolMode == 1) {
            renderBlurPipeline(brushSize);
        }
    }

    // 非会员每天第 1、4、7 次保存时尝试弹出广告，广告关闭或未展示时进入结果页
    private void showResultWithAd() {
        // Users with access skip the ad check and go straight to the result screen.
        if (VipManager.hasAccess()) {
            openResultActivity();
            return;
        }
        long now = System.currentTimeMillis();
        // The counter resets once 86,400,000 ms (24 hours) have passed since the window began,
        // timed from the save that reset it, not by calendar day.
        if (now - SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L) > 86400000L) {
            SpUtil.getInstance().getDefault().putLong("lastPopAdTime", now);
            SpUtil.getInstance().getDefault().putInt("saveTime", 0);
        }
        // The saved count increases with each save. Example: eight saves in one window show the ad
        // on saves 1, 4 and 7.
        int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;
        SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);
        if (saveTime != 1 && saveTime != 4 && saveTime != 7) {
            openResultActivity();
        } else if (!AdManager.getInstance().showPopAd(container, null, new PopAdListener() {
            @Override
            public void onClose() {
                openResultActivity();
            }
        })) {
            openResultActivity();
        }
    }

    private void openResultActivity() {
        // Marking the project saved lets the Home button skip the give-up prompt.
        project.saved = true;
        Intent intent = new Intent(BlurActivity.this, ResultActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", projectType);
        BlurActivity.this.startActivity(intent);
    }

    // =====================
    // 工具方法（辅助）
    // =====================
    private Bitmap captureBlurredBitmap() {
        // Reads the currently bound framebuffer, previewFbo during a capture, at the original
        // bitmap's size.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Four bytes per RGBA pixel. Example: 3000x4000 needs 48,000,000 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        ((Buffer) buf).position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);

        // glReadPixels returns rows bottom-up; rotating 180 degrees and then flipping horizontally
        // amounts to a vertical flip, giving top-down rows.
        Bitmap rb = BitmapUtils2.rotateBitmap(bitmap, 180);
        Bitmap flipped = BitmapUtils2.flipHorizontal(rb);
        // The original image is drawn first, scaled to the capture, and the captured pixels go
        // over it, so any transparent capture pixels show the original.
        Bitmap newBitmap = Bitmap.createBitmap(flipped.getWidth(), flipped.getHeight(), flipped.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), new Rect(0, 0, flipped.getWidth(), flipped.getHeight()), null);
        canvas.drawBitmap(flipped, 0, 0, null);

        if (rb != null && !rb.isRecycled()) rb.recycle();
        if (flipped != null && !flipped.isRecycled()) flipped.recycle();
        return newBitmap;
    }

    /**
     * Same frame setup as loadProjectImage, but with the ratio taken from the decoded bitmap, so
     * EXIF rotation is not applied again.
     */
    private void applyNewProjectBitmap(Bitmap bitmap) {
        float ratio = bitmap.getWidth() * 1f / bitmap.getHeight();
        FrameUtils.SizeF parentSize = new FrameUtils.SizeF(container.getWidth(), container.getHeight());
        fitRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
        layoutRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
        originalRect = FrameUtils.fitCenterFrameBySize(parentSize, ratio);
        centerPoint = new PointF(fitRect.width / 2.0f, fitRect.height / 2.0f);
        currentState = new PointStroke(new PointF(centerPoint.x, centerPoint.y), 1f, 0f);
        // Old bitmaps are recycled unless they are the new one; both fields then point at the same
        // bitmap.
        if (originalBitmap != bitmap && originalBitmap != null && !originalBitmap.isRecycled()) originalBitmap.recycle();
        originalBitmap = bitmap;
        if (workBitmap != bitmap && workBitmap != null && !workBitmap.isRecycled()) workBitmap.recycle();
        workBitmap = originalBitmap;

        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) tabContent.getLayoutParams();
        contentLayoutParams.leftMargin = layoutRect.xInt();
        contentLayoutParams.topMargin = layoutRect.yInt();
        contentLayoutParams.width = layoutRect.wInt();
        contentLayoutParams.height = layoutRect.hInt();
        tabContent.setLayoutParams(contentLayoutParams);
    }

    // 启用/禁用橡皮擦入口
    private void setEraseEnabled(boolean enabled) {
        // The label, the icon and the clickable of the eraser entry change together.
        tvErase.setEnabled(enabled);
        eraseBtn.setEnabled(enabled);
        btnErase.setEnabled(enabled);
    }

    // 首次使用形状模糊时的引导
    private void showShapeGuide() {
        // Highlights the shape button with a circle and places the guide layout to its left and
        // above it.
        HighLight guideGroup = new HighLight(this);
        guideGroup.autoRemove(false);
        guideGroup.enableNext();
        guideGroup.addHighLight(R.id.btnShape, R.layout.blur_shape_guide_1, (offsetX, offsetY, anchorRect, component) -> {
            component.rightMargin = offsetX + anchorRect.width() / 2.0f;
            component.bottomMargin = offsetY + anchorRect.height();
        }, new CircleLightShape());
        guideGroup.show();
        // A full-size overlay view (-1, -1 for width and height) catches the next tap to end the
        // guide.
        ViewGroup maskView = (ViewGroup) LayoutInflater.from(BlurActivity.this).inflate(R.layout.view_instead_mask, null);
        mainContainer.addView(maskView, -1, -1);
        // Tapping the substitute view simulates a tap on the shape button, then moves on to the
        // rectangle guide.
        maskView.findViewById(R.id.insteadView).setOnClickListener(v -> {
            onClick(btnShapeView);
            mainContainer.removeView(maskView);
            guideGroup.remove();
            showRectGuide();
        });
        // Tapping anywhere else closes the guide and shows the circle brush guide.
        maskView.setOnClickListener(v -> {
            mainContainer.removeView(maskView);
            guideGroup.remove();
            showBrushGuide();
        });
    }

    private void showBrushGuide() {
        // Size is one third of the shorter view side, scaled by 1 plus smooth/100. Example:
        // 1080x1440 with smooth 60 gives 360 * 1.6 = 576.
        float size = (surfaceView.getWidth() > surfaceView.getHeight() ? surfaceView.getHeight() : surfaceView.getWidth())
                / 3.0f * (smooth / 100.0f + 1.0f);
        HighLight guideGroup = new HighLight(this);
        guideGroup.autoRemove(true);
        guideGroup.enableNext();
        // The circle is centered: in the example, its corner is at (252, 432). The guide text sits
        // below the center by half the size.
        guideGroup.addHighLight(surfaceView, R.layout.blur_shape_guide_2, (offsetX, offsetY, anchorRect, component) -> component.topMargin = anchorRect.top + anchorRect.height() / 2.0f + size / 2.0f, new CircleLightShape((surfaceView.getWidth() - size) / 2.0f, (surfaceView.getHeight() - size) / 2.0f));
        guideGroup.show();
    }

    private void showRectGuide() {
        // Same size rule as showBrushGuide.
        float size = (surfaceView.getWidth() > surfaceView.getHeight() ? surfaceView.getHeight() : surfaceView.getWidth())
                / 3.0f * (smooth / 100.0f + 1.0f);
        HighLight guideGroup = new HighLight(this);
        guideGroup.autoRemove(true);
        guideGroup.enableNext();
        // A rectangle starting at x 0 and at the vertical position of the centered circle's top.
        guideGroup.addHighLight(surfaceView, R.layout.blur_shape_guide_2, (offsetX, offsetY, anchorRect, component) -> component.topMargin = anchorRect.top + anchorRect.height() / 2.0f + size / 2.0f,
                new RectLightShape(0.0f, (surfaceView.getHeight() - size) / 2.0f));
        guideGroup.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Uses the packaged OpenCV when initDebug succeeds and calls the callback directly;
        // otherwise it loads asynchronously through the OpenCV manager.
        if (!OpenCVLoader.initDebug()) {
            Log.d("BlurActivity", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.0.0", this, openCvLoaderCallback);
        } else {
            Log.d("BlurActivity", "OpenCV library found inside package. Using it!");
            openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Hold to compare: pressing shows the unedited image, and releasing or cancelling restores the
     * result.
     */
    @OnTouch({R.id.ivContrast})
    boolean touchContrast(View view, MotionEvent event) {
        // Shape mode renders the pipeline again on release, so the outline returns; the other
        // modes request a redraw only.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showOriginal = true;
                surfaceView.sendTexture(surfaceTexture);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                showOriginal = false;
                if (toolMode == 1) {
                    renderBlurPipeline(brushSize);
                } else {
                    surfaceView.sendTexture(surfaceTexture);
                }
                break;
        }
        // Returning true consumes the down event, so the same view receives the later up or
        // cancel.
        return true;
    }
}
