/*
 * Overlays a circular cursor and a magnifier on a target mesh image, turns a single-finger lift
 * into a circular retouch of the mesh bitmap, and applies two-finger zoom and pan to both the
 * target and origin meshes. A press hides the host view and starts the cursor animation. A drag
 * moves the cursor and can move the magnifier to the other side. On release, unless a two-finger
 * gesture took place, the point is mapped to bitmap pixels, retouched, and recorded as a Circle. A
 * copy of the history is then stored with CleanserHelper under tempPath. The circles list is
 * created by loadImage or attachProject. applyRegion rebuilds the mesh bitmap from the source
 * image and a saved circle list.
 */
package com.brivolia.touchretouch.cn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Circle;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.edit.CleanserHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.TouchRegion;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.CircleRetouch;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;

import java.util.ArrayList;
import java.util.List;

/**
 * 祛斑的触摸视图。负责接收用户触摸、管理光标动效并更新网格
 * <p>
 * 可通过手势进行平移与缩放（应用到目标/原图网格）
 */
public class CleanserTouchView extends AbstractTouchView {

    private final Paint paint;           // 叠加绘制用画笔
    private View hostView;               // 宿主视图（按下时隐藏）
    private Bitmap cursorBitmap;         // 光标位图
    /**
     * Path of the session's temporary PNG; it is the key for the history stored with
     * CleanserHelper, and applyRegion compares it to decide whether to reload the source image.
     */
    private String tempPath;
    private Bitmap sourceBitmap;         // 源位图

    /**
     * Replaced by loadImage, attachProject and applyRegion; after each cleanse a copy is handed to
     * CleanserHelper.
     */
    private List<Circle> circles;        // 当前会话历史
    private TouchCallback callback;      // 事件回调

    /**
     * Radius in view pixels; applyCleanse divides it by the mesh base scale and zoom to get bitmap
     * pixels, and onDraw uses it as the cursor's half size.
     */
    private float radius = 15;           // 修饰半径
    /**
     * Set by beginTwoFinger and cleared on each press; while set, onUp skips the retouch and
     * onDraw draws nothing.
     */
    private boolean twoFingerGesture = false; // 双指交互锁

    // === 缩放与平移状态（应用到目标/原图网格） ===
    private float currScale = 1f;  // 当前缩放比例
    /**
     * Set by setPanOffset and scaleTarget and read only by the getters; resetTransform zeroes them
     * without moving the meshes.
     */
    private float xOffset = 0f;           // 当前 X 位移（像素）
    private float yOffset = 0f;           // 当前 Y 位移（像素）

    // 光标释放后的过渡动画
    private AnimatorSet cursorAnimator;
    /**
     * Supplies tempWidth and tempHeight when applyRegion decodes a new source image.
     */
    private Project project;

    // ===== 放大镜用的参数 =====
    private final Path clipPath = new Path();              // 放大镜圆形裁剪区域
    /**
     * Reused on every frame so that onDraw does not allocate while the magnifier is shown.
     */
    private int[] mappedPoint = new int[2];                      // 复用数组，传递图像坐标结果
    private Matrix drawMatrix = new Matrix();
    private final int cursorMargin = DisplayUtils.dpToPx(17); // 光标边距
    /**
     * Recomputed by updateCursorCenter on each frame that draws the magnifier.
     */
    private int magnifierCenterX, magnifierCenterY;
    private int touchX = 0, touchY = 0;
    private boolean touching = false;
    /**
     * Flipped in onDrag when the finger comes near the magnifier.
     */
    private boolean leftSide = true;     // 放大镜是否位于左侧

    /**
     * Driven by cursorAnimator and reset to 1 and 255 when the animation ends or is cancelled.
     */
    private float animScale = 1f;
    private int animAlpha = 255;

