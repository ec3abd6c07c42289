/*
 * Builds the four corner coordinates of a square region centred on a stored touch point, sized 50
 * dp divided by the zoom, then hands them to FrameUtils.normalizeCoords with the framebuffer size.
 * setCenter stores the point and draw builds the quad into the shared vertices array.
 */
package com.brivolia.touchretouch.cn.edit;

import android.util.Log;

import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;

public class MagnifierHelper {
    public static MagnifierHelper instance = new MagnifierHelper();

    public float[] centerPoint = new float[2];
    public float[] halfSize = {
            DisplayUtils.dpToPx(50),
            DisplayUtils.dpToPx(50)
    };
    /**
     * Four x,y pairs, filled by draw.
     */
    public float[] vertices = new float[8];

    public void draw(int width, int height, boolean highQuality, float zoom) {
        buildQuad(centerPoint, vertices, width, height, highQuality, zoom);
    }

    public void buildQuad(float[] centerPtF, float[] vertices, int fboWidth, int fboHeight, boolean isOther, float zoom) {
        // The half side shrinks as zoom grows: if 50 dp is 150 px and zoom is 2, the half side is
        // 75 px, so a centre of (400, 300) spans x 325 to 475 and y 225 to 375.
        float halfSizeW = 1.0f * DisplayUtils.dpToPx(50) / zoom;
        float halfSizeH = halfSizeW;
        float cx = centerPtF[0];
        float cy = centerPtF[1];
        // Both branches list the left corners first, then the right; isOther only swaps which y
        // comes first in each pair, flipping the quad vertically.
        if (!isOther) {
            vertices[0] = cx - halfSizeW;
            vertices[1] = cy - halfSizeH;
            vertices[2] = cx - halfSizeW;
            vertices[3] = cy + halfSizeH;
            vertices[4] = cx + halfSizeW;
            vertices[5] = cy - halfSizeH;
            vertices[6] = cx + halfSizeW;
            vertices[7] = cy + halfSizeH;
        } else {
            vertices[0] = cx - halfSizeW;
            vertices[1] = cy + halfSizeH;
            vertices[2] = cx - halfSizeW;
            vertices[3] = cy - halfSizeH;
            vertices[4] = cx + halfSizeW;
            vertices[5] = cy + halfSizeH;
            vertices[6] = cx + halfSizeW;
            vertices[7] = cy - halfSizeH;
        }
        FrameUtils.normalizeCoords(vertices, fboWidth, fboHeight);
    }

    public void setCenter(float x, float y) {
        centerPoint[0] = x;
        centerPoint[1] = y;
        Log.d("MagnifierHelper", "setCenterF: 中心点 (" + x + "," + y + ")");
    }
}
