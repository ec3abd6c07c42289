/*
 * Hosts a brush editor in which the user paints erase or restore strokes into a mask over an
 * image, and the result is drawn with OpenGL into a texture view. onCreate reads the intent extras
 * and schedules loadImages. That method decodes the bitmaps in the background and prepares
 * EraserHelper. initSubviews then waits for the GL filters that onGlCreated creates, uploads the
 * textures on the GL thread, and later sets glReady so that drawFrame begins rendering. Touch
 * callbacks turn finger positions into normalized image points and post them to the GL thread.
 * Each drawFrame renders the base and mask textures into maskBuffer, and that buffer's texture
 * becomes the next mask. Saving sets saving and requests a frame. drawFrame then reads the pixels
 * back and passes them to handleResultBitmap, which either writes the project and opens the result
 * page or returns the mask path to BlurActivity.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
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
import com.brivolia.touchretouch.cn.edit.EraserHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.history.layer.LayerOp;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter.AlphaReverseFilter;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CircleGradientColorView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchEventView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * As the view's Renderer, this activity receives onGlCreated, drawFrame, onSurfaceChanged and
 * onFrameEnd from VideoTextureView. Every GLES20 call and every renderer setter is made inside
 * those callbacks or inside runnables given to surfaceView.postRunnable, so they run where the
 * view's GL context is current.
 */
