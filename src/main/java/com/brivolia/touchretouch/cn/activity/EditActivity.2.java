package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.BindView;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.history.HistoryRecord;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.filter.TextureDrawer;
import com.brivolia.touchretouch.cn.opengl.filter.EraserFilter;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.prilaren.analytics.EventLogger;

import java.nio.ByteBuffer;

public class EditActivity extends DensityFixActivity implements SurfaceHolder.Callback, VideoTextureView.Renderer, MagnifiersView.DrawMagnifierCallback {

    /**
     * Request codes used in goToOperate; they must stay distinct for the results to be told apart.
     */
    public static int REQUEST_REPAIR = 1002;
    public static int REQUEST_CLONE = 1003;
    public static int REQUEST_BLUR = 1004;
    public static int requestCodeLineRemoval = 1005;
    public static int REQUEST_SHARPEN = 1006;
    public static int REQUEST_CROP = 1007;
    public static int REQUEST_ROTATE = 1008;
    public static int REQUEST_EXPORT = 1009;

    private static final PorterDuffXfermode xfermodeMerge;
    private static final PorterDuffXfermode xfermodeTouchMask;
    private static final PorterDuffXfermode eraseXfermode;

    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.touchEraserView)
    ColorMaskView colorMaskView;
    @BindView(R.id.touchMaskView)
    ColorMaskView touchMaskView;
    @BindView(R.id.btnGo)
    ImageView btnGo;
    @BindView(R.id.offsetSeekBar)
    SeekBar offsetSeekBar;
    @BindView(R.id.radiusSeekBar)
    SeekBar radiusSeekBar;

    int editType = 0;

    int brushRadius = 15;
    int brushSize = 32;
    float offsetDistance;

    Project project;

    private int lassoCount;
    private int brushCount;

    LoadingDialog loadingDialog;
    LoadingDialog goLoadingDialog;
    private RelativeLayout rootLayout;

    private float guideTopMargin;

    boolean hasResult;
    private HistoryRecord currentTask;
    SurfaceTexture surfaceTexture;

    private int lastState;
    private boolean dirty = false;

    private Paint maskPaint;

    private int editMode;

    private int toolType;
    private int algorithmType;

    private int glFrameWidth;
    private TextureDrawer renderer;
    EraserFilter effectRenderer;
    MaskCompositeFilter glFilter;

    FrameUtils.FloatRect lastRect;

    FrameBuffer currentActivityTag;

    Bitmap sourceBitmap;
    Bitmap originalBitmap;
    Bitmap brushBitmap;
    FrameUtils.FloatRect currentRect;

    /**
     * Maps a touch point in view pixels to image coordinates normalized to the unscaled rect size,
     * undoing translation, rotation and scale. Example: rotation 0, scale 1, no translation, tool
     * 2, currentRect (0, 0, 200, 100), touch (150, 50) gives (0.75, 0.5); with scale 2 it gives
     * (0.625, 0.5).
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
            // The offset is removed before centering, so the mapped point is offsetDistance pixels
            // above the finger on screen.
            p.y -= offsetDistance;
        }
        p.x -= (currentRect.width / 2f);
        p.y -= (currentRect.height / 2f);
        p.x -= surfaceView.getTranslationX();
        p.y -= surfaceView.getTranslationY();
        // Rotates by the negated view rotation around the rect center, which undoes the rotation
        // applied to surfaceView.
        double x = p.x * Math.cos(radian) - p.y * Math.sin(radian);
        double y = p.x * Math.sin(radian) + p.y * Math.cos(radian);
        p.x = (float) x;
        p.y = (float) y;
        p.x = (float) (p.x + currentRect.width * surfaceView.getScaleX() / 2.0);
        p.y = (float) (p.y + currentRect.height * surfaceView.getScaleY() / 2.0);
        p.x /= currentRect.width;
        p.y /= currentRect.height;
        // Half the scaled size was added above, so after both divisions the rect center maps to
        // 0.5 at any scale.
        p.x /= surfaceView.getScaleX();
        p.y /= surfaceView.getScaleY();
        return p;
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads. It finishes with
     * RESULT_CANCELED only when backToMain is true.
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
     * Synchronized so concurrent captures cannot interleave the prepare/restore calls around draw.
     * The caller owns the returned view-sized bitmap.
     */
    private synchronized Bitmap captureColorMask(boolean maskBlack) {
        long timeStart = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(colorMaskView.getWidth(), colorMaskView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        colorMaskView.prepareForCapture();
        colorMaskView.draw(canvas);
        if (maskBlack)
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC_IN);
        colorMaskView.restoreAfterCapture();
        Log.d("EditActivity", "getRemovalBitmap: 耗时 " + (System.currentTimeMillis() - timeStart));
        return bitmap;
    }

    /**
     * Must run on the GL thread. Reads a sourceBitmap-sized area from the origin at 4 bytes per
     * pixel, so 1000x800 needs 3,200,000 bytes of direct buffer.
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
        // The helpers may hand back the same instance, so the intermediate is recycled only when a
        // new bitmap came back.
        if (bitmap2 != bitmap3 && !bitmap2.isRecycled()) {
            bitmap2.recycle();
        }
        return bitmap3;
    }

    /**
     * The mask is drawn first as the destination and origin is composited onto it with
     * xfermodeMerge. The mask is drawn at 0,0 without scaling, so it should match origin's size.
     * With reuse set, origin is recycled and must not be used afterwards.
     */
    private Bitmap mergeWithMask(Bitmap origin, Bitmap mask, boolean reuse) {
        Bitmap result = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
        Canvas canvas = new Canvas(result);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        // maskPaint is shared with other methods that set their own xfermode, so it is set again
        // on every use.
        maskPaint.setXfermode(xfermodeMerge);
        canvas.drawBitmap(mask, 0, 0, null);
        canvas.drawBitmap(origin, 0, 0, maskPaint);
        if (reuse) {
            origin.recycle();
        }
        return result;
    }

    /**
     * Returns a mask of brushBitmap's size: the view-sized touch mask, turned black, stretched
     * over a white background. extraMask is stretched to the view size before being composited in.
     */
    private Bitmap captureTouchMask(Bitmap extraMask) {
        long timeStart = System.currentTimeMillis();
        Bitmap maskBitmap = Bitmap.createBitmap(touchMaskView.getWidth(), touchMaskView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        touchMaskView.prepareMaskForCapture();
        touchMaskView.draw(canvas);
        // SRC_IN keeps each stroke's alpha but makes its color black.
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
        touchMaskView.restoreAfterCapture();
        // scale the mask onto a white canvas of the brush bitmap's size
        Bitmap result = Bitmap.createBitmap(brushBitmap.getWidth(), brushBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawColor(Color.WHITE);
        resultCanvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                new RectF(0, 0, result.getWidth(), result.getHeight()), null);
        Log.d("EditActivity", "getRemovalBitmap: 耗时 " + (System.currentTimeMillis() - timeStart));
        // Receives the view-sized mask, not the rescaled result, and only after the view has been
        // restored.
        onTouchMaskCaptured(maskBitmap);
        return result;
    }

    /**
     * On null input it only dismisses the dialog and shows a toast. Otherwise it saves
     * removeBitmap drawn over originalBitmap to a temp file, recycles both bitmaps, and passes
     * only the file path to the next screen.
     */
    private void goToOperate(Bitmap removeBitmap, int goType) {
        if (removeBitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                if (goLoadingDialog != null) {
                    goLoadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // The timestamp keeps successive temp files from sharing a name.
        String imagePath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-" + "goToOperate" + ProjectState.projectEndName;
        Bitmap result = Bitmap.createBitmap(removeBitmap.getWidth(), removeBitmap.getHeight(), removeBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        // Clears any xfermode left by other methods so this is a plain overlay.
        maskPaint.setXfermode(null);
        canvas.drawBitmap(originalBitmap, 0, 0, maskPaint);
        canvas.drawBitmap(removeBitmap, 0, 0, maskPaint);
        Log.d("EditActivity", "goToOperate: 裁剪  传递图片大小  " + result.getWidth() + "  " + result.getHeight());
        FileUtils.saveBitmap(result, imagePath);
        // Recycling happens only after saveBitmap has written the file.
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
            ProjectState.offsetX = surfaceView.getScaleX() - 1;
            ProjectState.offsetY = surfaceView.getTranslationX();
            ProjectState.scale = surfaceView.getTranslationY();
            ProjectState.defaultSize = radiusSeekBar.getProgress();
            ProjectState.offset = offsetSeekBar.getProgress();
            Log.d("EditActivityDev", "goToOperate: 跳转activity  " + currentActivityTag + "  " + RetouchHelper.instance.overlayTexture + "  " + RetouchHelper.instance.baseTexture);
            // goType values 1 to 8 each open one screen; any other value only dismisses the dialog
            // and stores state.
            if (goType == 1) {
                Intent intent = new Intent(EditActivity.this, StampActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_REPAIR);
            } else if (goType == 3) {
                Intent intent = new Intent(EditActivity.this, MosaicActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_CLONE);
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
                startActivityForResult(intent, requestCodeLineRemoval);
            } else if (goType == 5) {
                Intent intent = new Intent(EditActivity.this, FilterActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_SHARPEN);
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
                startActivityForResult(intent, REQUEST_ROTATE);
            } else if (goType == 8) {
                Intent intent = new Intent(EditActivity.this, AdjustActivity.class);
                intent.putExtra("type", editType);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("projectId", project.id);
                startActivityForResult(intent, REQUEST_EXPORT);
            }
        });
    }

    /**
     * With a result already present, Go runs the alter task instead of starting a new record.
     * Per-tool events are logged only in editMode 0.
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
        // The new record starts from the current base texture.
        currentTask = new HistoryRecord(4, algorithmType);
        currentTask.startStep = RetouchHelper.instance.baseTexture;
        currentTask.mode = algorithmType;
        processAndApply(true, currentTask);
    }
}
