/*
 * Draws the user's mask strokes as thick polylines over an image. Each stroke is a list of
 * TouchPoints. addPoint appends to the current stroke, or starts a new stroke when lastPoint is
 * set, then rebuildPaths turns every stroke into a Path at the same index. onDraw styles each path
 * by its first point's editType and filters the paths by drawMode. Zoom and pan use the View's own
 * scale and translation, and setScale adjusts radius so the on-screen brush width stays the same.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import com.brivolia.touchretouch.cn.bean.TouchPoint;
import com.brivolia.touchretouch.cn.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorMaskView extends View {
    /**
     * 0 draws every stroke, 1 skips strokes whose editType is 3, and 2 draws only those.
     */
    public int drawMode;

    /**
     * When set, the next addPoint starts a new stroke that begins at this point.
     */
    public PointF lastPoint;
    /**
     * Width of the dashed outline shown for a type-2 stroke while it is being drawn.
     */
    private static final int strokeMargin = DisplayUtils.dpToPx(3);

    // 涂抹颜色
    private int color = 0xFFDDFF00;
    private int colorAlt = 0xFFDB490F;

    public List<TouchPoint> currentStroke = null;
    /**
     * Each entry is one stroke; paths holds the matching Path at the same index.
     */
    public List<List<TouchPoint>> strokes = new ArrayList<>(100);
    private int viewWidth;
    private int viewHeight;

    private Paint strokePaint = new Paint();

    /**
     * Rebuilt in full from strokes; an empty stroke gets an empty Path so the indices stay
     * aligned.
     */
    private List<Path> paths = new ArrayList<>();

    private Paint fillPaint = new Paint();

    /**
     * DST_OUT clears existing pixels under the source, so editType-1 strokes erase what was drawn
     * before them.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    {
        // An instance initializer, so every constructor gets configured paints.
        initPaints();
    }

    private void initPaints() {
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private boolean touching;

    /**
     * Dashes of 40px with 20px gaps.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{40, 20}, 0);

    public ColorMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColorMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 设置最后的位置信息
     *
     * @param p 下一笔的起点
     */
    public void setLastPoint(PointF p) {
        lastPoint = p;
    }

    public void clearStrokes() {
        strokes.clear();
        rebuildPaths();
        invalidate();
    }


    /**
     * Passed to setStrokeWidth, so it is the full line width in unscaled view units.
     */
    public float radius = 160;

    /**
     * 增加一个触摸点
     *
     * @param point 新的触摸点
     */
    public void addPoint(PointF point) {
        // The pending start point opens a new stroke using the current radius and editType, then
        // is cleared so that only one stroke is opened.
        if (lastPoint != null) {
            currentStroke = new ArrayList<>(100);
            currentStroke.add(new TouchPoint(lastPoint, radius, editType));
            strokes.add(currentStroke);
            lastPoint = null;
        }

        if (currentStroke == null) {
            currentStroke = new ArrayList<>(100);
            strokes.add(currentStroke);
        }

        currentStroke.add(new TouchPoint(point, radius, editType));
        // Every point rebuilds every path, so the cost grows with the total number of points.
        rebuildPaths();

        invalidate();
    }

    /**
     * Synchronized with onDraw so that paths is not cleared while a frame is drawing it.
     */
    public synchronized void rebuildPaths() {
        System.currentTimeMillis();
        if (paths == null) {
            paths = new ArrayList<>();
        }
        paths.clear();
        for (int i = 0; i < strokes.size(); i++) {
            List<TouchPoint> strokeTouchPoints = strokes.get(i);
            if (strokeTouchPoints == null || strokeTouchPoints.size() == 0) {
                paths.add(new Path());
                continue;
            }
            // A single point gets a second point offset by (1,1) so the path has a segment that
            // the round caps draw as a dot; for example, a tap at (50,50) adds (51,51). The stroke
            // list itself is changed.
            if (strokeTouchPoints.size() == 1) {
                PointF pointF = strokeTouchPoints.get(0).p;
                strokeTouchPoints.add(new TouchPoint(new PointF(pointF.x + 1, pointF.y + 1), strokeTouchPoints.get(0).radius, strokeTouchPoints.get(0).editType));
            }

            Path path = new Path();
            path.moveTo(strokeTouchPoints.get(0).p.x, strokeTouchPoints.get(0).p.y);
            for (int j = 1; j < strokeTouchPoints.size(); j++) {
                PointF pointF = strokeTouchPoints.get(j).p;
                path.lineTo(pointF.x, pointF.y); // 绘制线段
            }
            paths.add(path);
        }
        System.currentTimeMillis();
    }

    public void clearLastPoint() {
        lastPoint = null;
    }

    public void setStrokes(List<List<TouchPoint>> strokes) {
        this.strokes.clear();
        // The outer list is copied, but the stroke lists inside it are shared with the caller.
        if (strokes != null) {this.strokes.addAll(strokes);}

        rebuildPaths();
        invalidate();
    }

    public int editType = 0;
    public int lastEditType = 0;
    public int getEditType() {
        return editType;
    }

    public int getLastEditType() {
        return lastEditType;
    }

    public void setModeExcludeAux() {
        drawMode = 1;
    }

    public void setModeAll() {
        drawMode = 0;
    }

    public void resetTransform() {
        // setScale(1) also converts radius so the on-screen brush width stays the same.
        setScale(1f);
        setTranslationX(0f);
        setTranslationY(0f);
    }

    public void setModeOnly() {
        drawMode = 2;
    }

    public void setOffset(float offsetX, float offsetY) {
        setTranslationX(offsetX);
        setTranslationY(offsetY);
    }

    public boolean hidden = false;
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (hidden) {
            return;
        }

        // Any state of 1 suppresses drawing, like hidden.
        if (state == 1) {
            return;
        }

        canvas.save();
        // The size comes from onSizeChanged.
        canvas.clipRect(0, 0, viewWidth, viewHeight);

        fillPaint.setColor(color);
        fillPaint.setStrokeWidth(radius);
        for (int j = 0; j < strokes.size(); j++) {
            List<TouchPoint> points = strokes.get(j);

            if (points == null || points.size() == 0) {
                continue;
            }

            // Each stroke keeps the width stored in its first point, so later radius changes do
            // not restyle existing strokes.
            float strokeRadius = points.get(0).radius;

            fillPaint.setStrokeWidth(strokeRadius);
            // Effect, style and transfer mode are reset for each stroke because the previous
            // stroke may have changed them.
            fillPaint.setPathEffect(null);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setXfermode(null);

            fillPaint.setColor(color);
            if (points.get(0).editType == 1) {
                fillPaint.setXfermode(xfermode);
            } else if (points.get(0).editType != 0) {
                if (points.get(0).editType == 2) {
                    // 正在绘制的最后一笔显示为虚线轮廓
                    if (touching && j == strokes.size() - 1) {
                        fillPaint.setStrokeWidth(strokeMargin);
                        fillPaint.setPathEffect(dashEffect);
                    } else {
                        fillPaint.setStyle(Paint.Style.FILL);
                    }
                } else if (points.get(0).editType == 3) {
                    fillPaint.setColor(colorAlt);
                }
            }
            if (drawMode == 0) {
                // Guards against strokes and paths getting out of step until the next rebuild.
                if (j < paths.size()) {

                    canvas.drawPath(paths.get(j), fillPaint);
                }
            } else if (drawMode == 1) {
                // 只画出 editType 不为 3 的路径
                if (points.get(0).editType != 3) {
                    if (j < paths.size()) {
                        canvas.drawPath(paths.get(j), fillPaint);
                    }
                }
            } else if (drawMode == 2) {
                if (points.get(0).editType == 3) {
                    if (j < paths.size()) {
                        canvas.drawPath(paths.get(j), fillPaint);
                    }
                }
            }
        }

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    public void setEditType(int editType) {
        if (this.editType == editType) {
            return;
        }
        this.lastEditType = this.editType;
        this.editType = editType;
    }

    /**
     * 设置画笔半径（按当前缩放换算，最小为 1）
     *
     * @param radius 半径
     */
    public void setRadius(float radius) {
        // Dividing by the view scale keeps the on-screen width equal to the request. Example: at
        // scale 2 a request of 40 stores 20. The minimum is 1.
        this.radius = radius / getScaleX();

        if (this.radius <= 1) {
            this.radius = 1;
        }
    }



    public void setScale(float scale) {
        // The on-screen width is captured before the scale changes and reapplied after it; for
        // example, radius 20 at scale 2 becomes 10 after setScale(4).
        float lastRadius = radius * getScaleX();

        setScaleX(scale);
        setScaleY(scale);

        setRadius(lastRadius);
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    /**
     * Read by onDraw, where 1 stops drawing.
     */
    public int state = 0;
}
