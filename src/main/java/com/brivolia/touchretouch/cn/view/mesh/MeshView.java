/*
 * Draws a bitmap warped by a grid of points with Canvas.drawBitmapMesh, and pans and zooms by
 * moving those points. meshPoints holds an x,y pair for each grid vertex. translate shifts every
 * vertex, applyScale scales the grid about its middle vertex, and zoomAround combines the two so
 * that a given point stays fixed. scale, transX and transY hold the current transform, and
 * saveState copies them into the saved fields. Until a subclass or caller sets bitmap and
 * meshPoints, the transform methods and drawing do nothing.
 */
package com.brivolia.touchretouch.cn.view.mesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brivolia.touchretouch.cn.util.TouchState;

import java.util.ArrayList;

public class MeshView extends View {


    public int[] pixels;
    /**
     * Row-major pixel array of width * height entries; onDraw rebuilds the bitmap from it.
     */
    public int[] pixelCopy;


    public int meshColumns = 120;     //网格的列数
    public int meshRows = 120;        //网格的行数
    /**
     * Computed once from the starting sizes, 121 * 121 = 14641, so it must be recomputed whenever
     * meshRows or meshColumns change.
     */
    public int pointCount = (meshRows + 1) * (meshColumns +
            1);      //网格点的总数

    public Bitmap bitmap = null;
    public float[] initialPoints;     //初始点坐标数据
    /**
     * Vertex i is stored at [2i] and [2i+1], row by row, so the array holds 2 * pointCount floats.
     */
    public float[] meshPoints;        //网格点坐标数据

    public Paint paint;

    public float scale = 1;
    public float transX = 0;
    public float transY = 0;

    public float savedScale = 1;

    public float savedTransX = 0;
    public float savedTransY = 0;


    public MeshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        new ArrayList<>();
        new ArrayList<>();
        scale = 1;
        transX = 0;
        transY = 0;
        savedScale = 1;
        savedTransX = 0;
        savedTransY = 0;

        new RectF();
        new RectF();

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }


    // 平移
    public void translate(float newTransX, float newTransY) {
        if (meshPoints == null) return;
        // The arguments are absolute offsets, and only the difference is applied. For example,
        // moving transX from 10 to 25 shifts every x by 15.
        float diffX = newTransX - transX;//偏移的差值
        float diffY = newTransY - transY;//偏移的差值
        transX = newTransX;
        transY = newTransY;
        for (int i = 0; i < pointCount; i++) {
            meshPoints[i * 2] = meshPoints[i * 2] + diffX;
            meshPoints[i * 2 + 1] = meshPoints[i * 2 + 1] + diffY;
        }
        invalidate();
    }

    // 缩放
    public void setScale(float newScale) {
        if (meshPoints == null) return;
        applyScale(newScale);
        invalidate();
    }

    // 保存当前状态
    public void saveState() {
        savedTransX = transX;
        savedTransY = transY;
        savedScale = scale;
    }


    // 以中心点为中心缩放
    public void applyScale(float newScale) {
        if (meshPoints == null) return;
        // The ratio is relative to the current scale, so going from 2 to 3 scales the grid by 1.5.
        float ratio = newScale / scale;//缩放比例
        this.scale = newScale;

        // 中心点坐标
        float x0 = meshPoints[(pointCount / 2) * 2];
        float y0 = meshPoints[(pointCount / 2) * 2 + 1];

        // 计算网格点，变换后点相对于中心点的位置
        for (int i = 0; i < pointCount; i++) {
            // 中心点跳过
            if (i == pointCount / 2) continue;

            float x = meshPoints[2 * i];
            float y = meshPoints[2 * i + 1];
            meshPoints[2 * i] = (x - x0) * ratio + x0;
            meshPoints[2 * i + 1] = (y - y0) * ratio + y0;
        }
        invalidate();
    }

    // 绕（x0,y0）进行缩放
    public void zoomAround(float newScale, float x0, float y0) {
        if (meshPoints == null) return;
        float ratio = newScale / scale;
        // 中心点坐标
        float fx = meshPoints[(pointCount / 2) * 2];
        float fy = meshPoints[(pointCount / 2) * 2 + 1];
        // 在savedTransX和savedTransY的基础上平移
        savedTransX += (fx - x0) * (ratio - 1);
        savedTransY += (fy - y0) * (ratio - 1);
        translate(transX + (fx - x0) * (ratio - 1), transY + (fy - y0) * (ratio - 1));
        // 进行放大
        applyScale(newScale);
        invalidate();
    }


    public float getCenterX() {
        return meshPoints[(pointCount / 2) * 2];
    }

    public float getCenterY() {
        return meshPoints[(pointCount / 2) * 2 + 1];
    }



    // meshPoints存的网格点坐标的数据，配合底图和绘制
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (bitmap == null || meshPoints == null || bitmap.isRecycled()) {
                return;
            }


            // When TouchState reports 3 points and a change, a new bitmap is built from pixelCopy
            // before each draw. The bitmap width is used as the row stride, so pixelCopy must hold
            // width * height values.
            if (TouchState.getInstance().getPointCount() == 3 && TouchState.getInstance().isChanged()) {
                // 重置修图像素点
                if (pixelCopy == null || pixelCopy.length <= 0 || bitmap == null) {
                    return;
                }
                bitmap = Bitmap.createBitmap(pixelCopy, 0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                // meshPoints must hold at least (meshColumns + 1) * (meshRows + 1) * 2 floats, or
                // the call throws.
                canvas.drawBitmapMesh(bitmap, meshColumns, meshRows, meshPoints, 0, null, 0, null);
            } else {
                canvas.drawBitmapMesh(bitmap, meshColumns, meshRows, meshPoints, 0, null, 0, null);
            }
        } catch (Exception e) {
            // Any failure is logged and the frame is left undrawn.
            Log.e("MeshView", "onDraw failed", e);
        }
    }


}
