/*
 * Runs the crop and rotate screen for a project image: ivSource draws the picture through
 * imageMatrix, and cropImageView sits on top at the same size, holding the crop box and calling
 * back into the handlers set in setupCropListeners. Each gesture or button changes imageMatrix
 * together with imageScale and imageRotation. fitImageToCrop then recentres the image and enlarges
 * it when the box would leave it, and recordState or history.recordRotate pushes a snapshot into
 * the shared TransformHistory, whose handler replays snapshots on undo and redo. setupImageLayout
 * runs from a post on container and fixes baseScale, which every view-to-bitmap conversion divides
 * by. On save or back, cropBitmap renders the crop window at bitmap resolution, and the result
 * goes into the project or into a temp file handed back to the caller.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.TransformHistory;
import com.brivolia.touchretouch.cn.edit.history.EditState;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.PointUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.edmodo.cropper.CropImageView;
import com.prilaren.AdManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.analytics.EventLogger;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.util.ArrayList;
import java.util.List;

public class CropActivity extends DensityFixActivity {

    /**
     * Parallel to scaleViews by index: entry i is the width:height ratio applied for the button at
     * scaleViews index i, e.g. index 4 (ivScale34) gives 3:4. Index 0 is the free button, whose
     * branch never reads these arrays.
     */
    private static final int[] aspectWidths = new int[]{1, 1, 1, 3, 3, 4, 4, 5, 9, 16};
    private static final int[] aspectHeights = new int[]{1, 1, 2, 2, 4, 3, 5, 4, 16, 9};

    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.cropImageView)
    CropImageView cropImageView;
    @BindView(R.id.ivBackImage)
    ImageView ivBackImage;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivScale11)
    ImageView ivScale11;
    @BindView(R.id.ivScale12)
    ImageView ivScale12;
    @BindView(R.id.ivScale169)
    ImageView ivScale169;
    @BindView(R.id.ivScale32)
    ImageView ivScale32;
    @BindView(R.id.ivScale34)
    ImageView ivScale34;
    @BindView(R.id.ivScale43)
    ImageView ivScale43;
    @BindView(R.id.ivScale45)
    ImageView ivScale45;
    @BindView(R.id.ivScale54)
    ImageView ivScale54;
    @BindView(R.id.ivScale916)
    ImageView ivScale916;
    @BindView(R.id.ivScaleFree)
    ImageView ivScaleFree;
    @BindView(R.id.ivSource)
    MyImageView ivSource;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.topLayout)
    LinearLayout topLayout;
    @BindView(R.id.tvCropSize)
    TextView tvCropSize;
    private Bitmap sourceBitmap;
    private List<ImageView> scaleViews = new ArrayList<>();
    /**
     * Shared instance rather than one per activity, so onDestroy clears it and resetToOriginal
     * empties it.
     */
    private TransformHistory history;
    /**
     * View pixels per bitmap pixel at the initial fit, e.g. 1080 / 4000 = 0.27; baseScale *
     * imageScale converts between crop-box pixels and bitmap pixels.
     */
    private float baseScale;
    /**
     * Crop box size captured at the first of two consecutive quarter turns, used to restore the
     * box aspect on the second turn.
     */
    private float cropWidth;
    private float cropHeight;
    /**
     * Counts consecutive quarter turns: 0 before a pair, 1 after the first; reaching 2 undoes the
     * first turn's enlargement. Any crop, ratio change, mirror or undo/redo sets it back to 0
     * unless the snapshot restores 1.
     */
    private int rotateStep;
    /**
     * Factor by which fitImageToCrop enlarged the image during the first quarter turn, divided
     * back out on the second.
     */
    private float rotateScale;
    /**
     * Index into scaleViews of the selected ratio button; stored in every snapshot so undo/redo
     * can reselect it.
     */
    private int scaleIndex;
    private String imagePath;
    private Project project;
    /**
     * cropCount and rotateCount go up on each recorded step and down on undo; saveAndFinish(false)
     * only logs its events when they are non-zero.
     */
    private int cropCount;
    private int rotateCount;
    private int editType;
    /**
     * Both flags travel back to the caller in the result intent; resetToOriginal sets redraw and
     * clears drawAgain, while any recorded step sets drawAgain again.
     */
    private boolean redraw;
    private boolean drawAgain = true;
    private int imageWidth;
    private int imageHeight;
    /**
     * Maps bitmap pixels to ivSource view pixels; it is the single source of truth for position,
     * scale, rotation and mirroring, and is inverted by getPosInBitmap.
     */
    private Matrix imageMatrix = new Matrix();
    TouchPointView touchPointView;
    /**
     * Image width / height, compared with container and crop box ratios to decide which side
     * limits a fit.
     */
    float aspectRatio;

    boolean fixedRatio = false;
    /**
     * Zoom on top of baseScale, starting at 1; every postScale on imageMatrix must multiply this
     * too, or the size label and cropBitmap output size drift from the matrix.
     */
    float imageScale = 1;
    /**
     * Running sum of applied degrees, never normalised (e.g. two left turns give -180); mirroring
     * negates it.
     */
    float imageRotation = 0;
    /**
     * Reused output buffer for point mappings, overwritten by each getPosInBitmap call.
     */
    private float[] tmpPoint = new float[2];
    /**
     * Bitmap-space centre (width / 2, height / 2), mapped through imageMatrix to find where the
     * image centre currently sits in the view.
     */
    private float[] bitmapCenter;
    /**
     * Scratch points for the direction angles computed in fitImageToCrop.
     */
    PointF pointTopLeft = new PointF();
    PointF pointTopRight = new PointF();
    PointF pointBottomLeft = new PointF();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must follow setContentView so the bound views exist before anything
        // touches them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("CropActivity", "Is this screen notch? " + info.hasNotch);
                // On a notched screen topLayout's top margin is set to the notch rect's bottom,
                // pushing the bar below the cut-out; with several rects the last one processed
                // wins.
                if (info.hasNotch) {
                    for (Rect rect : info.notchRects) {
                        Log.i("CropActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = rect.bottom;
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        // Everything else waits for initData, which may finish the activity before any layout
        // happens.
        initData();
    }

    private void initData() {
        // A missing extra yields -1, which skips the lookup and leaves project null, so the next
        // check finishes the activity.
        long projectId = getIntent().getLongExtra("projectId", -1);
        editType = getIntent().getIntExtra("type", 0);
        imagePath = getIntent().getStringExtra("imagePath");
        if (projectId != -1) {
            project = DataManager.getInstance().findProject(projectId);
        }
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        history = TransformHistory.instance;

        // 覆盖在容器上的触摸层，把触摸事件交给裁剪框处理
        touchPointView = new TouchPointView(this) {
            // Every touch on this overlay is passed to cropImageView's own onTouchEvent, so the
            // cropper sees gestures anywhere in the container, not only inside its bounds.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return cropImageView.onTouchEvent(event);
            }
        };

        bitmapCenter = new float[2];


        // Deferred with post so container.getWidth()/getHeight() are read after container has been
        // measured; setupImageLayout ends up on the UI thread, which the view calls inside it
        // need.
        container.post(() -> {
            TaskRunner.runInBackground(() -> {
                runOnUiThread(() -> {
                    // Only the header bounds are read here; outWidth/outHeight give the aspect
                    // used to size the views before the scaled decode.
                    BitmapFactory.Options bitmap = BitmapUtils2.readBounds(imagePath);
                    setupImageLayout(bitmap.outWidth, bitmap.outHeight);
                });
            });
        });

        /**
         * 默认缩放比例
         */
        scaleViews.add(ivScaleFree);
        // Insertion order defines scaleIndex and must stay aligned with aspectWidths/aspectHeights
        // and with snapshots already recorded.
        scaleViews.add(ivScale11);
        scaleViews.add(ivScale12);
        scaleViews.add(ivScale32);
        scaleViews.add(ivScale34);
        scaleViews.add(ivScale43);
        scaleViews.add(ivScale45);
        scaleViews.add(ivScale54);
        scaleViews.add(ivScale916);
        scaleViews.add(ivScale169);

        // Each ratio button gets one fifth and a half of the screen width, e.g. 1080 / 5.5 = 196
        // px, so about five and a half buttons fit across.
        float width = MyApplication.screenWidth / 5.5f;
        for (ImageView scaleView : scaleViews) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scaleView.getLayoutParams();
            params.width = (int) width;
            scaleView.requestLayout();
        }

        // Starts on the free ratio with applyCrop false, so nothing is fitted or recorded and
        // history stays empty.
        selectScaleView(ivScaleFree, false);

        setupCropListeners();

    }

    private void setupCropListeners() {
        cropImageView.e = new CropImageView.a_2() {
            @Override
            public void a(float degree, PointF mapCenter) {
                imageRotation += degree;
                imageMatrix.postRotate(degree, mapCenter.x, mapCenter.y);
                ivSource.setImageMatrix(imageMatrix);
            }

            @Override
            public void b(float dx, float dy) {
                imageMatrix.postTranslate(dx, dy);
                System.currentTimeMillis();

                ivSource.setImageMatrix(imageMatrix);
            }

            // Fixes the crop box to its own current proportions, then zooms the image so the
            // cropped area fills ivSource along its limiting side. Example: ivSource 1080x810
            // (ratio 1.33) and box 540x270 (ratio 2, wider) give cropToNewScale = 1080 / 540 = 2.
            // The scale is applied about the box centre and that centre is then moved to the view
            // centre.
            @Override
            public void c() {
                RectF cropRect = cropImageView.getCroppedRect();

                float viewWidth = cropRect.width();
                float viewHeight = cropRect.height();
                // A zero-size box would divide by zero in the ratio and scale below.
                if(viewWidth==0||viewHeight==0){
                    return;
                }
                float mapCenterX = cropRect.left + cropRect.width() / 2;
                float mapCenterY = cropRect.top + cropRect.height() / 2;

                // The int cast truncates the box size, so the locked ratio is only as precise as
                // whole pixels.
                cropImageView.setAspectRatio((int) viewWidth, (int) viewHeight);
                cropImageView.setFixedAspectRatio(true);

                float cropToNewScale;

                // ivSource was laid out with the image's aspect, so comparing the box ratio with
                // aspectRatio tells whether width or height reaches the view edge first.
                if (viewWidth / viewHeight > aspectRatio) {
                    cropToNewScale = ivSource.getWidth() * 1f / viewWidth;
                } else {
                    cropToNewScale = ivSource.getHeight() * 1f / viewHeight;
                }

                imageScale *= cropToNewScale;
                Log.d("CropActivity", "onScale: 裁剪  初始缩放  " + baseScale);

                imageMatrix.postScale(cropToNewScale, cropToNewScale, mapCenterX, mapCenterY);

                // 把裁剪框的中心 移动到图片控件中心
                imageMatrix.postTranslate(ivSource.getWidth() / 2f - mapCenterX, ivSource.getHeight() / 2f - mapCenterY);

                ivSource.setImageMatrix(imageMatrix);

                // A crop breaks any pending quarter-turn pair, so the next rotation starts a fresh
                // one.
                rotateStep = 0;
                recordState();
                // Posted so the size label reads the crop box after cropImageView has processed
                // the new ratio.
                cropImageView.post(() -> refreshState());
            }

            @Override
            public boolean d() {
                // Accepts a proposed box only if it still covers at least one bitmap pixel each
                // way and all four corners map inside the image.
                return isScaleValid() && isCropInsideImage();
            }

            @Override
            public void e() {
                // Resets the quarter-turn pair, pulls the image back under the box if a corner
                // escaped, then records the result as a crop step.
                refreshState();
                rotateStep = 0;
                fitImageToCrop();


                recordState();
            }

            @Override
            public void f() {
                // With a fixed ratio the flag q is left untouched.
                if (!fixedRatio) {
                    cropImageView.q = false;
                }
            }

            @Override
            public void g(float scale, PointF mapCenter) {
                // The new scale is tried first and rolled back if the box would shrink below one
                // bitmap pixel, so the matrix is only touched for a valid zoom.
                float currentImageScale = imageScale;
                imageScale *= scale;
                if (!isScaleValid()) {
                    imageScale = currentImageScale;
                    return;
                }
                imageMatrix.postScale(scale, scale, mapCenter.x, mapCenter.y);

                Log.d("CropActivity", "onUp   onScale: " + imageScale);

                ivSource.setImageMatrix(imageMatrix);
                refreshState();
            }
        };

        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the compare button is held, the working image (ivBackImage) replaces the
                // source and cropper; release or cancel restores them. Returning true keeps the
                // rest of the gesture coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.d("CropActivity", "onTouch: 松手");
                    ivBackImage.setVisibility(View.INVISIBLE);
                    ivSource.setVisibility(View.VISIBLE);
                    cropImageView.setVisibility(View.VISIBLE);

                } else {
                    Log.d("CropActivity", "onTouch: 抬手或移动");
                    ivBackImage.setVisibility(View.VISIBLE);
                    ivSource.setVisibility(View.INVISIBLE);
                    cropImageView.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        history.handler = new TransformHistory.TransformStepHandler() {
            @Override
            public void undoStep(EditState state) {
                rotateStep = 0;
                if (state.type == 0) {
                    cropCount--;
                } else if (state.type == 1) {
                    rotateCount--;
                }
                // With nothing left to restore, the image returns to the plain baseScale fit with
                // no zoom or rotation, and the free ratio is reselected with a fit.
                if (history.undoStack.empty()) {
                    imageMatrix.setScale(baseScale, baseScale);
                    imageRotation = 0;
                    imageScale = 1;
                    ivSource.setImageMatrix(imageMatrix);
                    selectScaleByIndex(0, true);
                } else {
                    EditState peek = history.undoStack.peek();
                    // A snapshot taken after the first of two quarter turns restores the pair's
                    // bookkeeping, so the next turn can undo that turn's enlargement.
                    if (peek.rotateStep == 1) {
                        // 前一个状态应用这个结果
                        cropHeight = peek.cropHeight;
                        cropWidth = peek.cropWidth;
                        rotateStep = peek.rotateStep;
                        rotateScale = peek.rotateScale;
                    }
                    imageRotation = peek.imageRotation;
                    imageScale = peek.imageScale;
                    imageMatrix.setValues(peek.matrixValues);
                    ivSource.setImageMatrix(imageMatrix);
                    // Reselecting only on change avoids an extra fit and event log when the ratio
                    // is the same.
                    if (peek.scaleIndex != scaleIndex) {
                        selectScaleByIndex(peek.scaleIndex, false);
                    }
                    // Crop snapshots also put back the box proportions they were recorded with.
                    if (peek.type == 0) {
                        cropImageView.setFixedAspectRatio(true);
                        cropImageView.setAspectRatio((int) peek.cropWidth, (int) peek.cropHeight);
                    }
                }

            }


            @Override
            public void redoStep(EditState state) {
                rotateStep = 0;
                if (state.type == 0) {
                    cropCount++;
                } else if (state.type == 1) {
                    rotateCount++;
                }
                imageMatrix.setValues(state.matrixValues);
                imageRotation = state.imageRotation;
                imageScale = state.imageScale;
                ivSource.setImageMatrix(imageMatrix);
                if (state.scaleIndex != scaleIndex) {
                    selectScaleByIndex(state.scaleIndex, false);
                }

                if (state.rotateStep == 1) {
                    // 前一个状态应用这个结果
                    cropHeight = state.cropHeight;
                    cropWidth = state.cropWidth;
                    rotateStep = state.rotateStep;
                    rotateScale = state.rotateScale;
                }

                if (state.type == 0) {
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio((int) state.cropWidth, (int) state.cropHeight);
                }
            }
        };
        // Each arrow is marked selected when its flag is false.
        history.listener = (undo, redo) -> {
            ivUndo.setSelected(!undo);
            ivRedo.setSelected(!redo);
        };
    }

    /**
     * Re-lays out the views for a bitmap that replaces the current one. It reads
     * sourceBitmap.getConfig(), so sourceBitmap must already be set, as resetToOriginal does
     * before calling it.
     */
    public void loadBitmap(Bitmap bitmap) {

        aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivSource.getLayoutParams();

        // 按图片比例填满容器的高度或宽度
        if (container.getWidth() * 1f / container.getHeight() > aspectRatio) {
            layoutParams.height = container.getHeight();
            layoutParams.width = (int) (container.getHeight() * aspectRatio);
        } else {
            layoutParams.width = container.getWidth();
            layoutParams.height = (int) (container.getWidth() / aspectRatio);
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        bitmapCenter[0] = imageWidth / 2f;
        bitmapCenter[1] = imageHeight / 2f;

        ivBackImage.setLayoutParams(layoutParams);
        ivSource.setLayoutParams(layoutParams);
        cropImageView.setLayoutParams(layoutParams);
        ivSource.setImageBitmap(bitmap);
        ivBackImage.setImageBitmap(RetouchHelper.instance.workBitmap);

        // Width ratio alone suffices because the view keeps the image aspect; e.g. 1080 / 4000 =
        // 0.27.
        baseScale = 1f * layoutParams.width / imageWidth;
        imageMatrix.setScale(baseScale, baseScale, 0, 0);
        ivSource.setImageMatrix(imageMatrix);
        // A blank bitmap of the view's size is given to cropImageView, which shares ivSource's
        // layout params; the rest of the code treats getCroppedRect values as ivSource view
        // coordinates.
        Bitmap tmpBitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, sourceBitmap.getConfig());
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        cropImageView.setImageBitmap(tmpBitmap);
    }

    /**
     * Sets up the views from the image's file dimensions and decodes the working bitmap. It adds
     * touchPointView to container, so it may run only once; a second addView of the same child
     * throws.
     */
    public void setupImageLayout(int imageWidth, int imageHeight) {
        aspectRatio = imageWidth * 1f / imageHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(container.getWidth(), container.getHeight());
        container.addView(touchPointView, layoutParams);
        RelativeLayout.LayoutParams srcLayoutParams = (RelativeLayout.LayoutParams) ivSource.getLayoutParams();
        // 按图片比例填满容器的高度或宽度
        if (container.getWidth() * 1f / container.getHeight() > aspectRatio) {
            srcLayoutParams.height = container.getHeight();
            srcLayoutParams.width = (int) (container.getHeight() * aspectRatio);
        } else {
            srcLayoutParams.width = container.getWidth();
            srcLayoutParams.height = (int) (container.getWidth() / aspectRatio);
        }

        // The decoded size is what counts from here on: the fields take the bitmap's real width
        // and height, overriding the file dimensions passed in.
        sourceBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
        this.imageWidth = sourceBitmap.getWidth();
        this.imageHeight = sourceBitmap.getHeight();

        bitmapCenter[0] = this.imageWidth / 2f;
        bitmapCenter[1] = this.imageHeight / 2f;


        // The compare image is sized separately from workBitmap's own aspect, since it can differ
        // from the source bitmap's.
        FrameUtils.FloatRect rect = FrameUtils.fitCenterFrameByRatio(container.getWidth(),
                container.getHeight(),
                RetouchHelper.instance.workBitmap.getWidth() * 1f / RetouchHelper.instance.workBitmap.getHeight()
        );
        ViewGroup.LayoutParams bgParam = ivBackImage.getLayoutParams();
        bgParam.width = (int) rect.width;
        bgParam.height = (int) rect.height;
        ivBackImage.setLayoutParams(bgParam);


        ivSource.setLayoutParams(srcLayoutParams);
        cropImageView.setLayoutParams(srcLayoutParams);

        ivSource.setImageBitmap(sourceBitmap);
        ivBackImage.setImageBitmap(RetouchHelper.instance.workBitmap);

        // Drawn at baseScale from the origin, so the image fills the view exactly before any
        // gesture.
        baseScale = 1f * srcLayoutParams.width / this.imageWidth;
        imageMatrix.setScale(baseScale, baseScale, 0, 0);
        ivSource.setImageMatrix(imageMatrix);
        Bitmap tmpBitmap = Bitmap.createBitmap(srcLayoutParams.width, srcLayoutParams.height, sourceBitmap.getConfig());
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        cropImageView.setImageBitmap(tmpBitmap);
    }

    /**
     * Splits 0 to 360 degrees into eight sectors at topLeftAngle and its mirrors about 90, 180 and
     * 270, and divides width or height by the cosine of the angle's offset from the nearest axis.
     * When topLeftAngle is the rectangle's diagonal angle, this is the length of the line through
     * the centre at that angle, cut by a width x height rectangle. Example: topLeftAngle 45, angle
     * 30, width 100 gives 100 / cos 30 = 115.5; angle 60 uses height / cos 30.
     */
    private float calcBoundaryScale(float topLeftAngle, float angle, float width, float height) {

        angle = normalizeAngle(angle);

        if (angle < topLeftAngle) {
            return width / (float) Math.cos(Math.toRadians(angle));
        } else if (angle < 90) {
            return height / (float) Math.cos(Math.toRadians(90 - angle));
        } else if (angle < 180 - topLeftAngle) {
            return height / (float) Math.cos(Math.toRadians(angle - 90));
        } else if (angle < 180) {
            return width / (float) Math.cos(Math.toRadians(180 - angle));
        } else if (angle < 180 + topLeftAngle) {
            return width / (float) Math.cos(Math.toRadians(angle - 180));
        } else if (angle < 270) {
            return height / (float) Math.cos(Math.toRadians(270 - angle));
        } else if (angle < 360 - topLeftAngle) {
            return height / (float) Math.cos(Math.toRadians(angle - 270));
        } else {
            return width / (float) Math.cos(Math.toRadians(360 - angle));
        }
    }

    /**
     * Does nothing while all box corners lie inside the image. Otherwise it moves the image centre
     * to the view centre and compares the box diagonal with the image's chord along both box
     * diagonal directions, measured in the image's unrotated frame. If the diagonal is longer, the
     * image is scaled up about the view centre by the ratio. Example: diagonal 500 and shorter
     * chord 400 give adjustScale 1.25, so imageScale grows by 1.25.
     */
    private void fitImageToCrop() {

        if (!isCropOutOfBounds()) {
            return;
        }

        // Must use the matrix before the translation below, since the offset is measured from the
        // image centre's current view position.
        imageMatrix.mapPoints(tmpPoint, bitmapCenter);
        float offsetX = ivSource.getWidth() / 2f - tmpPoint[0];
        float offsetY = ivSource.getHeight() / 2f - tmpPoint[1];

        RectF cropRect = cropImageView.getCroppedRect();
        float diagonalLength = (float) Math.sqrt(cropRect.width() * cropRect.width() + cropRect.height() * cropRect.height());

        float imageWidth = this.imageWidth;
        float imageHeight = this.imageHeight;

        // The reference direction all three angles are measured from; the differences depend on
        // PointUtils.angle's convention.
        pointTopLeft.set(-1, 0);
        pointTopRight.set(-imageWidth, -imageHeight);
        float topLeftAngle = PointUtils.angle(pointTopRight) - PointUtils.angle(pointTopLeft);
        pointTopRight.set(cropRect.left - cropRect.right, cropRect.bottom - cropRect.top);
        pointBottomLeft.set(cropRect.left - cropRect.right, cropRect.top - cropRect.bottom);
        float topRightAngle = PointUtils.angle(pointTopRight) - PointUtils.angle(pointTopLeft);
        float bottomLeftAngle = PointUtils.angle(pointBottomLeft) - PointUtils.angle(pointTopLeft);

        // Current on-screen image size in view pixels, the rectangle whose chords are measured.
        float w = imageWidth * baseScale * imageScale;
        float h = imageHeight * baseScale * imageScale;

        // Subtracting imageRotation expresses the box diagonals relative to the rotated image's
        // own axes.
        float scale1 = calcBoundaryScale(topLeftAngle, topRightAngle - imageRotation, imageWidth * baseScale * imageScale, imageHeight * baseScale * imageScale);
        float scale2 = calcBoundaryScale(topLeftAngle, bottomLeftAngle - imageRotation, w, h);
        // The shorter chord limits the fit, since both box diagonals must fit inside the image.
        float boundaryScale = Math.min(scale1, scale2);

        float adjustScale = diagonalLength / boundaryScale;

        // At 1 or below the image already covers the box once centred, so only the recentring is
        // applied.
        if (adjustScale <= 1f) {
            imageMatrix.postTranslate(offsetX, offsetY);
            ivSource.setImageMatrix(imageMatrix);
            return;
        } else {
            imageMatrix.postTranslate(offsetX, offsetY);

            Log.d("CropActivity", "onUp: 调整图片  缩放倍数  " + adjustScale);
            imageScale *= adjustScale;
            // Scaling about the view centre keeps the just-centred image centred.
            imageMatrix.postScale(adjustScale, adjustScale, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
            ivSource.setImageMatrix(imageMatrix);
        }
    }


    // 裁剪框大小不小于 1 * 1pixel
    private boolean isScaleValid() {
        RectF cropRect = cropImageView.getCroppedRect();
        // These ratios cancel out: scaledW reduces to box width / (imageScale * baseScale), the
        // box size in bitmap pixels.
        float p2cwScale = cropRect.width() * 1.0f / this.ivSource.getWidth();
        float p2chScale = cropRect.height() * 1.0f / this.ivSource.getHeight();

        // The int cast truncates, so 0.92 bitmap pixels counts as 0. Example: box 100 px,
        // baseScale 0.27, imageScale 400 gives 100 / 108 = 0.92, which is rejected.
        int scaledW = (int) (this.ivSource.getWidth() * p2cwScale / imageScale / baseScale);
        int scaledH = (int) (this.ivSource.getHeight() * p2chScale / imageScale / baseScale);

        // 至少保证为 1*1 pixel
        return scaledW > 0 && scaledH > 0;
    }

    /**
     * Allows one pixel of slack on every side, so a corner a fraction of a pixel outside from
     * rounding still counts as inside.
     */
    private boolean isInsideImage(final float[] linePoint) {
        return linePoint[0] > -1 && linePoint[0] < imageWidth + 1 && linePoint[1] > -1 && linePoint[1] < imageHeight + 1;
    }

    // 裁剪框完全在图片内
    private boolean isCropInsideImage() {
        // All four box corners are mapped into bitmap space and each must pass isInsideImage; with
        // rotation the box can poke out at any corner independently.
        RectF cropRect = cropImageView.getCroppedRect();
        getPosInBitmap(cropRect.left, cropRect.top, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return false;

        getPosInBitmap(cropRect.left, cropRect.bottom, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return false;

        getPosInBitmap(cropRect.right, cropRect.top, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return false;

        getPosInBitmap(cropRect.right, cropRect.bottom, tmpPoint);
        return isInsideImage(tmpPoint);
    }

    // 裁剪框顶点在图片之外，到图片外的虚边可忽略
    private boolean isCropOutOfBounds() {

        RectF cropRect = cropImageView.getCroppedRect();
        getPosInBitmap(cropRect.left, cropRect.top, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return true;

        getPosInBitmap(cropRect.left, cropRect.bottom, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return true;

        getPosInBitmap(cropRect.right, cropRect.top, tmpPoint);
        if (!isInsideImage(tmpPoint))
            return true;

        getPosInBitmap(cropRect.right, cropRect.bottom, tmpPoint);
        return !isInsideImage(tmpPoint);

    }

    @OnClick({R.id.ivScaleFree, R.id.ivScale11, R.id.ivScale12, R.id.ivScale32, R.id.ivScale34, R.id.ivScale43, R.id.ivScale45, R.id.ivScale54, R.id.ivScale916, R.id.ivScale169, R.id.ivRotate1, R.id.ivRotate2, R.id.ivRotate3, R.id.ivRotate4, R.id.ivHome, R.id.ivTutorial, R.id.ivReDraw, R.id.ivUndo, R.id.ivRedo, R.id.ivSave, R.id.btnBack})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                saveAndFinish(false);
                break;
            case R.id.ivScale169:
                // The ratio is applied and a fit posted first; recordState is posted after it, so
                // the snapshot captures the fitted matrix.
                selectScaleView(ivScale169, true);
                cropImageView.post(() -> recordState());

                break;
            case R.id.ivRotate4:
                rotateImage(3);
                break;
            case R.id.ivRotate3:
                rotateImage(2);
                break;
            case R.id.ivRotate2:
                rotateImage(1);
                break;
            case R.id.ivRotate1:
                rotateImage(0);
                break;
            case R.id.ivHome:
                // With no history the user goes straight to the main screen; otherwise a
                // confirmation dialog must be accepted first.
                if (history.undoStack.empty() && history.redoStack.empty()) {
                    startActivity(new Intent(CropActivity.this, MainActivity.class));
                } else {
                    TipsDialog tipsDialog = new TipsDialog(CropActivity.this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(CropActivity.this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });
                }
                break;
            case R.id.ivTutorial:
                startActivity(new Intent(CropActivity.this, GuideActivity.class));
                break;
            case R.id.ivReDraw:
                // Resetting discards all edits, so it also asks for confirmation.
                TipsDialog dialog = new TipsDialog(CropActivity.this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                dialog.show();
                dialog.setOkListener(() -> {
                    resetToOriginal();
                    dialog.dismiss();
                });
                break;
            case R.id.ivUndo:
                history.undo();
                break;
            case R.id.ivRedo:
                history.redo();
                break;
            case R.id.ivSave:
                saveAndFinish(true);
                break;
            case R.id.ivScale11:
                selectScaleView(ivScale11, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale12:
                selectScaleView(ivScale12, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale32:
                selectScaleView(ivScale32, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale34:
                selectScaleView(ivScale34, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale43:
                selectScaleView(ivScale43, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale45:
                selectScaleView(ivScale45, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale54:
                selectScaleView(ivScale54, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScale916:
                selectScaleView(ivScale916, true);
                cropImageView.post(() -> recordState());
                break;
            case R.id.ivScaleFree:
                selectScaleView(ivScaleFree, true);
                cropImageView.post(() -> recordState());
                break;
        }
    }

    // 显示裁剪框对应原图的像素大小
    private void refreshState() {
        RectF rect = cropImageView.getCroppedRect();
        tvCropSize.setText((int) (rect.width() / imageScale / baseScale) + " x " + (int) (rect.height() / imageScale / baseScale));
    }


    private void recordState() {
        // Any recorded step means the caller must redraw.
        drawAgain = true;
        RectF rect = cropImageView.getCroppedRect();
        cropCount++;
        // Each crop snapshot stores the full matrix values, ratio index, rotation, zoom and
        // current box size.
        history.recordCrop(imageMatrix, scaleIndex, imageRotation, imageScale, rect.width(), rect.height());
    }

    private void selectScaleByIndex(int index, boolean applyCrop) {
        selectScaleView(scaleViews.get(index), applyCrop);
    }

    /**
     * Marks one ratio button, stores its scaleIndex, and sets the cropper to free or the matching
     * fixed ratio. It is also used by undo, redo and reset, so the event is logged on those paths
     * too. With applyCrop the fit is posted to cropImageView's queue, so it runs after this call
     * returns and ahead of any recordState posted afterwards.
     */
    private void selectScaleView(ImageView selectView, boolean applyCrop) {
        EventLogger.logEvent("主编辑页面_裁剪总次数");
        rotateStep = 0;
        for (int i = 0; i < scaleViews.size(); i++) {
            // Clearing all buttons first keeps exactly one selected.
            scaleViews.get(i).setSelected(false);
        }
        selectView.setSelected(true);
        int index = this.scaleViews.indexOf(selectView);
        scaleIndex = index;
        if (selectView == ivScaleFree) {
            cropImageView.setFixedAspectRatio(false);
            fixedRatio = false;
            if (applyCrop) {
                cropImageView.post(() -> fitImageToCrop());
            }
        } else {
            fixedRatio = true;
            cropImageView.setFixedAspectRatio(true);
            // Index comes from scaleViews order, so these lookups rely on that list matching the
            // arrays.
            cropImageView.setAspectRatio(aspectWidths[index], aspectHeights[index]);
            if (applyCrop) {
                cropImageView.post(() -> fitImageToCrop());
            }
        }
    }

    /**
     * isSave true writes the crop into the project and shows the result screen. False writes it to
     * a temp file whose path goes back to the caller with redraw and drawAgain, then finishes. The
     * crop runs off the main thread behind a loading dialog, and every UI step goes back through
     * runOnMainThread.
     */
    private void saveAndFinish(boolean isSave) {
        // The confirm events are logged only on the return-to-caller path, and only when at least
        // one crop or rotation was recorded.
        if (!isSave) {
            if (rotateCount != 0) {
                EventLogger.logEvent("主编辑页面_旋转确定");
            }
            if (cropCount != 0) {
                EventLogger.logEvent("主编辑页面_裁剪确定");
            }
        }
        Log.d("CropActivity", "onDone: 1");
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        TaskRunner.runInBackground(() -> {
            Bitmap resultBitmap = cropBitmap();
            // A null result shows a memory-limit toast and keeps the user on this screen.
            if (resultBitmap == null) {
                TaskRunner.runOnMainThread(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
                });
            } else {
                Log.d("CropActivity", "onDone: 2");
                if (isSave) {
                    project.saveProject(resultBitmap);
                    // Width and height are taken before recycle, since a recycled bitmap must not
                    // be used afterwards.
                    project.saved = true;
                    project.updateTmpWidthHeight(resultBitmap.getWidth(), resultBitmap.getHeight());

                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }

                    Log.d("CropActivity", "onDone: 3");
                    TaskRunner.runOnMainThread(() -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Log.d("CropActivity", "onDone: 4");
                        showResult();
                    });
                } else {
                    // Unique temp name built from a timestamp, under the ".temp" subdirectory,
                    // with the project file ending.
                    String path = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
                    FileUtils.saveBitmap(resultBitmap, path);
                    project.updateTmpWidthHeight(resultBitmap.getWidth(), resultBitmap.getHeight());
                    if (!resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }
                    TaskRunner.runOnMainThread(() -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(CropActivity.this, EditActivity.class);
                        intent.putExtra("imagePath", path);
                        intent.putExtra("redraw", redraw);
                        intent.putExtra("drawAgain", drawAgain);
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                }
            }
        });
    }

    /**
     * Owners with VIP access skip ads. Others count saves per day, and the pop-up ad shows on
     * saves 1, 4 and 7 of the day; the result screen opens after the ad or directly when none is
     * shown.
     */
    private void showResult() {
        if (VipManager.hasAccess()) {
            toResult();
            return;
        }

        long lastPopAdTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L);
        long curTime = System.currentTimeMillis();


        // More than 86,400,000 ms (one day) since the stored reset time restarts the count; the
        // stored time marks the reset, not the last ad.
        if (curTime - lastPopAdTime > 1 * 24 * 3600 * 1000) {
            SpUtil.getInstance().getDefault().putLong("lastPopAdTime", curTime);
            SpUtil.getInstance().getDefault().putInt("saveTime", 0);
        }

        int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;

        SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);

        // Example: the first save after a reset makes saveTime 1 and shows the ad; saves 2 and 3
        // skip it; save 8 and later skip until the next daily reset.
        switch (saveTime) {
            case 1:
            case 4:
            case 7:
                if (!AdManager.getInstance().showPopAd(container, null, new AdCallback() {
                    @Override
                    public void onAdFinished() {
                        toResult();
                    }
                })) {
                    toResult();
                }
                break;
            default:
                toResult();
        }
    }

    private void toResult() {
        Log.d("CropActivity", "toResult: 5");
        Intent intent = new Intent(CropActivity.this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", editType);
        startActivity(intent);
    }


    /**
     * Captures ivSource as drawn and copies a centred window, scaleX by scaleY of the capture,
     * offset by the margins of a crop-size window centred in the view. That window is then
     * resampled to bitmap resolution by dividing by imageScale * baseScale. Example: box 540x540
     * view px at baseScale 0.27 and imageScale 2 yields a 1000x1000 result.
     */
    private Bitmap cropBitmap() {

        Log.d("CropActivity", "getCropResultBitmap: 裁剪开始  image大小 " + sourceBitmap.getWidth() + "  " + sourceBitmap.getHeight());
        RectF cropRect = cropImageView.getCroppedRect();
        Bitmap bitmap = BitmapUtils2.captureView(ivSource);

        /**
         * 裁剪和缩放比例统一计算
         */
        float scaleX = cropRect.width() * 1f / ivSource.getWidth();
        float scaleY = cropRect.height() * 1f / ivSource.getHeight();

        // 裁剪框在 ivSource 中的坐标
        float dx = (ivSource.getWidth() - cropRect.width()) / 2;
        float dy = (ivSource.getHeight() - cropRect.height()) / 2;

        Bitmap croppedBitmap = Bitmap.createBitmap((int) (bitmap.getWidth() * scaleX), (int) (bitmap.getHeight() * scaleY), bitmap.getConfig());
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(bitmap, -dx, -dy, null);
        // Each intermediate is recycled once copied, unless it is the same object as the next
        // stage.
        if (bitmap != croppedBitmap && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // The output is always ARGB_8888, whatever config the capture used.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) (croppedBitmap.getWidth() / imageScale / baseScale), (int) (croppedBitmap.getHeight() / imageScale / baseScale), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(scaledBitmap);
        canvas2.drawBitmap(croppedBitmap, new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight()), new RectF(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), null);
        if (croppedBitmap != scaledBitmap && croppedBitmap != bitmap && croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        Log.d("CropActivity", "getCropResultBitmap: 裁剪结束  image大小 " + scaledBitmap.getWidth() + "  " + scaledBitmap.getHeight());
        return scaledBitmap;
    }

    /**
     * Discards all edits and returns to the shared source bitmap, which becomes both the displayed
     * and the working image. sourceBitmap is reassigned before loadBitmap, which reads its config.
     * History is cleared before the free ratio is reselected, and that path posts a fit but
     * records nothing, so the screen starts with empty undo and redo.
     */
    private void resetToOriginal() {
        ProjectState.applyProjectSize(project);

        // Only a bitmap this activity decoded itself is recycled; the shared source is kept.
        if (sourceBitmap != RetouchHelper.instance.sourceBitmap && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = RetouchHelper.instance.sourceBitmap;
        // The old work bitmap is recycled unless it is the source that now replaces it.
        if (sourceBitmap != RetouchHelper.instance.workBitmap
                && RetouchHelper.instance.workBitmap != null
                && !RetouchHelper.instance.workBitmap.isRecycled()) {
            RetouchHelper.instance.workBitmap.recycle();
        }
        RetouchHelper.instance.workBitmap = sourceBitmap;
        loadBitmap(sourceBitmap);
        redraw = true;
        drawAgain = false;
        history.clearAll();
        imageRotation = 0;
        imageScale = 1;
        selectScaleByIndex(0, true);
        refreshState();

    }

    @Override
    public void onBackPressed() {
        saveAndFinish(false);
    }

    /**
     * type 0 and 1 snap the rotation to the next lower or higher multiple of 90 degrees, type 2
     * mirrors horizontally and type 3 vertically, all about the view centre. A second quarter turn
     * in a row divides out the first turn's enlargement and restores the box proportions saved at
     * the first turn. Otherwise the image is refitted to the box.
     */
    private void rotateImage(int type) {
        EventLogger.logEvent("主编辑页面_旋转总次数");

        RectF cropRect = cropImageView.getCroppedRect();

        float oldScale = 1;
        // Only the first turn of a pair captures the starting zoom and box size; later turns keep
        // them.
        if (rotateStep == 0) {
            oldScale = imageScale;
            cropWidth = cropRect.width();
            cropHeight = cropRect.height();
        }

        // Java's remainder keeps the dividend's sign, so -30 % 90 is -30, which the branches below
        // handle.
        float extra = this.imageRotation % 90;

        if (type == 0) {
            rotateStep++;
            // Example: at 30 degrees extra is 30, so the image turns -30 to reach 0; at -30 extra
            // becomes 60, reaching -90; at an exact multiple a full -90 turn is made.
            if (extra == 0) {
                imageMatrix.postRotate(-90, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
                imageRotation -= 90;
            } else {
                if (extra < 0) {
                    extra += 90;
                }
                imageMatrix.postRotate(-extra, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
                imageRotation -= extra;
            }
        } else if (type == 1) {
            rotateStep++;
            // Example: at 30 degrees the turn is 60, reaching 90; at -30 it is 30, reaching 0; at
            // an exact multiple the zero result becomes a full 90.
            if (extra <= 0) {
                extra = -extra;
            } else {
                extra = 90 - extra;
            }
            if (extra == 0) {
                extra = 90;
            }
            imageMatrix.postRotate(extra, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
            imageRotation += extra;
        } else if (type == 2) {
            rotateStep = 0;
            imageMatrix.postScale(-1, 1, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
            // A mirror reverses the direction of rotation, so the angle is negated to stay in step
            // with the matrix.
            imageRotation = -imageRotation;
        } else if (type == 3) {
            rotateStep = 0;
            imageMatrix.postScale(1, -1, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
            imageRotation = -imageRotation;
        }

        // Example: the first turn raised imageScale from 1 to 1.33, so rotateScale is 1.33 and
        // this turn scales by 0.75, returning to 1.
        if (rotateStep == 2) {
            // 还原裁剪框
            float scale = 1f / rotateScale;
            imageMatrix.postScale(scale, scale, ivSource.getWidth() / 2f, ivSource.getHeight() / 2f);
            imageScale *= scale;
        }
        ivSource.setImageMatrix(imageMatrix);
        if (rotateStep == 2) {
            rotateStep = 0;
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio((int) cropWidth, (int) cropHeight);
        } else {

            // While rotateStep enters as 0 or 1, the quarter-turn branch here only follows the
            // first turn of a pair, when oldScale holds the starting zoom.
            fitImageToCrop();


            if (type == 0 || type == 1) {
                rotateScale = imageScale / oldScale;
            }
        }

        // The project is marked unsaved on rotation only; crop steps leave this flag alone.
        project.saved = false;

        drawAgain = true;
        rotateCount++;
        // rotateStep is stored after any reset to 0, so undo/redo only restore pair bookkeeping
        // for snapshots left mid-pair.
        history.recordRotate(imageMatrix,
                scaleIndex,
                imageRotation,
                imageScale,
                cropWidth,
                cropHeight,
                rotateScale,
                rotateStep);
    }

    @Override
    protected void onDestroy() {
        // The shared source bitmap is never recycled here.
        if (sourceBitmap != RetouchHelper.instance.sourceBitmap && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        // history is still null if initData finished early on a missing project.
        if (history != null) {
            history.clearAll();
        }
        super.onDestroy();
    }

    /**
     * Converts a view point to bitmap pixels through the inverse of imageMatrix, computed fresh on
     * every call. Matrix.invert leaves the target as identity when imageMatrix cannot be inverted,
     * so the point would come back unchanged.
     */
    public void getPosInBitmap(float x, float y, float[] outPoint) {
        Matrix invertMatrix = new Matrix();
        imageMatrix.invert(invertMatrix);
        invertMatrix.mapPoints(outPoint, new float[]{x, y});
        Log.e("CropActivity", "getPosInBitmap: " + outPoint[0] + " " + outPoint[1]);
    }


    /**
     * Shifts by whole turns until the value lies in [0, 360), e.g. -30 becomes 330 and 725 becomes
     * 5.
     */
    private float normalizeAngle(float angle) {
        while (true) {
            if (angle >= 0 && angle < 360) {
                break;
            } else if (angle >= 360) {
                angle -= 360;
            } else if (angle < 0) {
                angle += 360;
            }
        }
        return angle;
    }


}
