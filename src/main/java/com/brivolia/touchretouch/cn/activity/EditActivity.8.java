package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.MagnifierHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.egl.GlSurface;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.filter.GlSurfaceCallback;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import java.util.concurrent.CountDownLatch;

public class EditActivity extends DensityFixActivity implements VideoTextureView.Renderer, SurfaceHolder.Callback, MagnifiersView.DrawMagnifierCallback {
    public static int REQUEST_REPAIR = 1002;
    public static int REQUEST_CLONE = 1003;
    public static int REQUEST_BLUR = 1004;
    public static int REQUEST_SHARPEN = 1006;
    public static int REQUEST_CROP = 1007;
    public static int REQUEST_ROTATE = 1008;
    public static int REQUEST_EXPORT = 1009;


    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.magnifierView)
    MagnifiersView magnifierView;
    @BindView(R.id.ivReset)
    View ivReset;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    private int glFrameWidth;
    private int editMode;
    private RelativeLayout rootLayout;

    static float minScale = 0.1f;
    static float maxScale = 8f;
    SurfaceTexture surfaceTexture;
    private TextureDrawer renderer;
    private boolean glReady;
    EraserFilter effectRenderer;
    MaskCompositeFilter glFilter;
    AlphaReverseFilter brushRenderer;
    GlSurfaceCallback magnifierRenderer;
    com.brivolia.touchretouch.cn.opengl.core.GlRenderer glRenderer;
    FrameBuffer currentActivityTag;
    FrameBuffer currentLayer;
    FrameBuffer eraseLayer;
    Project project;
    boolean initialized = false;
    boolean isProcessing2 = false;
    boolean isSaving = false;
    boolean isMaskMode;
    Bitmap originalBitmap;
    Bitmap cleanBitmap;
    TipsDialog tipsDialog;
    LoadingDialog loadingDialog;
    FrameUtils.Callback frameCallback;
    private int selectedIndex = -1;
    Bitmap displayBitmap;
    Bitmap sourceBitmap;
    private volatile boolean renderIdle = true;
    boolean hasChanged = false;
    boolean refreshPending = false;
    boolean applyPending;
    int strength = 8;
    private int pendingMode;

    /**
     * The latch opens only after two countdowns. onGlCreated supplies one of them.
     */
    CountDownLatch glReadyLatch = new CountDownLatch(2);
    private FrameBuffer magnifierBuffer = new FrameBuffer();
    private FrameBuffer screenBuffer = new FrameBuffer();
    private boolean dirty = false;
    String currentPath;


    private float currentScale = 1f;
    int savedMode;

    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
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
        // erase pass cannot overwrite a texture the helper now holds. pendingTexture keeps the
        // overlay from before this change.
        if (hasChanged) {
            helper.pendingTexture = helper.overlayTexture;
            helper.glRenderer = currentActivityTag;
            hasChanged = false;
            currentActivityTag = new FrameBuffer();
        }
        // Mode 1 draws on the cleanser's repair texture. Every other mode uses the retouch base
        // texture.
        if (editMode == 1) {
            baseTex = CleanserHelper.instance.repairTexture;
        } else {
            baseTex = helper.baseTexture;
        }

        currentActivityTag.bind(width, height);

        GLES20.glViewport(0, 0, width, height);
        effectRenderer.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        currentActivityTag.unbind();
        // From here on the overlay is this frame's erase result, so every later pass in this frame
        // composites the updated overlay.
        helper.overlayTexture = currentActivityTag.getTexture();
        Log.e("EditActivity", "onDrawFrame: " + helper.overlayTexture + ", surfaceViewW =" + surfaceView.getWidth() + ", H =" + surfaceView.getHeight());
        // The erase pass set the viewport to bitmap size. The on-screen composite needs the
        // surface size, so this must come before the unbound draw below.
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        // In mask mode the composite is also rendered into screenBuffer, which onFrameEnd passes
        // to drawRestore as the magnifier source.
        if (isMaskMode) {
            Log.d("EditActivity", "onDrawFrame: 保存图片 " + Thread.currentThread().getName());
            screenBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            screenBuffer.unbind();
        }
        glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        // The flag is cleared on every frame, but a restore is recorded only in mask mode.
        if (refreshPending) {
            refreshPending = false;
            if (isMaskMode) {
                RetouchHelper.instance.recordRestore(applyPending, strength, helper.glRenderer, currentActivityTag,
                        helper.pendingTexture, helper.overlayTexture, baseTex);

            }
        }
        // The composite is read back at full bitmap size. It is drawn a second time into a new
        // FrameBuffer only when the ratio from a 100x100 thumbnail exceeds 0.98, that is, about
        // 9,800 of its 10,000 pixels.
        if (isProcessing2) {
            currentLayer.bind(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            glFilter.render(baseTex, helper.overlayTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            Bitmap bitmap = readGlFrame();
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            float ratio = BitmapUtils2.transparentRatio(thumb, true);
            // createScaledBitmap can return the source itself when the size already matches.
            // Recycling only a distinct thumbnail keeps the readback usable.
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
        // The pending mode is cleared after goToOperate, so each request is read back and
        // dispatched once.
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

    @Override
    public void onGlCreated(GlSurface glSurface) {
        Log.e("EditActivity", "onGLSurfaceCreated: ");
        surfaceView.sendSurface(magnifierView.getSurface());
        // effectRenderer is non-null only if a GL context was set up before. Only in that case are
        // the GL params re-initialised here.
        boolean recreated = effectRenderer != null;
        renderer = new TextureDrawer();
        magnifierRenderer = new GlSurfaceCallback();
        effectRenderer = new EraserFilter();
        glFilter = new MaskCompositeFilter();
        brushRenderer = new AlphaReverseFilter();
        currentActivityTag = new FrameBuffer();
        eraseLayer = new FrameBuffer();
        currentLayer = new FrameBuffer();
        glRenderer = new com.brivolia.touchretouch.cn.opengl.core.GlRenderer();
        if (recreated) {
            initGlParams(false);
        }
        // This is one of the two counts the latch waits for. The guard keeps a repeated creation
        // from counting down past zero.
        if (glReadyLatch != null && glReadyLatch.getCount() > 0)
            glReadyLatch.countDown();
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Path path, int backgroundColor) {
        MagnifierHelper magnifierHelper = MagnifierHelper.instance;
        if (magnifierHelper.halfSize != null && magnifierHelper.centerPoint != null) {
            path.reset();
            // The magnifier is a circle of 47dp radius around halfSize. Drawing outside it is
            // clipped away.
            path.addCircle(magnifierHelper.halfSize[0], magnifierHelper.halfSize[1], DisplayUtils.dpToPx(47.0F), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);  // 裁切圆形区域

            // The magnifier always zooms a quarter step beyond the current scale, clamped to [0.1,
            // 8]. For example, 1.0 gives 1.25 and 7.9 gives 8.
            float scale = currentScale + 0.25f; // 放大倍数
            scale = Math.min(Math.max(minScale, scale), maxScale);
            // 缩放中心为放大镜中心
            canvas.scale(scale, scale, magnifierHelper.halfSize[0], magnifierHelper.halfSize[1]);
            // 平移画布使得缩放中心和手指下对应位置对齐
            canvas.translate(magnifierHelper.halfSize[0] - magnifierHelper.centerPoint[0], magnifierHelper.halfSize[1] - magnifierHelper.centerPoint[1]);
            // 0 magnifies colorMaskView and 1 magnifies touchMaskView. Any other value draws
            // nothing inside the clip.
            if (backgroundColor == 0)
                //放大第一个view
                colorMaskView.draw(canvas);
            else if (backgroundColor == 1)
                //放大镜第二个view
                touchMaskView.draw(canvas);
            canvas.restore();
        }
    }


    @Override
    public void onFrameEnd() {
        if (glReady) {
            // -1 means the display texture is not uploaded yet. displayBitmap is recycled right
            // after the upload, so this block must run only once. magnifierBuffer keeps that
            // texture drawn at surface size for drawRestore.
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
            // Mask mode shows the composited screenBuffer over the original display texture. Other
            // modes show the base or repair texture, depending on editMode.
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
                magnifierView.showMagnifier(true);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than OK go to super. OK results with codes outside 1002..1009 are dropped
        // without calling super. A code inside the range that matches no branch below still
        // reloads textures but records nothing.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode > REQUEST_EXPORT || requestCode < REQUEST_REPAIR) {
            return;
        }
        try {
            String imagePath = data.getStringExtra("imagePath");
            boolean redraw = data.getBooleanExtra("redraw", false);
            boolean drawAgain = data.getBooleanExtra("drawAgain", true);
            //回调回来时恢复
            radiusSeekBar.setProgress(ProjectState.defaultSize);
            offsetSeekBar.setProgress(ProjectState.offset);
            resetTransform();
            // A non-zero offsetX is taken to mean a saved view transform exists, so zoom and
            // centering are restored and the reset control is shown.
            if (ProjectState.offsetX != 0) {
                applyZoomDelta(ProjectState.offsetX);
                snapToCenter(ProjectState.offsetY, ProjectState.scale);
                ivReset.setVisibility(View.VISIBLE);
            }
            if (redraw) {
                restoreProject(drawAgain);
                Log.d("EditActivity", "resetOperate: " + originalBitmap.isRecycled());
            }
            if (drawAgain) {
                Log.d("EditActivity", "resetOperate:  drawAgain " + originalBitmap.isRecycled());
                Bitmap finalBitmap;
                // Crop swaps in a new source image through setupBitmaps. The loading dialog shown
                // here is dismissed inside the GL runnable once the textures are in place.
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
                // This runs on the GL thread. renderIdle stays false until the textures are
                // swapped and the step is recorded, including when it fails.
                surfaceView.postRunnable(() -> {
                    renderIdle = false;
                    //作为下一次操作的destTex,算绘制的目的FrameBuffer
                    try {
                        RetouchHelper helper = RetouchHelper.instance;
                        // The old base texture id is kept so the history entry can hold both the
                        // before and after textures.
                        savedMode = helper.baseTexture;

                        // The current overlay is saved as pendingTexture before it is replaced by
                        // the clean bitmap's texture.
                        helper.pendingTexture = helper.overlayTexture;
                        helper.baseTexture = TextureUtils.loadTexture(finalBitmap, -1, false);
                        helper.overlayTexture = TextureUtils.loadTexture(cleanBitmap, -1, false);

                        FrameBuffer newFb = new FrameBuffer();
                        if (requestCode == REQUEST_REPAIR) {
                            helper.recordAdjust(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_CLONE) {
                            helper.recordAlter(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_BLUR) {
                            helper.recordBlur(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_SHARPEN) {
                            helper.recordMosaic(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_CROP) {
                            // recordCrop receives both the previous path and the new one, so
                            // currentPath is updated only after this call.
                            helper.recordCrop(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture, currentPath, imagePath);
                            currentPath = imagePath;
                        } else if (requestCode == REQUEST_ROTATE) {
                            helper.recordDrawing(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);
                        } else if (requestCode == REQUEST_EXPORT) {
                            helper.recordStamp(savedMode, helper.baseTexture, currentActivityTag, newFb, helper.pendingTexture, helper.overlayTexture);

                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        project.saved = false;
                        // The recorded step keeps the old framebuffer, so later drawing goes into
                        // newFb.
                        currentActivityTag = newFb;
                        surfaceView.sendTexture(surfaceTexture);

                        renderIdle = true;
                        // The cropped bitmap was passed to setupBitmaps and stays in use. Other
                        // results are recycled once uploaded.
                        if (requestCode != REQUEST_CROP) {
                            recycleIfNeeded(finalBitmap);
                        }
                    } catch (Exception e) {
                        renderIdle = true;
                    }

                });
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving with unsaved work asks for confirmation first. In both branches this only starts
        // MainActivity and does not call super.
        if (!project.saved) {
            tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
            tipsDialog.show();
            tipsDialog.setConfirmCallback(() -> {
                Intent intent = new Intent(this, MainActivity.class);
                tipsDialog.dismiss();
                startActivity(intent);
            });
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

    }
}
