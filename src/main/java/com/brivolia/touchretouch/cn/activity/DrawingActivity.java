/*
 * Lets the user paint strokes over a project image, then either hands the merged result back to
 * the caller or saves it into the project. Setup runs in two stages: onCreate wires the controls
 * at once, then posts work that waits for the container's size, decodes the bitmaps off the main
 * thread and sizes the views to a fit-centre frame. Single-finger touches are mapped from
 * container coordinates into the DoodleView's unscaled space before each stroke call, while
 * two-finger gestures zoom and pan the image and doodle layers together. Colour comes from a fixed
 * palette, an on-image picker that samples a captured snapshot, or a row of recently picked
 * colours. Bitmaps and transform values are shared with other screens through
 * RetouchHelper.instance, StampEraserHelper.instance and the static fields of ProjectState.
 */
package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.StampEraserHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.VibrationHelper;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils.FloatRect;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.ColorSwatchView;
import com.brivolia.touchretouch.cn.view.DoodleView;
import com.brivolia.touchretouch.cn.view.MagnifierView2;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TextColorPickerView;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.analytics.EventLogger;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.util.ArrayList;
import java.util.List;

public class DrawingActivity extends DensityFixActivity {
    /**
     * Request code passed by startEraser and matched in onActivityResult.
     */
    public static int REQUEST_ERASE = 1001;
    /**
     * Lower and upper clamp for the additive zoom in zoomBy, applied to both the image view and
     * the doodle view.
     */
    static float minScale = 0.1f;
    static float maxScale = 8f;
    private Project project;
    private String imagePath;
    private int type;
    private boolean redrawn;    //是否清除过绘制的
    /**
     * Starts true, is cleared by redraw and is set again by every finished stroke; returnResult
     * passes it back to the caller together with redrawn.
     */
    private boolean drawAgain = true;
    private Bitmap imageBitmap; //涂鸦界面选中的图片

    /**
     * Fit-centre frame of the image inside the container, in container pixels. It is set by the
     * posted setup in onCreate and by showImage, and both mapping methods read it, so it must be
     * set before any touch is mapped.
     */
    private FloatRect imageRect;
    /**
     * True while the zoom reads exactly 100%, so the vibration in zoomBy fires once on reaching
     * 100% and not on every scale event that stays there.
     */
    private boolean atFullScale;

    /**
     * Latest capture of the doodle view, read by sampleColor and the magnifier. Each new capture
     * recycles the previous one first, so only one snapshot is held at a time.
     */
    private Bitmap pickerSnapshot;

    /**
     * Flipped by toggleMagnifierSide; isNearMagnifier reads it to know which corner to test.
     */
    boolean magnifierOnLeft = true;
    /**
     * Set by openResultPage so that the zoom and pan are cleared when the user comes back from the
     * result page.
     */
    boolean resetOnResume = false;


    @BindView(R.id.tvToast)
    RepeatToast tvToast;

    @BindView(R.id.ivImage)
    ImageView ivImage;
    @BindView(R.id.ivBack)
    ImageView ivBack;
    @BindView(R.id.container)
    RelativeLayout container;

