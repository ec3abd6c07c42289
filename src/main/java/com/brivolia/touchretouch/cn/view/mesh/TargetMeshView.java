/*
 * Fits a bitmap inside the view, keeping its aspect ratio and centering it, then builds the mesh
 * grid over the fitted rectangle and resets pan and zoom. setBitmap stores the bitmap and calls
 * rebuildMesh(false). rebuildMesh(true) keeps the grid and only refreshes the pixel snapshots. The
 * grid has 2 × 2 cells when TouchState reports visible and 120 × 120 cells otherwise. The view
 * must already be laid out, because its width and height set the fit.
 */
package com.brivolia.touchretouch.cn.view.mesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.brivolia.touchretouch.cn.util.TouchState;

public class TargetMeshView extends MeshView {


    public int offsetX = 0;
    public int offsetY = 0;    // offsetX与offsetY是根据图片缩放计算出来的，缩放后图片的左上方与原图片左上角的差值，也是网格左上角横纵坐标

    public float left;
    public float top;
    public float right;

    public int drawWidth;
    public int drawHeight;

    Paint paint2 = new Paint();


    public TargetMeshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        rebuildMesh(false);
    }

    /**
     * In undo mode the grid and transform are kept, and the pixel snapshots are retaken only when
     * TouchState reports a change. bitmap must be non-null in both modes.
     */
    public void rebuildMesh(boolean isUndoOperation) {

        if (isUndoOperation) {
            if (TouchState.getInstance().isChanged()) {
                pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                pixelCopy = pixels.clone();
            }
            invalidate();
            return;
        }

        meshRows = 120;
        meshColumns = 120;

        offsetX = 0;
        offsetY = 0;

        if (TouchState.getInstance().isVisible()) {
            meshColumns = 2;
            meshRows = 2;
        }

        // pointCount is recomputed so that the inherited loops and onDraw match the new grid; a 2
        // × 2 grid gives 9 points and 18 floats.
        pointCount = (meshRows + 1) * (meshColumns + 1);
        initialPoints = new float[pointCount * 2];
        meshPoints = new float[pointCount * 2];

        int meshWidth = this.getWidth();
        int meshHeight = this.getHeight();

        drawWidth = bitmap.getWidth();
        drawHeight = bitmap.getHeight();

        float ratio = ((float) drawWidth / drawHeight);//图片的宽高比
        // Example: a 2000 × 1000 bitmap (ratio 2) in a 1000 × 1500 view (ratio about 0.67) is
        // fitted to the width, giving 1000 × 500 with offsetY = (1500 - 500) / 2 = 500.
        if (ratio > (float) meshWidth / meshHeight) {
            drawWidth = meshWidth;//宽对齐
            drawHeight = (int) (drawWidth / ratio);//保持宽高比不变，计算出图片做完缩放后的目标尺寸
            offsetY = (meshHeight - drawHeight) / 2;//图片的左上角，对应于原图左上角，在纵坐标方向上的差值
        } else {
            drawHeight = meshHeight;//高对齐
            drawWidth = (int) (drawHeight * ratio);//保持宽高比不变，计算出图片做完缩放后的目标尺寸
            Log.d("LYH", "getFitCenterFrame: " + drawWidth);
            offsetX = (meshWidth - drawWidth) / 2;//图片的左上角，对应于原图左上角，在横坐标方向上的差值
        }

        // 计算网格点，只计算绑定到bitmap的网格点，网格的四个角对应于图片缩放后图片的四个角
        for (int i = 0, y = 0; y < meshRows + 1; y++) {
            float fy = (float) drawHeight / meshRows * y;
            for (int x = 0; x < meshColumns + 1; x++) {
                float fx = (float) drawWidth / meshColumns * x;
                initialPoints[i * 2] = meshPoints[i * 2] = fx + offsetX;
                initialPoints[i * 2 + 1] = meshPoints[i * 2 + 1] = fy + offsetY;
                i++;
            }
        }

        // pixels and pixelCopy are both width * height values, row by row. pixelCopy is the array
        // MeshView.onDraw rebuilds the bitmap from.
        if (TouchState.getInstance().isChanged()) {
            // 原始图片像素值
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // 深拷贝的一份，用来在bitmap上做像素点变换
            pixelCopy = pixels.clone();
        }


        // 新的网格点
        float[] rebuild = initialPoints.clone();
        // meshPoints gets its own copy, so later pans and zooms leave initialPoints at the fitted
        // layout.
        meshPoints = initialPoints.clone();


        // left, top and right record edges of the fitted rectangle in view coordinates.
        left = offsetX;

        top = offsetY;
        right = offsetX + drawWidth;


        // The new grid carries no transform; the saved fields are not reset here.
        scale = 1;
        transX = 0;
        transY = 0;

        // 刷新
        invalidate();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        paint2.setAntiAlias(true);
        paint2.setFilterBitmap(true);
    }


}