    public CleanserTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 注意：叠加层仅用于绘制光标/放大镜；目标图像绘制在 TargetMeshView 中
        paint = new Paint();
        // The stroke is 3dp doubled because the magnifier ring is drawn inside a circular clip of
        // the same radius, which cuts away the outer half and leaves 3dp visible.
        paint.setStrokeWidth(DisplayUtils.dpToPx(3) * 2);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Decoded on a background thread, so cursorBitmap stays null until the decode completes.
        TaskRunner.runInBackground(() -> {
            cursorBitmap = BitmapUtils2.decodeResourceScaled(getResources(),
                    R.drawable.edit_mask_btn, 50, 50);
        });
    }

    /**
     * Grows the cursor from half size to full size over 250ms, then fades it from opaque to
     * transparent over 500ms. While this runs, onDraw keeps drawing the cursor after the finger
     * lifts.
     */
    private void playCursorAnimation() {
        // A running set is cancelled first so that only one animation drives animScale and
        // animAlpha; its cancel listener restores the defaults.
        if (cursorAnimator != null && cursorAnimator.isRunning()) {
            cursorAnimator.cancel();
            cursorAnimator = null;
        }

        ValueAnimator scaleAnim = ValueAnimator.ofFloat(0.5f, 1.0f);
        scaleAnim.setDuration(250);
        scaleAnim.addUpdateListener(anim -> {
            animScale = (float) anim.getAnimatedValue();
            invalidate();
        });

        ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0);
        alphaAnim.setDuration(500);
        alphaAnim.addUpdateListener(anim -> {
            animAlpha = (int) anim.getAnimatedValue();
            invalidate();
        });

        cursorAnimator = new AnimatorSet();
        cursorAnimator.playSequentially(scaleAnim, alphaAnim);
        cursorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                animScale = 1f;
                animAlpha = 255;
                invalidate();
            }

            // After the fade, alpha returns to 255; a cursor still held down is then drawn opaque,
            // and a released one stops drawing because neither touching nor the animation holds.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 复位
                animScale = 1f;
                animAlpha = 255;
                invalidate();
            }
        });
        cursorAnimator.start();
    }

    /**
     * Places the magnifier center cursorMargin plus 50dp from the top edge and from the left or
     * right edge, so the 50dp-radius magnifier clears the edges by cursorMargin.
     */
    private void updateCursorCenter() {
        magnifierCenterY = cursorMargin + DisplayUtils.dpToPx(50);
        if (leftSide) {
            magnifierCenterX = cursorMargin + DisplayUtils.dpToPx(50);
        } else {
            magnifierCenterX = getWidth() - (cursorMargin + DisplayUtils.dpToPx(50));
        }
    }

    /**
     * True when the finger is within one magnifier radius (50dp) of the magnifier center.
     */
    private boolean isNearCenter() {
        return distanceToCenter() <= DisplayUtils.dpToPx(50);
    }

    /**
     * Reverses the mesh layout to get a point in unscaled content pixels, not bitmap pixels.
     * Example: width 1080, offsetX 40 gives w=1000; touch 540 at transX 0, scale 2 gives 500, then
     * 0, then 0+1000, then /2 = 500, the content center.
     */
    private void convertToImagePoint(int vx, int vy, int[] outImg) {
        outImg[0] = vx;
        outImg[1] = vy;

        // 去掉偏移
        outImg[0] -= targetMesh.offsetX;
        outImg[1] -= targetMesh.offsetY;

        int w = getWidth() - targetMesh.offsetX * 2;
        int h = getHeight() - targetMesh.offsetY * 2;

        // 中心化
        outImg[0] -= w / 2;
        outImg[1] -= h / 2;

        // 去掉平移
        outImg[0] -= targetMesh.transX;
        outImg[1] -= targetMesh.transY;

        // 还原缩放中心到左上角
        outImg[0] = (int) (outImg[0] + w * targetMesh.scale / 2.0);
        outImg[1] = (int) (outImg[1] + h * targetMesh.scale / 2.0);

        // 去掉缩放
        outImg[0] = (int) (outImg[0] / targetMesh.scale);
        outImg[1] = (int) (outImg[1] / targetMesh.scale);
    }


    private float distanceToCenter() {
        float dx = touchX - magnifierCenterX;
        float dy = touchY - magnifierCenterY;
        return (float) Math.sqrt(dx * dx + dy * dy);

    }

    /**
     * two-point euclid distance
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * 平移。同时作用于目标和原图两层
     */
    public void setPanOffset(float xOffset, float yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        targetMesh.translate(xOffset, yOffset);
        // 将结果同时应用到原图，保持状态一致
        if (originMesh != null) originMesh.translate(xOffset, yOffset);

    }

    // ===== 触摸事件 =====

    @Override
    protected boolean onTouchDown(float x, float y) {
        dragEnabled = false;
        // hostView must be set through setView before the first press.
        hostView.setVisibility(View.INVISIBLE);
        // Cancelled before the mesh check so that a stale animation stops even when the press is
        // rejected.
        cancelCursorAnimation();

        if (targetMesh == null) {
            return false;
        }

        touching = true;
        twoFingerGesture = false;
        touchX = (int) x;
        touchY = (int) y;
        // The press starts the grow-and-fade animation even while the finger stays down.
        playCursorAnimation();
        invalidate();

        return true;
    }

    @Override
    protected void onDrag(float x, float y) {
        // Moves of 2px or less are ignored, so jitter does not cancel the press animation; for
        // example, a move from (100,100) to (101,101) is 1.41px and returns early.
        if (distance(x, y, touchX, touchY) > 2) {
            cancelCursorAnimation();
        } else {
            return;
        }

        touchX = (int) x;
        touchY = (int) y;

        // 手指靠近放大镜时换到另一侧
        if (isNearCenter()) {
            leftSide = !leftSide;
        }
        invalidate();
    }

    @Override
    protected void onPointerEnd(float x, float y) {

    }

    @Override
    public void beginTwoFinger(float x1, float y1, float x2, float y2) {
        super.beginTwoFinger(x1, y1, x2, y2);
        // Marks the gesture so that the following onUp does not retouch the image and onDraw hides
        // the cursor.
        twoFingerGesture = true;
        cancelCursorAnimation();
    }

    @Override
    protected void onHover(float x, float y) {
    }

    public float getCurrScale() {
        return currScale;
    }

    public float getCurrXOffset() {
        return xOffset;
    }

    public float getCurrYOffset() {
        return yOffset;
    }

    @Override
    public float scaleTarget(float focusX, float focusY, float scaleDistance) {

        // Scale is the pinch ratio applied to the saved scale and clamped to 0.1–8. Example:
        // initialDistance 200, scaleDistance 300, savedScale 2 gives 3.
        float scale = scaleDistance / initialDistance * targetMesh.savedScale;

        if (scale >= 8.0f) {
            scale = 8.0f;
        } else if (scale <= 0.1) {
            scale = 0.1f;
        }
        currScale = scale;
        if (callback != null) {
            // A scale of exactly 1.0 is not reported to the callback.
            if (scale != 1.0f) {
                callback.onZoomChanged(scale);
            }
        }

        // The pan follows the pinch focus: its distance from the view center is added to the
        // translation saved at gesture start.
        xOffset = (focusX - centerX) + targetMesh.savedTransX;
        yOffset = (focusY - centerY) + targetMesh.savedTransY;

        targetMesh.translate(xOffset, yOffset);
        Log.d("CleanserTouchView", "touchPointerMovedUpdate: " + "缩放大小 " + scale);

        // With lockScale set, the pinch still pans but leaves the zoom unchanged.
        if (!lockScale) {
            targetMesh.zoomAround(scale, centerX, centerY);
        }

        // 将结果同时应用到原图，保持状态一致
        if (originMesh != null) {
            originMesh.translate(xOffset, yOffset);
            if (!lockScale) {
                originMesh.zoomAround(scale, centerX, centerY);
            }
        }

        return scaleDistance;
    }

    @Override
    protected void onUp(float x, float y) {

        // The retouch and onEditCommitted run only for single-finger gestures; onEditFinished
        // still follows every release.
        if (!twoFingerGesture) {
            try {
                // onEditCommitted fires only after the retouch succeeds. A failure is logged, and
                // the cursor reset and onEditFinished still run.
                applyCleanse(x, y);
                if (callback != null) {
                    callback.onEditCommitted();
                }
            } catch (Exception e) {
                Log.w("CleanserTouchView", "applyCleanse failed", e);
            }
        }

        // touching must be cleared before the animation starts, so that the fade alone keeps the
        // cursor visible and the magnifier disappears.
        touching = false;
        playCursorAnimation();
        invalidate();

        if (callback != null) {
            callback.onEditFinished();
        }
    }

    public void cancelCursorAnimation() {
        if (cursorAnimator != null && cursorAnimator.isRunning()) {
            cursorAnimator.cancel();
        }
    }

    /**
     * Maps a view point to bitmap pixels and retouches there. Example: mesh from 0 to 1000 over a
     * 2000px bitmap gives baseScale 0.5; center 500, touch 600, scale 2, trans 0 gives 550, then
     * 1100. Radius 15 becomes 15/0.5/2 = 15px.
     */
    public void applyCleanse(float x, float y) {

        // 网格宽度与位图宽度之比
        float baseScale = (targetMesh.right - targetMesh.left)
                / targetMesh.bitmap.getWidth();

        // 计算缩放后触摸点相对于中心点的偏移
        float offsetX = x - targetMesh.getCenterX();
        float offsetY = y - targetMesh.getCenterY();

        // 根据缩放比例调整偏移量
        float adjustedX = targetMesh.getCenterX() + offsetX / targetMesh.scale;
        float adjustedY = targetMesh.getCenterY() + offsetY / targetMesh.scale;

        float nowScale = targetMesh.scale;
        adjustedX -= targetMesh.transX;
        adjustedY -= targetMesh.transY;
        adjustedX = (adjustedX - targetMesh.left) / baseScale;
        adjustedY = (adjustedY - targetMesh.top) / baseScale;

        float inputTouchX = adjustedX;
        float inputTouchY = adjustedY;
        float inputRadius = radius / baseScale / nowScale;

        // 应用祛斑
        targetMesh.bitmap = CircleRetouch.retouchCircle(
                targetMesh.bitmap,
                (int) (inputTouchX),
                (int) (inputTouchY),
                (int) (inputRadius)
        );

        // The retouch replaces the mesh bitmap, so the mesh must redraw.
        targetMesh.invalidate();

        // 添加到历史
        Circle e = new Circle(inputTouchX, inputTouchY, inputRadius);
        circles.add(e);
        // A copy is stored so that later additions to circles do not change this snapshot.
        CleanserHelper.instance.addCleanse(tempPath, new ArrayList<>(circles));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // ===== 绘制：光标 / 放大镜 =====
        try {
            // A two-finger gesture suppresses both the cursor and the magnifier.
            if (twoFingerGesture) return;

            // The cursor is scaled by animScale around the touch point and faded by animAlpha
            // through the shared paint.
            if (touching || (cursorAnimator != null && cursorAnimator.isRunning())) {
                paint.setAlpha(animAlpha);
                canvas.drawBitmap(cursorBitmap,
                        new Rect(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight()),
                        new RectF(touchX - radius * animScale, touchY - radius * animScale,
                                touchX + radius * animScale, touchY + radius * animScale),
                        paint);
                // Alpha is restored because the same paint strokes the magnifier ring.
                paint.setAlpha(255);
            }

            // 放大镜
            if (touching) {
                updateCursorCenter();

                float bmpW = targetMesh.bitmap.getWidth();
                float bmpH = targetMesh.bitmap.getHeight();

                float viewW = (getWidth() - targetMesh.offsetX * 2);
                float viewH = (getHeight() - targetMesh.offsetY * 2);

                // Ratios of bitmap pixels to content pixels; multiplying the content point from
                // convertToImagePoint by them gives the bitmap pixel under the finger.
                float sx = bmpW / viewW;
                float sy = bmpH / viewH;

                convertToImagePoint(touchX, touchY, mappedPoint);
                int imgX = (int) (mappedPoint[0] * sx);
                int imgY = (int) (mappedPoint[1] * sy);

                int magR = DisplayUtils.dpToPx(50);
                // Zoom from bitmap pixels to magnifier pixels, 0.5 above the on-screen mesh zoom.
                // Example: sx 2, scale 1 gives 0.75 against 0.5 on screen, so 1.5 times as large.
                float magScale = (1f / sx) * (targetMesh.scale + 0.5f);

                // Translating by center minus the image point puts the touched pixel at the
                // magnifier center, and scaling around that center keeps it there.
                int dstLeft = magnifierCenterX - imgX;
                int dstTop = magnifierCenterY - imgY;

                canvas.save();
                clipPath.reset();
                clipPath.addCircle(magnifierCenterX, magnifierCenterY, magR, Path.Direction.CW);
                canvas.clipPath(clipPath);

                drawMatrix.reset();
                drawMatrix.postTranslate(dstLeft, dstTop);
                drawMatrix.postScale(magScale, magScale, magnifierCenterX, magnifierCenterY);

                // Black fills the parts of the circle that the bitmap does not cover.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(targetMesh.bitmap, drawMatrix, null);
                canvas.drawPath(clipPath, paint);
                // The magnifier cursor is drawn at the plain radius, without animation scale or
                // alpha.
                canvas.drawBitmap(cursorBitmap,
                        new Rect(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight()),
                        new RectF(magnifierCenterX - radius, magnifierCenterY - radius,
                                magnifierCenterX + radius, magnifierCenterY + radius),
                        null);

                canvas.restore();
            }
        } catch (Exception e) {
            Log.e("CleanserTouchView", "onDraw failed", e);
        }
    }

    /**
     * Starts a new session with a timestamped temporary path and an empty history. The source
     * image is written to that path on a background thread.
     */
    public void loadImage(Bitmap source) {
        this.sourceBitmap = source;
        tempPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + "-cleanser.png";
        circles = new ArrayList<>();

        // 异步保存到临时文件
        TaskRunner.runInBackground(() -> FileUtils.saveBitmap(source, tempPath));
    }

    public void setDoubleEventCallback(TouchCallback cb) {
        this.callback = cb;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setView(View view) {
        this.hostView = view;
    }

    /**
     * Sets the mesh that every touch method reads and starts an empty history.
     */
    public void attachProject(Project project, TargetMeshView target3) {
        this.targetMesh = target3;
        this.circles = new ArrayList<>();
        this.project = project;
    }

    /**
     * Restores a history entry and applies it to the mesh. The source image is decoded again only
     * when the region's path differs, and the old bitmap is recycled. The retouch runs on a
     * mutable ARGB_8888 copy, so sourceBitmap stays unretouched. If the copy fails, the mesh is
     * left unchanged.
     */
    public void applyRegion(TouchRegion region, boolean applyNow) {
        if (region.imagePath == null) {
            return;
        }

        this.circles.clear();
        this.circles = new ArrayList<>(region.circles);

        if (!region.imagePath.equals(this.tempPath)) {
            // 路径变化时重新加载源位图
            this.tempPath = region.imagePath;
            recycleBitmap(sourceBitmap);
            sourceBitmap = BitmapUtils2.decodeFileToSize(tempPath, project.tempWidth, project.tempHeight, false);
        }

        Bitmap bmp;
        try {
            bmp = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable ignore) {
            return;
        }

        // Without applyNow the mesh shows the unretouched copy, while circles still holds the
        // region's history.
        if (!applyNow) {
            targetMesh.bitmap = bmp;
            targetMesh.invalidate();
            return;
        }

        // 应用区域
        Bitmap retouched = CircleRetouch.retouchCircles(bmp, region.circles);
        if (retouched == null) {
            return;
        }
        // The copy is recycled only when the retouch returned a different bitmap, because the mesh
        // may keep the same object.
        if (retouched != bmp) bmp.recycle();
        targetMesh.bitmap = retouched;
        targetMesh.invalidate();
    }

    /**
     * Resets only the recorded values; the meshes keep their current transform.
     */
    public void resetTransform() {
        this.xOffset = 0;
        this.yOffset = 0;
        this.currScale = 1.0f;
    }

    /**
     * Sets an absolute scale on both meshes and records it for getCurrScale.
     */
    public void setScaleFactor(float scaleFactor) {
        this.currScale = scaleFactor;
        // 直接作用于目标网格
        targetMesh.setScale(scaleFactor);
        if (originMesh != null) originMesh.setScale(scaleFactor);
    }

    /**
     * 操作回调
     */
    public interface TouchCallback {
        void onEditCommitted();

        void onEditFinished();

        void onZoomChanged(float scale);
    }
}