    @BindView(R.id.doodleView)
    DoodleView doodleView;
    @BindView(R.id.magnifierView)
    MagnifierView2 magnifierView;
    @BindView(R.id.touchPointView)
    TouchPointView touchPointView;
    @BindView(R.id.colorBaseLayout)
    LinearLayout colorBaseLayout;
    @BindView(R.id.colorPickerView)
    TextColorPickerView colorPickerView;
    @BindView(R.id.colorPickerLayout)
    LinearLayout colorPickerLayout;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.topLayout)
    LinearLayout topLayout;
    @BindView(R.id.cursorView)
    CircleColorView cursorView;

    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.seekBar)
    SeekBar seekBar;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.ivPicker)
    ImageView ivPicker;
    @BindView(R.id.ivReset)
    ImageView ivReset;
    @BindView(R.id.horizontalScrollView)
    HorizontalScrollView horizontalScrollView;
    /**
     * Width of one swatch in pixels, computed only after the scroll view has been laid out; it
     * stays 0 until then.
     */
    private float swatchWidth;


    /**
     * Colour ints for the fixed swatches, one swatch per entry, in this order; entry 0 is the one
     * selected at startup.
     */
    private static final int[] palette = {
            -1, -16777216, -1359060, -1216445,
            -276709, -159, -8337074, -10036506,
            -10973725, -7779895, -3519627, -1980218,
            -1711187, -4992560, -4932652,
    };
    private List<ColorSwatchView> paletteSwatches;
    private List<ColorSwatchView> pickerSwatches;
    /**
     * Colours from the picker, newest first, capped at five by addRecentColor; pickerSwatches
     * mirrors it entry for entry.
     */
    private List<Integer> recentColors;

    /**
     * Treats the magnifier as a circle of radius 50dp centred 67dp from the top and 67dp from the
     * left, or from the right when it sits on the right. For example, if 1dp is 3px the centre on
     * the left is (201, 201) and any touch within 150px of it counts as near.
     */
    private boolean isNearMagnifier(PointF point) {
        float magX = DisplayUtils.dpToPx(67);
        float magY = DisplayUtils.dpToPx(67);
        if (!magnifierOnLeft) {
            // Mirrors the centre for the right-hand position, so this test needs the container's
            // current width.
            magX = container.getWidth() - DisplayUtils.dpToPx(67);
        }
        float distance = (float) Math.sqrt(Math.pow(point.x - magX, 2) + Math.pow(point.y - magY, 2));
        return distance <= DisplayUtils.dpToPx(50);
    }

    //map touchpoint to doodleView
    private void mapPointToDoodle(Point point) {
        //去掉image的偏移值
        point.x -= imageRect.x;
        point.y -= imageRect.y;

        // Worked example with imageRect (0, 100, 1000 x 800), scale 2 and no translation: a touch
        // at (500, 500) becomes (500, 400), then (0, 0) relative to the centre, then (1000, 800)
        // after adding the scaled half size, and (500, 400) after dividing by 2, which is the
        // doodle's centre.
        point.x -= imageRect.width / 2;
        point.y -= imageRect.height / 2;

        //去掉image设置在视图中的偏移属性值
        point.x -= doodleView.getTranslationX();
        point.y -= doodleView.getTranslationY();

        //把偏移值反转，从中点开始缩放
        point.x += imageRect.width * doodleView.getScaleX() / 2.0;
        // Views scale about their centre, so a point measured from the centre is moved back by
        // half the scaled size to measure it from the scaled view's top-left corner.
        point.y += imageRect.height * doodleView.getScaleY() / 2.0;

        //把缩放值设置除去
        point.x /= doodleView.getScaleX();
        // Point holds ints, so each step that divides by 2.0 or by the scale is computed in
        // floating point and then cast back to int, which truncates; the PointF version below
        // keeps the fractions.
        point.y /= doodleView.getScaleY();
    }

    /**
     * Applies the same steps as mapPointToDoodle to a PointF in place; the stroke listener relies
     * on this, because the caller's point object becomes the mapped point.
     */
    private void mapPointFToDoodle(PointF point) {
        //去掉image的偏移值
        point.x -= imageRect.x;
        point.y -= imageRect.y;

        point.x -= imageRect.width / 2;
        point.y -= imageRect.height / 2;

        //去掉image设置在视图中的偏移属性值
        point.x -= doodleView.getTranslationX();
        point.y -= doodleView.getTranslationY();

        //把偏移值反转，从中点开始缩放
        point.x += imageRect.width * doodleView.getScaleX() / 2.0;
        point.y += imageRect.height * doodleView.getScaleY() / 2.0;

        //把缩放值设置除去
        point.x /= doodleView.getScaleX();
        point.y /= doodleView.getScaleY();
    }


    /**
     * Captures the doodle layer as drawn, hands it to the shared eraser helper, and then opens the
     * eraser screen with the background image path, project id and type. Its reply comes back
     * through onActivityResult under REQUEST_ERASE.
     */
    private void startEraser() {
        Bitmap bitmap = BitmapUtils2.captureView(doodleView);
        StampEraserHelper.instance.initBitmaps(bitmap, bitmap.getWidth(), bitmap.getHeight());

        // The activity is started through the main-thread runner; the capture and helper setup
        // above run on the calling thread.
        TaskRunner.runOnMainThread(() -> {
            Intent intent = new Intent(DrawingActivity.this, DrawingEraserActivity.class);
            intent.putExtra("backImagePath", imagePath);
            intent.putExtra("projectId", project.id);
            intent.putExtra("type", type);
            startActivityForResult(intent, REQUEST_ERASE);
        });
    }

    /**
     * A missing project id arrives as -1, and in that case no lookup is done. Either a missing id
     * or a failed lookup leaves project null, which shows a toast and finishes the activity.
     */
    private void readIntentExtras() {
        long projectId = getIntent().getLongExtra("projectId", -1);
        type = getIntent().getIntExtra("type", 0);
        imagePath = getIntent().getStringExtra("imagePath");
        if (projectId != -1) {
            project = DataManager.getInstance().findProject(projectId);
        }

        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
        }
    }


    /**
     * Merges the doodle onto a copy of the image in the background. With does false, the merge
     * goes to a temp file whose path is returned to the caller; with does true, it is saved into
     * the project and the result page opens, sometimes after an ad.
     */
    private void saveDrawing(boolean does) {
        LoadingDialog mDialog = new LoadingDialog(this);
        mDialog.show();
        TaskRunner.runInBackground(() -> {
            // A mutable copy is drawn on, so imageBitmap itself is left unchanged and can still be
            // shown after the save.
            Bitmap bitmap = imageBitmap.copy(imageBitmap.getConfig(), true);

            Bitmap drawLayerFrameBitmap = BitmapUtils2.captureView(doodleView);

            //mergeBitmap
            Canvas canvas = new Canvas(bitmap);
            // The capture is stretched to the full size of the copy, so a doodle view smaller than
            // the decoded image still covers the whole image.
            canvas.drawBitmap(drawLayerFrameBitmap,
                    new Rect(0, 0, drawLayerFrameBitmap.getWidth(), drawLayerFrameBitmap.getHeight()),
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), null
            );

            //判断是否有笔刷
            Bitmap drawLayerSmallBitmap = Bitmap.createScaledBitmap(drawLayerFrameBitmap, 100, 100, false);
            int bitmapTransparentCount = BitmapUtils2.countTransparentPixels(drawLayerSmallBitmap, true);
            if (bitmapTransparentCount != 0) {
                if (!does) {
                    EventLogger.logEvent("主编辑页面_涂鸦_确定");
                }
            }
            // createScaledBitmap may return its source object, so the small copy is recycled only
            // when it is a different object from the capture.
            if (drawLayerSmallBitmap != drawLayerFrameBitmap) {
                recycleIfUnused(drawLayerSmallBitmap);
            }
            drawLayerFrameBitmap.recycle();

            if (bitmap != null) {
                if (!does) {
                    // Temp files are named by timestamp plus the project suffix under the .temp
                    // directory, so each return gets a fresh file.
                    String outputPath =
                            FileUtils.getSubDir(".temp")
                                    + FileUtils.getTimestamp() + ProjectState.projectEndName;
                    FileUtils.saveBitmap(bitmap, outputPath);
                    TaskRunner.runOnMainThread(() -> {
                        mDialog.dismiss();
                        returnResult(outputPath);
                    });
                    // Recycling after saveBitmap returns is fine here, because the posted
                    // main-thread task uses only the path and not the bitmap.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    // The copy is recycled after saveProject returns; the main-thread task that
                    // follows touches only the dialog and the navigation.
                    project.saveProject(bitmap);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    TaskRunner.runOnMainThread(() -> {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        if (VipManager.hasAccess() == true) {
                            openResultPage();
                        } else {
                            // 86400000 ms is 24 hours. Once more than that has passed since the
                            // stored time, the window restarts at now and the counter goes back to
                            // 0.
                            long currentTime = System.currentTimeMillis();
                            long lastPopAdTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L);
                            if (currentTime - lastPopAdTime > 86400000L) {
                                //保存结果页广告弹出时间重置
                                SpUtil.getInstance().getDefault().putLong("lastPopAdTime", currentTime);
                                SpUtil.getInstance().getDefault().putInt("saveTime", 0);
                            }
                            int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;
                            SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);
                            // The counter is the number of saves in the current window. The first,
                            // fourth and seventh saves try to show an ad, e.g. a fourth save
                            // within 24 hours shows one and a fifth does not. When showPopAd
                            // returns false, the result page opens directly.
                            if (saveTime == 1 || saveTime == 4 || saveTime == 7) {
                                if (!AdManager.getInstance().showPopAd(mainContainer, null, new DrawingCallback(this))) {
                                    openResultPage();
                                }
                            } else {
                                openResultPage();
                            }
                        }
                    });
                }
            } else {
                // On this branch the dialog is dismissed either way, and only the return path also
                // shows an error toast and closes the screen.
                TaskRunner.runOnMainThread(() -> {
                    mDialog.dismiss();
                    if (!does) {
                        ToastUtils.showToastRes(R.string.Something_went_wrong);
                        finish();
                    }
                });
            }
        });
    }


    /**
     * Puts the image and doodle views back to identity scale and translation together and clears
     * the shared ProjectState zoom and pan values, so the other screens also see no transform.
     */
    private void resetTransform() {
        tvToast.hide();
        ProjectState.zoomDelta = 0;
        ProjectState.panX = 0;
        ProjectState.panY = 0;
        ivReset.setVisibility(View.INVISIBLE);
        doodleView.setTranslationX(0);
        doodleView.setTranslationY(0);
        ivImage.setTranslationX(0);
        ivImage.setTranslationY(0);
        doodleView.setScaleX(1);
        doodleView.setScaleY(1);
        ivImage.setScaleX(1);
        ivImage.setScaleY(1);
    }


    /**
     * Adds scaleFactor to the current scale rather than multiplying it, then clamps the result to
     * [minScale, maxScale]. For example, a scale of 1.0 and a factor of 0.25 give 1.25, shown as
     * 125%, with the reset icon unselected.
     */
    private void zoomBy(float scaleFactor) {
        float scale = doodleView.getScaleX();
        scale += scaleFactor;
        scale = Math.max(minScale, scale);
        scale = Math.min(maxScale, scale);

        ivReset.setVisibility(View.VISIBLE);
        // The cast truncates, so a scale of 0.999 reads as 99% and counts as zoomed out.
        int num = (int) (scale * 100);
        if (num > 100) {
            ivReset.setSelected(false);
        } else {
            ivReset.setSelected(true);
        }
        tvToast.show("缩放比例 " + num + "%");

        // ProjectState.zoomDelta records the scale minus 1 and is 0 whenever the percentage reads
        // exactly 100.
        if (num == 100) {
            ProjectState.zoomDelta = 0;
            if (!atFullScale) {
                atFullScale = true;
                VibrationHelper.vibrate();
            }
        } else {
            ProjectState.zoomDelta = scale - 1;
            atFullScale = false;
        }

        // Both layers get the same scale so that strokes stay aligned with the image beneath them.
        doodleView.setScaleX(scale);
        doodleView.setScaleY(scale);
        ivImage.setScaleX(scale);
        ivImage.setScaleY(scale);
    }


    /**
     * Adds the drag to the current translation of both layers, snapping an axis to the container
     * centre when the view's centre comes within 10dp of it. The return value is 0 with no snap, 1
     * when only x snapped, and 2 when y snapped, which overrides 1 when both do.
     */
    private int panDoodle(float dx, float dy) {
        float offsetX = doodleView.getTranslationX();
        float offsetY = doodleView.getTranslationY();
        offsetX += dx;
        offsetY += dy;

        // Integer division happens before the conversion to float, so an odd width such as 1081
        // gives a centre of 540.
        float centerX = container.getWidth() / 2;
        float centerY = container.getHeight() / 2;

        float snapRange = DisplayUtils.dpToPx(10);
        // The layout position plus the translation gives the view's centre; scaling is about the
        // centre, so zoom does not move this point.
        float x = doodleView.getLeft() + doodleView.getWidth() / 2 + offsetX;
        float y = doodleView.getTop() + doodleView.getHeight() / 2 + offsetY;
        int snap = 0;
        if (Math.abs(x - centerX) < snapRange) {
            // Picks the offset that puts the view's centre exactly on the container's centre line
            // on that axis.
            offsetX = centerX - doodleView.getWidth() / 2 - doodleView.getLeft();
            snap = 1;
        }
        if (Math.abs(y - centerY) < snapRange) {
            offsetY = centerY - doodleView.getHeight() / 2 - doodleView.getTop();
            snap = 2;
        }
        ivImage.setTranslationX(offsetX);
        ivImage.setTranslationY(offsetY);
        doodleView.setTranslationX(offsetX);
        doodleView.setTranslationY(offsetY);
        return snap;
    }


    /**
     * The size-dependent work is posted to the container, so it runs after layout, when the
     * container's width and height are known; controls and the default colour and pen size are set
     * at once, before any bitmap exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                // For each notch rectangle the top bar's margin is set to that rectangle's bottom
                // edge, so with several rectangles the last one decides.
                if (notchInfo.hasNotch) {
                    for (Rect rect : notchInfo.notchRects) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        params.topMargin = rect.bottom;
                        topLayout.setLayoutParams(params);
                    }
                }
            }
        });
        readIntentExtras();


        container.post(() -> {
            TaskRunner.runInBackground(() -> {
                // Only the image's dimensions are read here, enough to compute the fit-centre
                // frame before the full decode.
                BitmapFactory.Options options = BitmapUtils2.readBounds(imagePath);
                float imageRatio = options.outWidth * 1f / options.outHeight;
                imageRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(),
                        container.getHeight(), imageRatio);
                // The source bitmap is decoded at project size only if no screen has filled the
                // shared work bitmap yet; the work bitmap then points to the same object.
                if (RetouchHelper.instance.workBitmap == null) {
                    RetouchHelper.instance.sourceBitmap = BitmapUtils2.decodeFileToSize(project.getImagePath(),
                            ProjectState.projectWidth, ProjectState.projectHeight, false);
                    RetouchHelper.instance.workBitmap = RetouchHelper.instance.sourceBitmap;
                }

                // ivBack is sized to the work bitmap's own fit frame, while ivImage and the doodle
                // view use the frame of the image at imagePath.
                float imageRatioOfWorkBitmap = RetouchHelper.instance.workBitmap.getWidth() * 1f / RetouchHelper.instance.workBitmap.getHeight();
                FrameUtils.FloatRect rectOfAllWorkBitmap = FrameUtils.fitCenterFrameByRatio(container.getWidth(),
                        container.getHeight(), imageRatioOfWorkBitmap);
                //对整体图片进行设置
                ViewGroup.LayoutParams backParams = ivBack.getLayoutParams();
                backParams.width = (int) rectOfAllWorkBitmap.width;
                backParams.height = (int) rectOfAllWorkBitmap.height;

                Log.d("DrawingActivity", "onCreate: rect " + imageRect.width + "  " + imageRect.height);
                ViewGroup.LayoutParams showParams = ivImage.getLayoutParams();
                showParams.width = (int) imageRect.width;
                showParams.height = (int) imageRect.height;

                // The layout params are filled in on the background thread, but they reach the
                // views only through setLayoutParams inside the main-thread task below.
                imageBitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);

                TaskRunner.runOnMainThread(() -> {
                    ivImage.setLayoutParams(showParams);
                    ivImage.setImageBitmap(imageBitmap);
                    // The magnifier scale is view pixels per bitmap pixel; for example, a frame
                    // 1080 wide showing a bitmap 2160 wide gives 0.5.
                    magnifierView.setSourceBitmap(imageBitmap, showParams.width * 1f / imageBitmap.getWidth());

                    ivBack.setLayoutParams(backParams);
                    ivBack.setImageBitmap(RetouchHelper.instance.workBitmap);
                    doodleView.setLayoutParams(showParams);
                    doodleView.setTransformedBitmap(imageBitmap, 0, 0,
                            imageRect.width, imageRect.height, 0, showParams.width, showParams.height);
                });
            });
        });


        initControls();
        selectPaletteColor(0);
        seekBar.setProgress(30);
        doodleView.setPenSizeProgress(30);
    }


    /**
     * imageBitmap can be the shared source bitmap after redraw, so a bitmap that is the shared
     * source is never recycled here, as other screens still use it.
     */
    @Override
    protected void onDestroy() {
        if (imageBitmap != null && imageBitmap != RetouchHelper.instance.sourceBitmap && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
        }
        if (pickerSnapshot != null && pickerSnapshot != RetouchHelper.instance.sourceBitmap && !pickerSnapshot.isRecycled()) {
            pickerSnapshot.recycle();
        }
        doodleView.releaseBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resetOnResume is set only when the result page was opened, so ordinary resumes keep the
        // current zoom and pan.
        if (resetOnResume) {
            resetTransform();
            resetOnResume = false;
        }
        tvToast.hide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK goes to the superclass and is not handled here.
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == REQUEST_ERASE) {
            try {
                String path = data.getStringExtra("imagePath");
                boolean result = data.getBooleanExtra("redraw", false);
                // The eraser screen either asks for a full redraw or returns a path to its output,
                // which is decoded at the doodle view's size and loaded as the new doodle layer.
                // Any exception is logged and dropped, and the current doodle stays as it was.
                if (result) {
                    redraw();
                } else {
                    Bitmap bitmap = BitmapUtils2.decodeFileToSize(path, doodleView.getWidth(), doodleView.getHeight(), false);
                    Log.d("DrawingActivity", "onActivityResult: " + bitmap.getWidth() + "  " + bitmap.getHeight());
                    Log.d("DrawingActivity", "onActivityResult: " + project.tempWidth + "  " + project.tempHeight);
                    doodleView.loadImage(path, bitmap);
                }
            } catch (Exception e) {
                Log.d("DrawingActivity", "onActivityResult: " + "出错 " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Null and already recycled bitmaps are ignored, so it can be called on a snapshot that was
     * never captured.
     */
    private void recycleIfUnused(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    /**
     * Back does not finish directly: saveDrawing(false) writes the merged image and then finishes
     * through returnResult.
     */
    @Override
    public void onBackPressed() {
        saveDrawing(false);
    }

    /**
     * Throws away all drawing. It shows the shared source bitmap again, drops a work bitmap that
     * differs from the source, clears the doodle, and overwrites the file at imagePath with the
     * source in the background. The two flags tell the caller through returnResult that a redraw
     * happened.
     */
    private void redraw() {
        RetouchHelper helper = RetouchHelper.instance;
        resetTransform();
        showImage(helper.sourceBitmap);
        ProjectState.applyProjectSize(project);
        // The work bitmap is recycled only when it is a separate object; when it already points to
        // the source it is left alone.
        if (helper.workBitmap != helper.sourceBitmap) {
            if (helper.workBitmap != null && !helper.workBitmap.isRecycled()) {
                helper.workBitmap.recycle();
            }
            helper.workBitmap = helper.sourceBitmap;
        }
        doodleView.clearAll();
        TaskRunner.runInBackground(() -> {
            FileUtils.saveBitmap(helper.sourceBitmap, imagePath);
        });
        redrawn = true;
        drawAgain = false;
    }

    //展示图片（imageRect）
    private void showImage(Bitmap bitmap) {
        // Unlike onCreate, ivBack here gets the same size and bitmap as ivImage.
        float imageRatio = bitmap.getWidth() * 1f / bitmap.getHeight();
        imageRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(),
                container.getHeight(), imageRatio);
        Log.d("DrawingActivity", "onCreate: rect " + imageRect.width + "  " + imageRect.height);
        ViewGroup.LayoutParams params = ivImage.getLayoutParams();
        params.width = (int) imageRect.width;
        params.height = (int) imageRect.height;
        // The old imageBitmap is recycled before it is replaced, unless it is the same object as
        // the new bitmap.
        if (imageBitmap != bitmap && imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
        }
        imageBitmap = bitmap;
        ivImage.setLayoutParams(params);
        ivImage.setImageBitmap(imageBitmap);
        ivBack.setLayoutParams(params);
        ivBack.setImageBitmap(bitmap);
        doodleView.setLayoutParams(params);

        magnifierView.setSourceBitmap(imageBitmap, params.width * 1f / imageBitmap.getWidth());
        doodleView.setTransformedBitmap(imageBitmap, 0, 0,
                imageRect.width, imageRect.height, 0, params.width, params.height);
    }

    /**
     * With no project nothing happens and the screen stays open; otherwise the path and both
     * redraw flags go back as an OK result.
     */
    private void returnResult(String imagePath) {
        if (project == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("imagePath", imagePath);
        data.putExtra("redraw", redrawn);
        data.putExtra("drawAgain", drawAgain);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Opening the result page marks the project as saved, so the home button then skips its
     * confirmation dialog.
     */
    final void openResultPage() {
        project.saved = true;
        Intent intent = new Intent(DrawingActivity.this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", type);
        startActivity(intent);
        resetOnResume = true;
    }


    /**
     * The left position is 17dp from the left edge and the right one is 117dp from the right edge;
     * isNearMagnifier's 67dp centre has to stay in step with these.
     */
    private void toggleMagnifierSide() {
        magnifierOnLeft = !magnifierOnLeft;
        if (magnifierOnLeft) {
            magnifierView.setX(DisplayUtils.dpToPx(17f));
        } else {
            magnifierView.setX(container.getWidth() - DisplayUtils.dpToPx(117));
        }
    }


    /**
     * Dispatches the toolbar buttons. Save goes to the result page, the back button returns to the
     * caller, and home and redraw ask for confirmation unless the project is already saved (home)
     * or the user agrees (redraw).
     */
    @OnClick({R.id.ivTutorial, R.id.ivHome, R.id.ivSave, R.id.ivErase, R.id.ivUndo, R.id.ivReDraw, R.id.btnBack
            , R.id.ivPicker, R.id.ivRedo})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivSave:
                saveDrawing(true);
                break;
            case R.id.ivTutorial:
                startActivity(new Intent(DrawingActivity.this, GuideActivity.class));
                break;
            case R.id.ivHome:
                if (project.saved == true) {
                    startActivity(new Intent(DrawingActivity.this, MainActivity.class));
                } else {
                    TipsDialog dialog = new TipsDialog(DrawingActivity.this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    dialog.show();
                    dialog.setOkListener(() -> {
                        Intent main_intent = new Intent(DrawingActivity.this, MainActivity.class);
                        dialog.dismiss();
                        startActivity(main_intent);
                    });
                }
                break;
            case R.id.btnBack:
                saveDrawing(false);
                break;
            case R.id.ivUndo:
                doodleView.undo();
                break;
            case R.id.ivRedo:
                doodleView.redo();
                break;
            case R.id.ivReDraw:
                TipsDialog dialog = new TipsDialog(DrawingActivity.this,
                        getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                dialog.show();
                dialog.setOkListener(() -> {
                    redraw();
                    dialog.dismiss();
                });
                break;
            // Opening the picker when it is already shown does nothing. Otherwise it starts at the
            // image centre, (0.5, 0.5) in normalised coordinates, and hides the drawing touch
            // layer while the picker is active.
            case R.id.ivPicker:
                if (colorPickerView.getVisibility() == View.VISIBLE) {
                    return;
                }
                EventLogger.logEvent("主编辑页面_涂鸦_取色器");
                PointF point = new PointF(0.5f, 0.5f);
                int centerColor = sampleColor(point);
                colorPickerView.touchPoint = new Point((int) (colorPickerView.getWidth() / 2f), (int) (colorPickerView.getHeight() / 2f));
                colorPickerView.setColor(centerColor);
                colorPickerView.setVisibility(View.VISIBLE);
                touchPointView.setVisibility(View.INVISIBLE);
                ivPicker.setSelected(true);
                break;
            case R.id.ivErase:
                EventLogger.logEvent("主编辑页面_涂鸦_橡皮擦");
                startEraser();
                break;
        }

    }

    /**
     * Clears zoom and pan on both layers and on the shared state.
     */
    @OnClick(R.id.ivReset)
    public void onBannerClick() {
        resetTransform();
    }


    /**
     * Builds the palette row and connects the picker, the doodle callbacks, the pen-size bar, the
     * compare button and the touch layers. Most of these listeners share the visibility swap
     * between the picker view and the drawing touch layer.
     */
    public void initControls() {
        paletteSwatches = new ArrayList<>(palette.length);
        pickerSwatches = new ArrayList<>(5);
        recentColors = new ArrayList<>(5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Sized so nine swatches fit the scroll width minus 20dp, once that width is laid out. The
        // swatches share layoutParams.
        horizontalScrollView.post(() -> {
            // Example: a scroll width of 1000px with 20dp as 60px gives 940 / 9, about 104px per
            // swatch. All swatches share this one params object, so a single change resizes them
            // all once layout is requested.
            swatchWidth = (horizontalScrollView.getWidth() - DisplayUtils.dpToPx(20)) / 9f;
            layoutParams.width = (int) swatchWidth;
            colorBaseLayout.requestLayout();
        });
        for (int i = 0; i < palette.length; i++) {
            ColorSwatchView colorView = new ColorSwatchView(palette[i], this);
            colorBaseLayout.addView(colorView, layoutParams);
            paletteSwatches.add(colorView);
            // Passing null to changePickerColor matches no picker swatch, so choosing a palette
            // colour deselects all recent colours.
            colorView.setOnClickListener(view -> {
                changeColor(view);
                changePickerColor(null);
            });
        }

        // The picker reports touches in container pixels. Each one is mapped into doodle space and
        // normalised by the doodle view's size, e.g. (540, 400) in a 1080 x 800 view becomes (0.5,
        // 0.5). Only onPress takes a fresh snapshot, and onMove and onRelease sample that same
        // one.
        colorPickerView.listener = new TextColorPickerView.ColorPickerListener() {
            // One Point is reused across calls, because mapPointToDoodle changes its argument in
            // place.
            Point touchPoint = new Point();

            @Override
            public void onMove(Point point, PointF pressPoint) {
                touchPoint.set(point.x, point.y);
                mapPointToDoodle(touchPoint);
                pressPoint.x = touchPoint.x * 1f / doodleView.getWidth();
                pressPoint.y = touchPoint.y * 1f / doodleView.getHeight();
                int color = sampleColor(pressPoint);
                colorPickerView.setColor(color);
            }

            @Override
            public void onRelease(Point point, PointF pressPoint) {
                touchPoint.set(point.x, point.y);
                mapPointToDoodle(touchPoint);
                pressPoint.x = touchPoint.x * 1f / doodleView.getWidth();
                pressPoint.y = touchPoint.y * 1f / doodleView.getHeight();
                int color = sampleColor(pressPoint);
                // Release saves the colour, makes it the pen colour, closes the picker and returns
                // touches to drawing.
                addRecentColor(color);
                doodleView.setPenColor(color);
                colorPickerView.setVisibility(View.INVISIBLE);
                touchPointView.setVisibility(View.VISIBLE);
                ivPicker.setSelected(false);
            }

            @Override
            public void onPress(Point point, PointF pressPoint) {
                touchPoint.set(point.x, point.y);
                mapPointToDoodle(touchPoint);
                pressPoint.x = touchPoint.x * 1f / doodleView.getWidth();
                pressPoint.y = touchPoint.y * 1f / doodleView.getHeight();
                recycleIfUnused(pickerSnapshot);
                pickerSnapshot = BitmapUtils2.captureView(doodleView);
                int color = sampleColor(pressPoint);
                colorPickerView.setColor(color);
            }
        };


        doodleView.setCallback(new DoodleView.Callback() {
            @Override
            public void onStateChanged() {
                // The selected state of the undo and redo icons shows whether the doodle view can
                // undo or redo.
                ivUndo.setSelected(doodleView.canUndo());
                ivRedo.setSelected(doodleView.canRedo());
            }

            @Override
            public void onStrokeFinished() {
                // Any finished stroke marks the project as unsaved and tells the caller there is
                // new drawing after a redraw.
                drawAgain = true;
                project.saved = false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pen size and the preview cursor follow the same progress value; the cursor
                // is visible only while the bar is dragged.
                doodleView.setPenSizeProgress(progress);
                Log.d("DrawingActivity", "onProgressChanged: ");
                cursorView.setSize(progressToSize(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cursorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cursorView.setVisibility(View.INVISIBLE);
            }
        });

        // While the compare button is held, only ivBack, the work bitmap, is shown. On release,
        // the picker's visibility as it was at press time is restored, with the drawing touch
        // layer and the picker icon set to match.
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            int savedVisibility;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The picker's visibility is recorded only on the press, because every later
                    // move event hides the picker.
                    savedVisibility = colorPickerView.getVisibility();
                }

                // Only ACTION_UP or ACTION_CANCEL leaves comparison. Every other action keeps the
                // source shown and the editing layers hidden.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ivImage.setVisibility(View.VISIBLE);
                    doodleView.setVisibility(View.VISIBLE);
                    colorPickerView.setVisibility(savedVisibility);
                    ivBack.setVisibility(View.INVISIBLE);
                    if (savedVisibility == View.VISIBLE) {
                        touchPointView.setVisibility(View.INVISIBLE);
                        ivPicker.setSelected(true);
                    } else {
                        touchPointView.setVisibility(View.VISIBLE);
                        ivPicker.setSelected(false);
                    }
                } else {
                    ivBack.setVisibility(View.VISIBLE);
                    ivImage.setVisibility(View.INVISIBLE);
                    doodleView.setVisibility(View.INVISIBLE);
                    colorPickerView.setVisibility(View.INVISIBLE);
                    touchPointView.setVisibility(View.INVISIBLE);
                    ivPicker.setSelected(false);
                }

                // Consuming every event keeps this view receiving the moves and the release after
                // the press.
                return true;
            }
        });


        // Single-finger drawing: each callback maps the point in place and feeds the stroke, and
        // on down and move it captures a new snapshot for the magnifier.
        touchPointView.touchListener = new TouchPointView.TouchListener() {
            @Override
            public void onTouchDown(PointF point) {
                Log.d("DrawingActivity", "onTouchDown: 大小 1 " + ivImage.getWidth() + "  " + ivImage.getHeight());
                Log.d("DrawingActivity", "onTouchDown: 大小 2 " + ivBack.getWidth() + "  " + ivBack.getHeight());
                Log.d("DrawingActivity", "onTouchDown: 大小 3 " + doodleView.getWidth() + "  " + doodleView.getHeight());
                // The magnifier test needs container coordinates, so it runs before the point is
                // mapped into doodle space.
                if (isNearMagnifier(point)) {
                    toggleMagnifierSide();
                }
                mapPointFToDoodle(point);
                Log.d("DrawingActivity", "onTouchDown: " + point);
                doodleView.startStroke(point.x, point.y);
                magnifierView.setVisibility(View.VISIBLE);
                recycleIfUnused(pickerSnapshot);
                // The capture follows startStroke, so the magnifier shows the doodle including the
                // point just added.
                pickerSnapshot = BitmapUtils2.captureView(doodleView);
                magnifierView.setMagnifierData(point, pickerSnapshot, doodleView.getScaleY());
            }

            @Override
            public void onTouchUp(PointF point) {
                mapPointFToDoodle(point);
                doodleView.endStroke(point.x, point.y);
                // The magnifier is shown only while a single-finger stroke is in progress.
                magnifierView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTouchMove(PointF point) {
                if (isNearMagnifier(point)) {
                    toggleMagnifierSide();
                }
                mapPointFToDoodle(point);
                Log.d("DrawingActivity", "onTouchMove: " + point);
                doodleView.continueStroke(point.x, point.y);
                recycleIfUnused(pickerSnapshot);
                pickerSnapshot = BitmapUtils2.captureView(doodleView);
                magnifierView.setMagnifierData(point, pickerSnapshot, doodleView.getScaleY());
            }
        };



        // Two-finger gestures hide the magnifier, zoom additively, and pan with centre snapping;
        // the snap code goes back to the touch view, and rotation is declined by returning false.
        touchPointView.multiTouchListener = new TouchPointView.MultiTouchListener() {
            @Override
            public void onMultiTouchStart() {
                magnifierView.setVisibility(View.INVISIBLE);
                Log.e("DrawingActivity", "onDoubleDown: ");
            }

            @Override
            public void onScale(float scaleFactor) {
                Log.e("DrawingActivity", "onDoubleScale: " + scaleFactor);
                zoomBy(scaleFactor);
            }

            @Override
            public int onMultiTouchMove(float dx, float dy) {
                return panDoodle(dx, dy);
            }

            @Override
            public void onMultiTouchEnd() {

            }

            @Override
            public boolean onRotate(float degrees) {
                return false;
            }
        };
    }


    /**
     * Selects the palette swatch that is the same object as view, sets its colour on the pen and
     * cursor, and deselects the rest; with null, every palette swatch is deselected and the pen
     * colour is left unchanged.
     */
    public void changeColor(View view) {
        if (colorPickerView.getVisibility() == View.VISIBLE) {
            colorPickerView.setVisibility(View.INVISIBLE);
            ivPicker.setSelected(false);
            touchPointView.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < paletteSwatches.size(); i++) {
            if (paletteSwatches.get(i) == view) {
                paletteSwatches.get(i).setSelected(true);
                doodleView.setPenColor(paletteSwatches.get(i).getColor());
                cursorView.color = paletteSwatches.get(i).getColor();
            } else {
                paletteSwatches.get(i).setSelected(false);
            }
        }
    }

    /**
     * Same matching rule for the recent-colour swatches; null deselects all of them and leaves the
     * pen unchanged.
     */
    public void changePickerColor(View view) {
        for (int i = 0; i < pickerSwatches.size(); i++) {
            if (pickerSwatches.get(i) == view) {
                pickerSwatches.get(i).setSelected(true);
                doodleView.setPenColor(pickerSwatches.get(i).getColor());
                cursorView.color = pickerSwatches.get(i).getColor();
            } else {
                pickerSwatches.get(i).setSelected(false);
            }
        }
    }


    //收集到的颜色，取色器完成后调用
    public void addRecentColor(int color) {
        // A colour already in the list moves to the front and the ones before it shift back by
        // one. For example, [A, B, C] with B gives [B, A, C]. A new colour is put in front, and
        // when that makes six entries the last is dropped, keeping at most five.
        boolean contained = recentColors.contains(color);
        if (contained) {
            int lastColor = color;
            for (int i = 0; i < recentColors.size(); i++) {
                int newColor = recentColors.get(i);
                recentColors.set(i, lastColor);
                if (newColor == color) {
                    break;
                }
                lastColor = newColor;
            }
        } else {
            recentColors.add(0, color);
            if (recentColors.size() >= 6) {
                recentColors.remove(recentColors.size() - 1);
            }
        }
        // After the list is refreshed, the newest colour, at index 0, becomes the pen colour and
        // all palette swatches are deselected.
        refreshPickerSwatches();
        if (pickerSwatches.size() > 0) {
            selectPickerColor(0);
            changeColor(null);
        }
    }

    //取色器颜色选择器中颜色更新
    public void refreshPickerSwatches() {
        // Existing swatches take the list's colours in order, and swatches are appended only for
        // entries that have none yet; since the list never shrinks, no swatch is removed.
        for (int i = 0; i < pickerSwatches.size(); i++) {
            pickerSwatches.get(i).setColor(recentColors.get(i));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = pickerSwatches.size(); i < recentColors.size(); i++) {
            ColorSwatchView colorView = new ColorSwatchView(recentColors.get(i), this);
            // Uses swatchWidth as it is now, so swatches added before the scroll view is laid out
            // get a width of 0.
            params.width = (int) swatchWidth;
            colorPickerLayout.addView(colorView, params);
            pickerSwatches.add(colorView);
            colorView.setOnClickListener(view -> {
                changePickerColor(view);
                changeColor(null);
            });
        }
    }


    // 切换画笔的颜色
    public void selectPaletteColor(int index) {
        // An index outside the palette deselects every swatch and leaves the pen colour unchanged.
        if (colorPickerView.getVisibility() == View.VISIBLE) {
            colorPickerView.setVisibility(View.INVISIBLE);
            ivPicker.setSelected(false);
            touchPointView.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < paletteSwatches.size(); i++) {
            if (i == index) {
                paletteSwatches.get(i).setSelected(true);
                doodleView.setPenColor(paletteSwatches.get(i).getColor());
                cursorView.color = paletteSwatches.get(i).getColor();
            } else {
                paletteSwatches.get(i).setSelected(false);
            }
        }
    }

    /**
     * Index 0 is the newest recent colour, which is how addRecentColor uses it.
     */
    public void selectPickerColor(int index) {
        for (int i = 0; i < pickerSwatches.size(); i++) {
            if (i == index) {
                pickerSwatches.get(i).setSelected(true);
                doodleView.setPenColor(pickerSwatches.get(i).getColor());
                cursorView.color = pickerSwatches.get(i).getColor();
            } else {
                pickerSwatches.get(i).setSelected(false);
            }
        }
    }


    /**
     * Takes a normalised point (0 to 1 on each axis). With a snapshot, e.g. (0.25, 0.5) on a 1080
     * x 800 capture reads pixel (270, 400); a pixel value of 0, which is fully transparent, means
     * nothing is drawn there, so the image pixel at the same relative place is used. A point
     * outside the snapshot gives black.
     */
    private int sampleColor(PointF point) {
        int color = 0;
        if (pickerSnapshot != null) {
            int colorX = (int) (point.x * pickerSnapshot.getWidth());
            int colorY = (int) (point.y * pickerSnapshot.getHeight());
            if (colorX >= 0 && colorX < pickerSnapshot.getWidth() && colorY >= 0 && colorY < pickerSnapshot.getHeight()) {
                color = pickerSnapshot.getPixel(colorX, colorY);
                if (color == 0) {
                    int colorX2 = (int) (point.x * imageBitmap.getWidth());
                    int colorY2 = (int) (point.y * imageBitmap.getHeight());
                    color = imageBitmap.getPixel(colorX2, colorY2);
                }
            } else {
                color = Color.BLACK;
            }
        } else {
            // Before any capture the image bitmap is sampled directly.
            int colorX = (int) (point.x * imageBitmap.getWidth());
            int colorY = (int) (point.y * imageBitmap.getHeight());
            color = imageBitmap.getPixel(colorX, colorY);
        }
        return color;
    }

    /**
     * Maps progress 0 to 100 linearly onto a pen size from 5px up to 50dp plus 5px, using integer
     * division. For example, if 50dp is 150px, progress 30 gives 150 * 30 / 100 + 5 = 50.
     */
    public int progressToSize(int progress) {
        return (DisplayUtils.dpToPx(50) * progress) / 100 + 5;
    }
}