public class BlurEraserActivity extends DensityFixActivity implements VideoTextureView.Renderer {

    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.llSeek1)
    View llSeekBar1;
    @BindView(R.id.llSeek2)
    View llSeekBar2;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.touchPointView)
    TouchEventView touchPointView;
    @BindView(R.id.ivErase)
    ImageView eraseBtn;
    @BindView(R.id.ivRestore)
    ImageView restoreBtn;
    @BindView(R.id.ivSetting)
    ImageView settingBtn;
    @BindView(R.id.eraseTextView)
    TextView eraseTextView;
    @BindView(R.id.restoreTextView)
    TextView restoreTextView;
    @BindView(R.id.settingTextView)
    TextView settingTextView;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;
    @BindView(R.id.tvToast)
    RepeatToast tvToast;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.hardnessSeekBar)
    SeekBar hardnessSeekBar;
    @BindView(R.id.opacitySeekBar)
    SeekBar opacitySeekBar;
    @BindView(R.id.offsetSmallView)
    CircleColorView offsetSmallView;
    @BindView(R.id.offsetBigView)
    CircleGradientColorView offsetBigView;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.imageView)
    MyImageView imageView;
    @BindView(R.id.container)
    RelativeLayout container;

    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;

    @BindView(R.id.ivUndo)
    ImageView ivUndo;

    @BindView(R.id.ivRedo)
    ImageView ivRedo;


    @BindView(R.id.ivReset)
    ImageView ivReset;

    @BindView(R.id.topLayout)
    LinearLayout topLayout;

    /**
     * Parallel to toolTexts: index i of both lists refers to the same tool, and selectTab relies
     * on that pairing.
     */
    List<ImageView> toolButtons = new ArrayList<>();

    List<TextView> toolTexts = new ArrayList<>();


    /**
     * Path of the image being masked. It is decoded at preview size into currentBitmap, which
     * becomes the eraser's base texture.
     */
    String imagePath;
    /**
     * Path of the project image. It is shown behind the GL view and forms the background of the
     * saved composite.
     */
    String projectImagePath;
    /**
     * previewRect is fitted to the ratio of imagePath. layoutRect and cropRect are fitted to the
     * ratio of projectImagePath, and toImageCoords maps touches through cropRect.
     */
    FrameUtils.FloatRect previewRect;
    FrameUtils.FloatRect layoutRect;
    FrameUtils.FloatRect cropRect;
    /**
     * Its size fixes the render size in drawFrame, readScreenBitmap and readBackBitmap, so it must
     * be set before glReady becomes true.
     */
    Bitmap currentBitmap;
    Bitmap originalBitmap;
    /**
     * Stays null until onGlCreated runs. initSubviews polls it to learn whether the GL side exists
     * yet.
     */
    EraserFilter renderer;
    MaskCompositeFilter screenDrawer;
    SurfaceTexture surfaceTexture;
    AlphaReverseFilter bufferRenderer;
    /**
     * Target of every stroke render. At the start of each stroke it is handed to EraserHelper and
     * replaced. Undo and redo swap in the framebuffer stored in the LayerOp.
     */
    FrameBuffer maskBuffer;
    private String eraserPath;
    FrameBuffer tempBuffer;
    FrameBuffer cacheBuffer;
    /**
     * drawFrame returns at once until this is true, so no frame is drawn before the textures have
     * been uploaded.
     */
    boolean glReady = false;
    /**
     * Set on the UI thread by requestSave. drawFrame reads it once per frame to decide whether to
     * read the pixels back.
     */
    boolean saving = false;
    LoadingDialog saveDialog;
    /**
     * Set on touch down and cleared by the next drawFrame or by a touch move. drawFrame treats a
     * true value as the start of a new stroke and snapshots the mask for history.
     */
    boolean offsetVisible = false;
    /**
     * onMultiTouchStart compares downPoint with movePoint to decide whether the single-finger
     * stroke that came before should be thrown away.
     */
    PointF downPoint;
    PointF movePoint;
    long projectId;
    Project project;
    LoadingDialog initDialog;
    /**
     * Set on touch up. The next drawFrame commits the finished stroke to EraserHelper's history
     * and then clears the flag.
     */
    boolean pendingApply = false;
    private TipsDialog tipsDialog;

    /**
     * True only when the save button was pressed. handleResultBitmap then writes the project,
     * whereas back only returns the mask to the caller.
     */
    private boolean saveRequested;
    /**
     * Returned to BlurActivity as the "redraw" extra. It becomes true once redrawFromOriginal has
     * discarded the edits.
     */
    private boolean redraw = false;

    private int projectType;
    /**
     * Counts initSubviews retries while the renderer is still missing. After four delayed retries
     * the load is treated as failed.
     */
    int retryCount = 0;

    /**
     * Set after the result page is opened, so that onResume resets the zoom and pan when the user
     * comes back.
     */
    boolean needsReset = false;

    /**
     * Called from drawFrame on the GL thread. bitmap is the mask read back from maskBuffer, or
     * null when the read failed. UI work is posted to the main thread, and saving and
     * saveRequested are cleared so that later frames stop capturing.
     */
    private void handleResultBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            saving = false;
            saveRequested = false;
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }

        // Store the current mask in a temp file so the caller can pick it up
        String tempPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-eraser.png";
        FileUtils.saveBitmap(bitmap, tempPath);
        // The mask bitmap is recycled only after it has been written to tempPath, because nothing
        // after this point uses it.
        if (!bitmap.isRecycled()) bitmap.recycle();

        if (saveRequested) {
            // drawFrame has just rendered the composite into tempBuffer at currentBitmap size and
            // left that buffer bound, so this readback returns the edited image rather than the
            // mask.
            Bitmap screenBitmap = readBackBitmap();

            Bitmap resultBitmap = Bitmap.createBitmap(screenBitmap.getWidth(), screenBitmap.getHeight(), screenBitmap.getConfig());
            Canvas canvas = new Canvas(resultBitmap);
            // Background is the project image, the composited result is drawn on top
            canvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), new Rect(0, 0, screenBitmap.getWidth(), screenBitmap.getHeight()), null);
            canvas.drawBitmap(screenBitmap, new Rect(0, 0, screenBitmap.getWidth(), screenBitmap.getHeight()), new Rect(0, 0, screenBitmap.getWidth(), screenBitmap.getHeight()), null);
            saveRequested = false;
            // The project receives the project image, stretched to the composite's size, with the
            // composite drawn over it.
            project.saveProject(resultBitmap);
            saving = false;
            if (screenBitmap == null) {
                TaskRunner.runOnMainThread(() -> {
                    if (saveDialog != null) saveDialog.dismiss();
                    Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
                });
            }
            if (!screenBitmap.isRecycled()) screenBitmap.recycle();
            if (!resultBitmap.isRecycled()) resultBitmap.recycle();

            // Dialog, toast and navigation work has to run on the main thread, because this method
            // runs on the GL thread.
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();
                if (VipManager.hasAccess()) {
                    openResultPage();
                } else {
                    // The save counter is reset once a day; an ad is shown on the 1st, 4th and 7th save
                    long last = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L);
                    long cur = System.currentTimeMillis();
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms. When more than a day has passed since
                    // the stored time, the window restarts and the counter goes back to 0, so the
                    // next save becomes number 1.
                    if (cur - last > 24 * 60 * 60 * 1000) {
                        SpUtil.getInstance().getDefault().putLong("lastPopAdTime", cur);
                        SpUtil.getInstance().getDefault().putInt("saveTime", 0);
                    }

                    int num = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;
                    SpUtil.getInstance().getDefault().putInt("saveTime", num);
                    if (num == 1 || num == 4 || num == 7) {
                        // showPopAd returns false when no ad is shown, and then the result page
                        // opens immediately. Otherwise continuing is left to the
                        // BlurEraserCallback built with this activity.
                        boolean audit = AdManager.getInstance().showPopAd(mainContainer, null, new BlurEraserCallback(BlurEraserActivity.this));
                        if (!audit) {
                            openResultPage();
                        }
                    } else {
                        openResultPage();

                    }
                }
            });
        } else {
            // The back path returns the temp mask path and the redraw flag to the caller as
            // RESULT_OK and closes this editor.
            TaskRunner.runOnMainThread(() -> {
                if (saveDialog != null) saveDialog.dismiss();
                Intent intent = new Intent(this, BlurActivity.class);
                intent.putExtra("eraserPath", tempPath);
                intent.putExtra("redraw", redraw);
                setResult(RESULT_OK, intent);
                finish();
            });
        }

    }

    /**
     * The tab highlight changes at once on the UI thread. The mode change goes to the GL thread,
     * where the renderer is used, and resetCurrPoint clears the brush point before the mode
     * switches.
     */
    private void selectEraseMode() {
        selectTab(eraseBtn);
        surfaceView.postRunnable(() -> {
            renderer.resetCurrPoint();
            // Mode 0 means erase and mode 1 means restore. drawFrame and setupGlParams use the
            // same values.
            renderer.setMode(0);
        });
    }

    private void selectRestoreMode() {
        selectTab(restoreBtn);
        surfaceView.postRunnable(() -> {
            renderer.resetCurrPoint();
            Log.e("EraserActivity", "onClick: mode=1");
            renderer.setMode(1);
        });
    }

    /**
     * Throws away all edits. It falls back to RetouchHelper's sourceBitmap for the view bitmaps,
     * the base texture and the layout, and EraserHelper is released.
     */
    private void redrawFromOriginal() {
        // redraw is set so that, on the back path, BlurActivity learns the mask started over.
        ProjectState.applyProjectSize(project);
        redraw = true;
        resetTransform();
        RetouchHelper retouchHelper = RetouchHelper.instance;
        // workBitmap is recycled only when it is a different object from sourceBitmap, because
        // sourceBitmap stays in use as the new image.
        if (retouchHelper.workBitmap != retouchHelper.sourceBitmap && retouchHelper.workBitmap != null && !retouchHelper.workBitmap.isRecycled()) {
            retouchHelper.workBitmap.recycle();
        }
        retouchHelper.workBitmap = retouchHelper.sourceBitmap;
        imageView.setImageBitmap(retouchHelper.sourceBitmap);
        // applyBitmap re-fits every rect to the source ratio and, on the UI thread before this
        // runnable runs, makes currentBitmap and originalBitmap point at sourceBitmap.
        applyBitmap(retouchHelper.sourceBitmap);
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                EraserHelper eraserHelper = EraserHelper.instance;
                // Releases EraserHelper's current state on the GL thread with false, whereas
                // onDestroy passes true, before the new textures are loaded.
                eraserHelper.release(false);
                RetouchHelper helper = RetouchHelper.instance;
                // Because applyBitmap has already assigned sourceBitmap, these checks normally
                // find the same object and skip recycling. They only protect against a bitmap that
                // is still different.
                if (currentBitmap != helper.sourceBitmap) {
                    if (currentBitmap != null && !currentBitmap.isRecycled()) {
                        currentBitmap.recycle();
                    }
                }
                if (originalBitmap != helper.sourceBitmap) {
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                }

                // backImageView is a view, so it is updated through the main thread.
                TaskRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        backImageView.setImageBitmap(helper.sourceBitmap);
                    }
                });


                currentBitmap = helper.sourceBitmap;
                originalBitmap = helper.sourceBitmap;
                // A new base texture is made from the source image, and the mask texture from
                // EraserHelper's backgroundBitmap. sendTexture then requests a frame with them.
                eraserHelper.baseTexture = TextureUtils.loadTexture(helper.sourceBitmap, -1, false);
                eraserHelper.maskTexture = TextureUtils.loadTexture(eraserHelper.backgroundBitmap, -1, false);
                surfaceView.sendTexture(surfaceTexture);
            }
        });
    }

    /**
     * view must be one of the three buttons in toolButtons. For any other view indexOf returns -1
     * and toolTexts.get would throw.
     */
    private void selectTab(ImageView view) {
        for (int i = 0; i < toolButtons.size(); i++) {
            toolButtons.get(i).setSelected(false);
            toolTexts.get(i).setSelected(false);
        }
        view.setSelected(true);
        toolTexts.get(toolButtons.indexOf(view)).setSelected(true);

        // The settings tab shows the second slider group (llSeekBar2). Erase and restore show the
        // first group (llSeekBar1).
        if (view == settingBtn) {
            llSeekBar2.setVisibility(View.VISIBLE);
            llSeekBar1.setVisibility(View.GONE);
        } else {
            llSeekBar2.setVisibility(View.GONE);
            llSeekBar1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The vertical distance in pixels by which the brush preview and the painted point sit above
     * the finger. offsetSeekBar sets it, and toImageCoords subtracts it.
     */
    float offsetY;
    /**
     * Runs in the background after 160 ms so that container has been measured. Bounds-only decodes
     * give the aspect ratios before any full decode happens.
     */
    private void loadImages() {
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // Example: a 4000x3000 file has a ratio of 1.333. With an EXIF rotation of 90 or 270
            // the ratio becomes 3000/4000 = 0.75, matching the upright picture.
            float ratio = options.outWidth / (float) options.outHeight;
            int degree = BitmapUtils2.readRotationDegrees(imagePath);
            if (degree % 180 != 0) {
                // A rotated image swaps its aspect ratio
                ratio = options.outHeight / (float) options.outWidth;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(projectImagePath, options2);
            float ratio2 = options2.outWidth / (float) options2.outHeight;
            int degree2 = BitmapUtils2.readRotationDegrees(projectImagePath);
            if (degree2 % 180 != 0) {
                ratio2 = options2.outHeight / (float) options2.outWidth;
            }

            // previewRect uses the edited image's ratio. layoutRect and cropRect use the project
            // image's ratio, and all three are centered in the container.
            FrameUtils.SizeF size = new FrameUtils.SizeF(container.getWidth(), container.getHeight());

            previewRect = FrameUtils.fitCenterFrameBySize(size, ratio);
            layoutRect = FrameUtils.fitCenterFrameBySize(size, ratio2);
            cropRect = FrameUtils.fitCenterFrameBySize(size, ratio2);

            // Decoded straight to preview size, so the textures and readbacks work at screen
            // resolution rather than full file resolution.
            currentBitmap = BitmapUtils2.decodeFileToSize(imagePath, (int) previewRect.width, (int) previewRect.height, false);

            originalBitmap = BitmapUtils2.decodeFileToSize(projectImagePath, (int) layoutRect.width, (int) layoutRect.height, false);

            // If the edited image cannot be decoded, showLoadFailure ends the activity with
            // RESULT_CANCELED.
            if (currentBitmap == null) {
                showLoadFailure();
                return;
            }

            Log.e("EraserActivity", "resize: " + currentBitmap.getWidth() + ", " + currentBitmap.getHeight() + " / " + originalBitmap.getWidth() + ", " + originalBitmap.getHeight() + " / " + previewRect.width + ", " + previewRect.height + " / " + layoutRect.width + ", " + layoutRect.height);


            // An eraserPath extra reloads an earlier mask so editing continues from it. Without
            // one, init builds a new mask for currentBitmap at preview size.
            if (eraserPath != null) {
                EraserHelper.instance.originalBitmap = currentBitmap;
                EraserHelper.instance.backgroundBitmap = BitmapUtils2.loadBitmap(eraserPath);
            } else {
                EraserHelper.instance.init(currentBitmap, previewRect.width, previewRect.height);
            }
            // A missing mask or a zero-width mask is treated as a load failure.
            if (EraserHelper.instance.backgroundBitmap == null || EraserHelper.instance.backgroundBitmap.getWidth() == 0) {
                showLoadFailure();
                return;
            }

            // View layout and GL setup continue on the main thread.
            TaskRunner.runOnMainThread(() -> {
                initSubviews();
            });
        }, 160);
    }

    /**
     * Used by redrawFromOriginal. All three rects come from this one bitmap's ratio. The previous
     * bitmaps are recycled unless they are this same object, so callers must not keep using them.
     */
    private void applyBitmap(Bitmap bitmap) {
        float ratio = 1.0F * bitmap.getWidth() / bitmap.getHeight();
        FrameUtils.SizeF size = new FrameUtils.SizeF(container.getWidth(), container.getHeight());
        previewRect = FrameUtils.fitCenterFrameBySize(size, ratio);
        layoutRect = FrameUtils.fitCenterFrameBySize(size, ratio);
        cropRect = FrameUtils.fitCenterFrameBySize(size, ratio);

        if (currentBitmap != bitmap) {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
        }
        currentBitmap = bitmap;
        if (originalBitmap != bitmap) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
        originalBitmap = bitmap;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        params.leftMargin = layoutRect.xInt();
        params.topMargin = layoutRect.yInt();
        params.width = layoutRect.wInt();
        params.height = layoutRect.hInt();
        backImageView.setLayoutParams(params);
        // The same LayoutParams object is given to backImageView, surfaceView and imageView, so
        // all three share one frame.
        surfaceView.setLayoutParams(params);
        backImageView.setImageBitmap(originalBitmap);
        imageView.setLayoutParams(params);
    }

    /**
     * Needs renderer, which onGlCreated creates. Until it exists the method reschedules itself
     * every second. Counting the calls gives retryCount 0, 1, 2, 3 rescheduled and 4 failing,
     * which is about four seconds.
     */
    private void initSubviews() {
        if (retryCount > 3) {
            showLoadFailure();
            return;
        }
        if (renderer == null) {// GL surface not created yet, retry later
            TaskRunner.runOnMainThreadDelayed(() -> {
                retryCount++;
                initSubviews();
            }, 1000);
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        params.leftMargin = layoutRect.xInt();
        params.topMargin = layoutRect.yInt();
        params.width = layoutRect.wInt();
        params.height = layoutRect.hInt();
        backImageView.setLayoutParams(params);
        surfaceView.setLayoutParams(params);
        backImageView.setImageBitmap(originalBitmap);

        // Without a work bitmap from the retouch step, the project image is decoded at the project
        // size and used as both source and work bitmap.
        if (RetouchHelper.instance.workBitmap == null) {
            RetouchHelper.instance.sourceBitmap = BitmapUtils2.decodeFileToSize(project.getImagePath(), ProjectState.projectWidth, ProjectState.projectHeight, false);
            RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
        }

        // imageView is the compare view. It is sized to fit the work bitmap's ratio inside the
        // container.
        float imageRatio = (float) RetouchHelper.instance.workBitmap.getWidth() / (float) RetouchHelper.instance.workBitmap.getHeight();
        FrameUtils.FloatRect imageRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), imageRatio);

        ViewGroup.LayoutParams iparams = imageView.getLayoutParams();
        iparams.width = (int) imageRect.width;
        iparams.height = (int) imageRect.height;
        imageView.setLayoutParams(iparams);
        imageView.setImageBitmap(RetouchHelper.instance.workBitmap); // image shown while comparing
        Log.e("EraserActivity", "initSubviews: \u4fee\u6539\u4e86backImageView\u7684\u951a\u70b9");

        RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams((int) (previewRect.width * .4F), (int) (previewRect.width * .4F));
        bigParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The brush preview radius is 7.5% of the preview width, the same as the initial renderer
        // radius in setupGlParams(true). For a preview 1000 px wide that is 75 px.
        offsetBigView.setRadius((int) (previewRect.width * 0.075));
        offsetSmallView.setRadius(DisplayUtils.dpToPx(3));
        updateOffsetViews(previewRect.width / 2.0F, previewRect.height / 2.0F);

        // Runs on the GL thread after 48 ms. It uploads the base image and the mask, and the mask
        // starts out as the texture made from backgroundBitmap.
        surfaceView.postRunnableDelayed(() -> {
            EraserHelper eraserHelper = EraserHelper.instance;
            eraserHelper.baseTexture = TextureUtils.loadTexture(eraserHelper.originalBitmap, -1, false);
            eraserHelper.cacheTexture = TextureUtils.loadTexture(EraserHelper.instance.backgroundBitmap, -1, false);
            eraserHelper.sizeLimit = TextureUtils.loadTexture(eraserHelper.maskBitmap, -1, false);
            eraserHelper.maskTexture = EraserHelper.instance.cacheTexture;
            Log.e("EraserActivity", "initSubviews:1 surfaceView" + Thread.currentThread());
            // Creates the SurfaceTexture and the initial brush settings. It has to follow the
            // texture uploads, because the SurfaceTexture wraps baseTexture.
            setupGlParams(true);
            surfaceView.onSurfaceTextureSizeChanged(surfaceTexture, cropRect.wInt(), cropRect.hInt());
            surfaceView.sendTexture(surfaceTexture);
            // glReady becomes true a second later on the main thread. A fresh frame is then
            // requested and the loading dialog closes. Before that, drawFrame skips every frame.
            TaskRunner.runOnMainThreadDelayed(() -> {
                glReady = true;
                surfaceView.sendTexture(surfaceTexture);
                initDialog.dismiss();
            }, 1000);

        }, 48);

        // Listeners are bound only once renderer exists, so every runnable they post can use it.
        bindTouchListeners();
    }

    /**
     * Runs on the GL thread. With rendererInit true it applies the starting radius and erase mode.
     * With false, after onGlCreated has rebuilt the filters, it re-applies the slider radius, the
     * view scale and the selected mode.
     */
    private void setupGlParams(boolean rendererInit) {
        Log.e("EraserActivity", "setGLParamsOnGLThread: " + rendererInit);
        surfaceTexture = new SurfaceTexture(EraserHelper.instance.baseTexture);
        renderer.resetCurrPoint();
        renderer.setAlpha(1F);
        renderer.setHardness(0.7F);

        // The renderer receives the view's aspect ratio, and the radius is expressed as a fraction
        // of the view width.
        float canvasRatio = 1F * surfaceView.getWidth() / surfaceView.getHeight();
        renderer.setRatio(canvasRatio);
        if (rendererInit) {
            renderer.setRadius(previewRect.width * 0.075F / surfaceView.getWidth());
            renderer.setMode(0);
        } else {
            // Example: progress 45 gives 45/800 + 0.01 = 0.06625. On a 1000 px preview that is a
            // 66.25 px radius, which is 0.06625 of a 1000 px wide view.
            float radiusRatio = radiusSeekBar.getProgress() / 800F + 0.01F;
            float radius = radiusRatio * previewRect.width;
            renderer.setRadius((float) (radius / surfaceView.getWidth()));
            renderer.setScale(surfaceView.getScaleX());
            // The mode is 0 when the erase tab is selected and 1 otherwise, matching
            // selectEraseMode and selectRestoreMode.
            renderer.setMode(!eraseBtn.isSelected() ? 1 : 0);
        }
    }

    /**
     * Only logs. Sizes are handled through onSurfaceTextureSizeChanged in initSubviews.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.e("EraserActivity", "onGLSurfaceChanged: " + width + ", " + height);
    }

    @Override
    public void onFrameEnd() {

    }

    /**
     * Marks the project saved, so that Home skips its confirmation dialog. needsReset makes
     * onResume clear the zoom and pan after returning.
     */
    final void openResultPage() {
        project.saved = true;
        Intent intent = new Intent(BlurEraserActivity.this, ResultActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", projectType);
        startActivity(intent);
        needsReset = true;
    }

    /**
     * Called on the GL thread for each requested frame. First it renders the stroke into
     * maskBuffer. It can then read the mask back, commit a finished stroke to history, and
     * composite a capture into tempBuffer. Last, it draws the composite to the view.
     */
    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        if (!glReady) return;
        EraserHelper eraserHelper = EraserHelper.instance;
        // The mask is rendered at currentBitmap size times memoryFactor. For example, 1000x750
        // with a factor of 0.5 gives 500x375.
        int renderW = (int) (currentBitmap.getWidth() * eraserHelper.memoryFactor);
        int renderH = (int) (currentBitmap.getHeight() * eraserHelper.memoryFactor);

        // True only on the first frame after touch down. The current maskBuffer goes to
        // EraserHelper, so the mask from before the stroke survives intact while a new buffer
        // receives the stroke.
        if (offsetVisible) {
            offsetVisible = false;
            // A new stroke starts: keep the current mask for the undo history
            eraserHelper.saveTexture = eraserHelper.maskTexture;
            eraserHelper.renderer = maskBuffer;
            maskBuffer = new FrameBuffer();
        }

        // The stroke renders from the base and the current mask into maskBuffer, at the scaled
        // size.
        maskBuffer.bind(renderW, renderH);
        GLES20.glViewport(0, 0, renderW, renderH);
        renderer.render(eraserHelper.baseTexture, eraserHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        Bitmap save = null;
        // requestSave sets saving on the UI thread, possibly while this frame is drawn: the frame
        // keeps the value it read here, so it never hands on a mask it did not read.
        final boolean capture = saving;
        // maskBuffer is still bound here, so the readback returns the mask just drawn, not the
        // screen.
        if (capture) save = readScreenBitmap();
        maskBuffer.unbind();
        // The freshly rendered texture becomes the mask input of the next frame, so strokes build
        // up from frame to frame.
        eraserHelper.maskTexture = maskBuffer.getTexture();
        // On touch up the stroke is recorded as erase or restore. The call receives the old and
        // new framebuffers and the textures from before and after, and the undo and redo listeners
        // receive these back as LayerOp fields.
        if (pendingApply) {
            if (renderer.mode == 0) {
                EraserHelper.instance.erase(eraserHelper.renderer, maskBuffer, eraserHelper.saveTexture, eraserHelper.maskTexture);
            } else {
                EraserHelper.instance.restore(eraserHelper.renderer, maskBuffer, eraserHelper.saveTexture, eraserHelper.maskTexture);
            }
            pendingApply = false;
        }
        // The composite is drawn into tempBuffer at full currentBitmap size. handleResultBitmap
        // runs while tempBuffer is still bound, so its readBackBitmap reads that composite.
        if (capture) {
            tempBuffer.bind(currentBitmap.getWidth(), currentBitmap.getHeight());
            GLES20.glViewport(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            screenDrawer.render(eraserHelper.baseTexture, eraserHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
            handleResultBitmap(save);
            tempBuffer.unbind();
        }

        // Final pass at view size into the framebuffer that is bound at this point, which is what
        // the user sees.
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        screenDrawer.render(eraserHelper.baseTexture, eraserHelper.maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
    }

    /**
     * Builds all filters and framebuffers. If renderer already existed, the GL context was
     * rebuilt, and the brush settings are re-applied here. On first creation that work is done by
     * initSubviews through setupGlParams(true).
     */
    @Override
    public void onGlCreated(EglCore surface) {
        Log.e("EraserActivity", "onGLSurfaceCreated: ");
        boolean rendererExist = renderer != null;
        renderer = new EraserFilter();
        screenDrawer = new MaskCompositeFilter();
        bufferRenderer = new AlphaReverseFilter();
        maskBuffer = new FrameBuffer();
        tempBuffer = new FrameBuffer();
        cacheBuffer = new FrameBuffer();
        if (rendererExist) setupGlParams(false);
    }

    /**
     * Back does not finish the activity directly. It goes through the save path with saveRequested
     * false, so the mask returns to BlurActivity.
     */
    @Override
    public void onBackPressed() {
        requestSave();
    }

    @OnClick({R.id.ivRedo, R.id.ivHome, R.id.ivBack, R.id.settingBtn, R.id.eraseBtn, R.id.ivTutorial, R.id.ivUndo,
            R.id.restoreBtn, R.id.ivReset, R.id.ivSave, R.id.ivReDraw})
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.ivUndo: {
                EraserHelper.instance.undo();
                break;
            }
            case R.id.ivRedo: {
                EraserHelper.instance.redo();
                break;
            }
            case R.id.eraseBtn:
                selectEraseMode();
                break;
            case R.id.restoreBtn:
                selectRestoreMode();
                break;
            case R.id.ivReDraw:
                // Asks for confirmation before redrawFromOriginal discards the edits.
                tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    redrawFromOriginal();
                    tipsDialog.dismiss();
                });
                break;
            case R.id.settingBtn:
                selectTab(settingBtn);
                break;
            // An already saved project goes straight to MainActivity. Otherwise a confirmation
            // dialog is shown. When project is null the click does nothing.
            case R.id.ivHome:
                if (project != null) {
                    if (project.saved) {
                        startActivity(new Intent(this, MainActivity.class));
                        return;
                    }
                    tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent i = new Intent(this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(i);
                    });
                }
                break;
            case R.id.ivBack:
                requestSave();
                break;
            case R.id.ivReset:
                resetTransform();
                break;
            case R.id.ivTutorial:
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                break;
            // saveRequested must be set before requestSave, so that the frame it triggers takes
            // the project-save branch in handleResultBitmap.
            case R.id.ivSave:
                saveRequested = true;
                requestSave();
                break;
        }
    }

    /**
     * Clears pan, zoom and rotation in ProjectState and on both stacked views. The touch view's
     * last scale goes back to 1, so the next pinch starts from there, and the renderer learns the
     * scale on the GL thread.
     */
    private void resetTransform() {
        tvToast.hide();
        ProjectState.panX = 0;
        ProjectState.zoomDelta = 0;
        ProjectState.panY = 0;
        ivReset.setVisibility(View.INVISIBLE);

        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);

        backImageView.setTranslationX(0);
        backImageView.setTranslationY(0);

        touchPointView.setLastScale(1.0f);
        surfaceView.setScaleX(1.0f);
        surfaceView.setScaleY(1.0f);

        backImageView.setScaleX(1.0f);
        backImageView.setScaleY(1.0f);

        surfaceView.setRotation(0);
        backImageView.setRotation(0);


        surfaceView.postRunnable(() -> {
            if (renderer != null && surfaceView != null) {
                renderer.setScale(surfaceView.getScaleX());
            }
        });
    }

    /**
     * The next drawFrame reads saving and captures. The dialog cannot be cancelled and stays up
     * until handleResultBitmap dismisses it, and the posted sendTexture makes sure such a frame is
     * drawn.
     */
    private void requestSave() {
        saving = true;
        saveDialog = new LoadingDialog(this);
        saveDialog.show();
        saveDialog.setCancelable(false);
        surfaceView.postRunnable(() -> surfaceView.sendTexture(surfaceTexture));
    }

    /**
     * Places the 3 dp dot on the point and the brush circle centered above it by offsetY. Example:
     * x=500, y=800, bigSize=150 and offset=40 give the circle left=425 and top=800-75-40=685.
     */
    private void updateOffsetViews(float x, float y) {
        float offset = offsetY;
        int smallSize = DisplayUtils.dpToPx(3) * 2;
        int bigSize = offsetBigView.diameter;

        RelativeLayout.LayoutParams smallParams = new RelativeLayout.LayoutParams(smallSize, smallSize);
        smallParams.leftMargin = (int) (x - smallSize / 2);
        smallParams.topMargin = (int) (y - smallSize / 2);
        offsetSmallView.setLayoutParams(smallParams);

        // The big circle is shifted up by the offset
        RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams(bigSize, bigSize);
        bigParams.leftMargin = (int) (x - bigSize / 2);
        bigParams.topMargin = (int) (y - bigSize / 2 - offset);
        offsetBigView.setLayoutParams(bigParams);
    }


    /**
     * Bound once from initSubviews. Touch, slider and history events all feed the renderer through
     * runnables on the GL thread and request frames.
     */
    private void bindTouchListeners() {
        touchPointView.multiTouchListener = new TouchEventView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetVisible = false;
                surfaceView.postRunnable(() -> {
                    // Example: down (100,100) and last move (103,104) are 5 px apart, which is
                    // under 10 dp. The mask then falls back to saveTexture, the mask from before
                    // the stroke, so an accidental stroke disappears.
                    double d = Math.pow(Math.pow(downPoint.x - movePoint.x, 2) + Math.pow(downPoint.y - movePoint.y, 2), 0.5);
                    Log.e("EraserActivity", "onDoubleDown: " + downPoint.toString() + movePoint.toString() + d);
                    if (d < DisplayUtils.dpToPx(10.0F)) {
                        // The single finger barely moved: drop its stroke
                        EraserHelper.instance.maskTexture = EraserHelper.instance.saveTexture;
                    }
                    renderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });

            }

            @Override
            public void onScale(float scale) {
                zoomTo(scale);
            }

            @Override
            public int onMultiTouchMove(float deltaX, float deltaY) {
                return translateBy(deltaX, deltaY);
            }

            @Override
            public boolean onRotate(float deltaX) {
                return rotateBy(deltaX);
            }

            @Override
            public void onMultiTouchEnd() {

            }
        };
        touchPointView.touchListener = new TouchEventView.TouchListener() {
            @Override
            public void onTouchDown(PointF point) {
                offsetBigView.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.VISIBLE);
                downPoint = point;
                movePoint = point;
                offsetVisible = true;
                updateOffsetViews(point.x, point.y);
                surfaceView.postRunnable(() -> {
                    renderer.setCurrPoint(toImageCoords(point));
                    surfaceView.sendTexture(surfaceTexture);
                });

            }

            @Override
            public void onTouchUp(PointF point) {
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                offsetVisible = false;
                pendingApply = true;
                surfaceView.postRunnable(() -> {
                    renderer.resetCurrPoint();
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void onTouchMove(PointF point) {
                movePoint = point;
                offsetVisible = false;
                updateOffsetViews(point.x, point.y);

                PointF pointF = toImageCoords(point);
                Log.d("EraserActivity", "onTouchMove: " + pointF);
                surfaceView.postRunnable(() -> {
                    renderer.setCurrPoint(pointF);
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Changes made in code, such as setProgress(45) below, return early. The renderer
            // therefore keeps the 0.075 starting radius from setupGlParams(true) until the user
            // drags this slider.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Maps progress to a fraction of the preview width, from 0.01 at progress 0
                // upward. Progress 45 gives 0.06625.
                float radiusRatio = (progress / 800f) + 0.01f;
                offsetBigView.setRadius((int) (previewRect.width * radiusRatio));
                // While a slider is dragged, the brush preview sits at the center of tabContent.
                updateOffsetViews(tabContent.getWidth() / 2.0F, tabContent.getHeight() / 2.0F);
                float radius = radiusRatio * previewRect.width / surfaceView.getWidth();
                surfaceView.postRunnable(() -> renderer.setRadius(radius));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("EraserActivity", "onStartTrackingTouch: ");
                offsetBigView.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("EraserActivity", "onStopTrackingTouch: ");
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
                // Re-applies the mode of the selected tab after a radius change.
                surfaceView.postRunnable(() -> {
                    renderer.setMode(!eraseBtn.isSelected() ? 1 : 0);
                });
            }

        });
        radiusSeekBar.setProgress(45);
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // The offset is up to 20% of the preview height. Example: progress 50 on a 1200 px
                // preview gives 1200 * 0.5 * 0.2 = 120 px.
                offsetY = previewRect.height * (progress / 100.0f * 0.2f);
                updateOffsetViews(tabContent.getWidth() / 2.0F, tabContent.getHeight() / 2.0F);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
            }
        });
        offsetSeekBar.setProgress(0);
        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Not limited by fromUser, so setProgress(70) below stores 70 in
                // ProjectState.defaultStrength and applies a hardness of 0.7, the same value
                // setupGlParams starts with.
                ProjectState.defaultStrength = progress;
                float hardness = progress / 100.0F;
                offsetBigView.setHardness(hardness);
                updateOffsetViews(tabContent.getWidth() / 2.0F, tabContent.getHeight() / 2.0F);
                surfaceView.postRunnable(() -> renderer.setHardness(hardness));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
            }
        });
        hardnessSeekBar.setProgress(70);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is eased before use, so even 0 gives a visible opacity of 0.2 for the
                // renderer and the preview.
                float opacityRatio = progress / 100.0F;
                float opacity = easeOpacity(opacityRatio, 0.3F, 0.2F);
                offsetBigView.setOpacity(opacity);
                updateOffsetViews(tabContent.getWidth() / 2.0F, tabContent.getHeight() / 2.0F);
                surfaceView.postRunnable(() -> renderer.setAlpha(opacity));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.VISIBLE);
                offsetSmallView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                offsetBigView.setVisibility(View.INVISIBLE);
                offsetSmallView.setVisibility(View.INVISIBLE);
            }
        });
        // Whenever this moves the slider to 100, opacity 1.0 is above 0.3, passes easeOpacity
        // unchanged, and the renderer gets alpha 1.
        opacitySeekBar.setProgress(100);

        ivCompare.setOnTouchListener(new View.OnTouchListener() { // shows the unedited image while pressed
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move show the compare image and hide the editor views. Every other
                // action, such as up or cancel, brings the editor back. Returning true keeps the
                // gesture on this button.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    imageView.setVisibility(View.VISIBLE);
                    backImageView.setVisibility(View.INVISIBLE);
                    surfaceView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    backImageView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        // On the GL thread, undo and redo of an erase step put back the LayerOp's mask texture and
        // its framebuffer, so that later strokes render into the matching buffer. A missing
        // framebuffer is replaced with a new one.
        EraserHelper.instance.eraseListener = new EraserHelper.EraserOperationListener() {
            @Override
            public void onUndo(LayerOp layerOp) {
                surfaceView.postRunnable(() -> {
                    EraserHelper.instance.maskTexture = layerOp.beforeTextureId;
                    Log.e("EraserActivity", "onUndo: " + EraserHelper.instance.maskTexture);
                    maskBuffer = layerOp.beforeFrameBuffer;
                    if (maskBuffer == null) {
                        maskBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);
                });
            }

            @Override
            public void onRedo(LayerOp layerOp) {
                surfaceView.postRunnable(() -> {
                    EraserHelper.instance.maskTexture = layerOp.afterTextureId;
                    maskBuffer = layerOp.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };
        // Restore steps are undone and redone exactly like erase steps, through the LayerOp's
        // before and after texture and framebuffer.
        EraserHelper.instance.restoreListener = new EraserHelper.EraserOperationListener() {
            @Override
            public void onUndo(LayerOp layerOp) {
                Log.e("EraserActivity", "onUndo: " + layerOp.beforeTextureId + "," + layerOp.afterTextureId);
                surfaceView.postRunnable(() -> {
                    EraserHelper.instance.maskTexture = layerOp.beforeTextureId;
                    maskBuffer = layerOp.beforeFrameBuffer;
                    if (maskBuffer == null) {
                        maskBuffer = new FrameBuffer();
                    }
                    surfaceView.sendTexture(surfaceTexture);

                });
            }

            @Override
            public void onRedo(LayerOp layerOp) {
                surfaceView.postRunnable(() -> {
                    EraserHelper.instance.maskTexture = layerOp.afterTextureId;
                    maskBuffer = layerOp.afterFrameBuffer;
                    surfaceView.sendTexture(surfaceTexture);
                });
            }
        };
        // The undo and redo buttons look selected only while their stacks hold entries. This is
        // posted to the main thread because history changes may happen on the GL thread.
        EraserHelper.instance.historyListener = new EraserHelper.HistoryChangeListener() {
            @Override
            public void onHistoryChanged() {
                TaskRunner.runOnMainThread(() -> {
                    ivRedo.setSelected(EraserHelper.instance.redoStack != null && !EraserHelper.instance.redoStack.empty());
                    ivUndo.setSelected(EraserHelper.instance.undoStack != null && !EraserHelper.instance.undoStack.empty());
                });
            }
        };

    }

    // Values up to startY are mapped onto a curve that starts at startX
    private float easeOpacity(float opacityRatio, float startY, float startX) {
        if (opacityRatio > startY) {
            return opacityRatio;
        }

        // The curve is f(r) = (2sx - sy)r³ + (2sy - 3sx)r² + sx, with r = opacity/sy. At r = 1 it
        // equals sy, and its slope per unit of opacity is 1, so it joins the identity smoothly.
        // With 0.3 and 0.2 it becomes 0.1r³ + 0.2, so input 0.15 gives r = 0.5 and an output of
        // 0.2125.
        float ratio = opacityRatio / startY;

        return ((startX * 2.0F - startY) * ratio + (2.0F * startY - 3.0F * startX)) * ratio * ratio + startX;
    }

    /**
     * Both views rotate together. When the angle comes within 0.08 * 90 = 7.2 degrees of a
     * multiple of 90 it snaps there: 85 gives a rate of 0.944, rounds to 1, and becomes 90.
     */
    private boolean rotateBy(float move) {
        float rotation = surfaceView.getRotation();
        rotation += move;
        boolean autoRotation = false;

        float rate = rotation / 90.0F;
        int rate2 = Math.round(rate);
        if (Math.abs(rate - rate2) < 0.08F) {
            rotation = rate2 * 90;
            autoRotation = true;
        }

        surfaceView.setRotation(rotation);
        backImageView.setRotation(rotation);

        return autoRotation;
    }

    /**
     * The smallest scale keeps the shorter side of the view at 30 dp or more, and the touch view
     * receives the same limit. Example: 30 dp = 90 px on a view whose shorter side is 900 px gives
     * 0.1. NaN, infinite or non-positive scales fall back to 1.
     */
    private void zoomTo(float newScale) {
        float minScale = DisplayUtils.dpToPx(30) * 1.0f / (surfaceView.getWidth() > surfaceView.getHeight() ? surfaceView.getHeight() : surfaceView.getWidth());
        touchPointView.minScale = minScale;
        if (newScale < minScale) {
            newScale = minScale;
        }

        if (Float.isNaN(newScale) || Float.isInfinite(newScale) || newScale <= 0) {
            newScale = 1.0F;
        }

        // The reset button looks selected at or below 100%, where 1.5 becomes 150, and the toast
        // shows the percentage.
        int percents = (int) (newScale * 100);
        if (percents > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("\u7f29\u653e\u6bd4\u4f8b " + percents + "%");
        ivReset.setVisibility(View.VISIBLE);

        surfaceView.setScaleX(newScale);
        surfaceView.setScaleY(newScale);

        backImageView.setScaleX(newScale);
        backImageView.setScaleY(newScale);

        // The renderer receives the new scale on the GL thread, so the brush size stays consistent
        // on screen.
        surfaceView.postRunnable(() -> renderer.setScale(surfaceView.getScaleX()));
    }

    /**
     * Moves the canvas, snapping it to the center of the tab content.
     *
     * @return 2 when snapped vertically, 1 when snapped only horizontally, else 0
     */
    private int translateBy(float moveX, float moveY) {
        float offsetX = surfaceView.getTranslationX();
        offsetX += moveX;

        float offsetY = surfaceView.getTranslationY();
        offsetY += moveY;

        int centerX = tabContent.getWidth() / 2;
        int centerY = tabContent.getHeight() / 2;

        // Each axis snaps separately when the view's center, meaning layout edge plus half the
        // size plus translation, comes within 10 dp of tabContent's center. Example: left 0, width
        // 800 and offset 195 put the center at 595, and a tab center of 600 snaps offsetX to 200.
        float threshold = DisplayUtils.dpToPx(10);
        boolean hAligned = false, vAligned = false;

        float viewCenterX = surfaceView.getLeft() + surfaceView.getWidth() / 2 + offsetX;
        if (Math.abs(viewCenterX - centerX) < threshold) {
            offsetX = centerX - surfaceView.getWidth() / 2 - surfaceView.getLeft();
            hAligned = true;
        }

        float viewCenterY = surfaceView.getTop() + surfaceView.getHeight() / 2 + offsetY;

        if (Math.abs(viewCenterY - centerY) < threshold) {
            offsetY = centerY - surfaceView.getHeight() / 2 - surfaceView.getTop();
            vAligned = true;
        }

        surfaceView.setTranslationX(offsetX);
        surfaceView.setTranslationY(offsetY);

        backImageView.setTranslationX(offsetX);
        backImageView.setTranslationY(offsetY);

        return vAligned ? 2 : (hAligned ? 1 : 0);
    }

    /**
     * Reads the framebuffer that is bound at mask render size, using 4 bytes per RGBA pixel, so
     * 500x375 needs 750,000 bytes. The result is then scaled to the view size.
     */
    private Bitmap readScreenBitmap() {
        EraserHelper eraserHelper = EraserHelper.instance;
        int width = (int) (currentBitmap.getWidth() * eraserHelper.memoryFactor);
        int height = (int) (currentBitmap.getHeight() * eraserHelper.memoryFactor);
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.position(0);

        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        return BitmapUtils2.flipHorizontal(BitmapUtils2.flipHorizontal(BitmapUtils2.scaleBitmap(bitmap, surfaceView.getWidth(), surfaceView.getHeight())));
    }

    /**
     * Reads the bound framebuffer at full currentBitmap size. Rotating by 180 degrees and then
     * flipping horizontally amounts to a vertical flip, which turns glReadPixels' bottom-up rows
     * into the Bitmap's top-down order.
     */
    private Bitmap readBackBitmap() {
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.position(0);

        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        return BitmapUtils2.flipHorizontal(BitmapUtils2.rotateBitmap(bitmap, 180));
    }

    /**
     * Maps a touch point to normalized 0..1 image coordinates. It undoes the brush offset, the
     * view translation, the rotation and the scale around the crop center. Example: cropRect
     * (0,100,1000,750) with no transform maps the touch (250,287.5) to (0.25,0.25). At scale 2 the
     * center (500,475) still maps to (0.5,0.5).
     */
    private PointF toImageCoords(PointF point) {
        PointF output = new PointF(point.x, point.y);
        double r = surfaceView.getRotation() * (-Math.PI / 180);
        output.x -= cropRect.x;
        output.y -= cropRect.y;
        output.y -= offsetY;


        output.x -= cropRect.width / 2.0F;
        output.y -= cropRect.height / 2.0F;
        output.x -= surfaceView.getTranslationX();
        output.y -= surfaceView.getTranslationY();

        double x0 = output.x;
        double y0 = output.y;
        output.x = (float) (x0 * Math.cos(r) - y0 * Math.sin(r));
        output.y = (float) (x0 * Math.sin(r) + y0 * Math.cos(r));

        output.x += cropRect.width * surfaceView.getScaleX() / 2.0;
        output.y += cropRect.height * surfaceView.getScaleY() / 2.0;
        Log.d("EraserActivity", "coordinateConvert: x  " + output.x / surfaceView.getScaleX());
        Log.d("EraserActivity", "coordinateConvert: y  " + output.y / surfaceView.getScaleY());
        output.x /= cropRect.width;
        output.y /= cropRect.height;
        output.x /= surfaceView.getScaleX();
        output.y /= surfaceView.getScaleY();

        return output;
    }

    /**
     * May be called from the background loader, so it switches to the UI thread before dismissing,
     * showing the toast and finishing with RESULT_CANCELED.
     */
    private void showLoadFailure() {
        runOnUiThread(() -> {
            if (initDialog != null) {
                initDialog.dismiss();
            }
            Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * The parallel button and text lists have to be filled before selectTab. Extras must be read
     * before the delayed loadImages uses them, and the loading dialog stays up until initSubviews
     * or showLoadFailure closes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_eraser);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("EraserActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    // topLayout is moved below the notch area. When several notch rectangles are
                    // reported, the last one sets the margin.
                    for (Rect info : notchInfo.notchRects) {
                        Log.i("EraserActivity", "notch screen Rect =  " + info.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = info.bottom;
                        topLayout.setLayoutParams(layoutParams);

                    }
                }

            }
        });
        // EraserHelper is initialised with no bitmap and -1 sizes here. loadImages later supplies
        // the real image and mask.
        EraserHelper.instance.init(null, -1, -1);

        toolButtons.add(eraseBtn);
        toolButtons.add(restoreBtn);
        toolButtons.add(settingBtn);
        toolTexts.add(eraseTextView);
        toolTexts.add(restoreTextView);
        toolTexts.add(settingTextView);

        selectTab(eraseBtn);
        surfaceView.setOpaque(false);
        surfaceView.setRenderer(this);
        imagePath = getIntent().getStringExtra("imagePath");
        projectImagePath = getIntent().getStringExtra("projectImagePath");
        projectId = getIntent().getLongExtra("projectId", 0);
        projectType = getIntent().getIntExtra("type", 0);
        project = DataManager.getInstance().findProject(projectId);
        eraserPath = getIntent().getStringExtra("eraserPath");

        // circle
        offsetSmallView.color = 0xAADDFF00;
        offsetSmallView.hasPadding = false;

        tabContent.postDelayed(this::loadImages, 48);
        initDialog = new LoadingDialog(this);
        initDialog.show();

    }

    /**
     * Bitmaps are detached from the views before they are recycled. RetouchHelper's sourceBitmap
     * is never recycled here because RetouchHelper still holds it. After that the helper, the
     * surface and every GL object are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backImageView != null) {
            backImageView.setImageBitmap(null);
        }
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        RetouchHelper retouchHelper = RetouchHelper.instance;
        if (originalBitmap != retouchHelper.sourceBitmap) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
        if (currentBitmap != retouchHelper.sourceBitmap) {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
        }


        EraserHelper.instance.release(true);
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (maskBuffer != null) {
            maskBuffer.release();
        }
        if (tempBuffer != null) {
            tempBuffer.release();
        }
        if (cacheBuffer != null) {
            cacheBuffer.release();
        }
        if (renderer != null) {
            renderer.release();
        }
        if (screenDrawer != null) {
            screenDrawer.release();
        }
        if (bufferRenderer != null) {
            bufferRenderer.release();
        }
    }

    /**
     * After returning from the result page the view transform is reset. A frame is requested so
     * the texture view shows the current mask again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsReset) {
            resetTransform();
            needsReset = false;
        }
        tvToast.hide();
        if (surfaceView != null && surfaceTexture != null) {
            surfaceView.sendTexture(surfaceTexture);
        }

    }

}
