/*
 * Fits a frame inside a container and centers it, either keeping its own size when it already fits
 * or scaling it to an aspect ratio. Also converts pixel coordinates to fractions of a width and
 * height. FloatRect carries results as position plus size, and SizeF holds a plain width and
 * height.
 */
package com.brivolia.touchretouch.cn.util;

import android.util.Log;

import java.io.Serializable;

public class FrameUtils {
    public static FloatRect fitCenterFrame(float containerWidth, float containerHeight, float frameWidth, float frameHeight) {
        float rectWidth;
        float rectHeight;
        // A frame that fits both ways keeps its size unscaled; otherwise it is scaled by its
        // width/height ratio. Example: container 1080x1920 with frame 500x400 stays 500x400 at x
        // 290, y 760.
        if (frameWidth <= containerWidth && frameHeight <= containerHeight) {
            rectWidth = frameWidth;
            rectHeight = frameHeight;
        } else {
            return fitCenterFrameByRatio(containerWidth, containerHeight, frameWidth / frameHeight);
        }

        float x = containerWidth / 2f - rectWidth / 2f;
        float y = containerHeight / 2f - rectHeight / 2f;
        return new FloatRect(x, y, rectWidth, rectHeight);
    }

    public static FloatRect fitCenterFrameByRatio(float containerWidth, float containerHeight, float ratio) {
        float rectWidth;
        float rectHeight;
        // A container relatively wider than the ratio is filled in height and the rect centered
        // horizontally: container 1000x500 with ratio 1 gives 500x500 at x 250.
        if (containerWidth / containerHeight > ratio) {
            rectHeight = containerHeight;
            rectWidth = rectHeight * ratio;
            Log.d("LYH", "getFitCenterFrame: " + rectWidth);
            float x = containerWidth / 2f - rectWidth / 2f;
            return new FloatRect(x, 0, rectWidth, rectHeight);
        } else {
            // Otherwise the width is filled and the rect centered vertically: container 500x1000
            // with ratio 2 gives 500x250 at y 375.
            rectWidth = containerWidth;
            rectHeight = rectWidth / ratio;
            float y = containerHeight / 2f - rectHeight / 2f;
            return new FloatRect(0, y, rectWidth, rectHeight);
        }
    }

    public static FloatRect fitCenterFrameBySize(SizeF containerSize, float ratio) {
        return fitCenterFrameByRatio(containerSize.width, containerSize.height, ratio);
    }

    public static void normalizeCoords(float[] coords, int width, int height) {
        // coords holds interleaved x,y pairs and is overwritten in place, x divided by width and y
        // by height, so (540, 960) on 1080x1920 becomes (0.5, 0.5); the array length must be even.
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = coords[i] * 1f / width;
            coords[i + 1] = coords[i + 1] * 1f / height;
        }
    }

    public static class FloatRect implements Serializable {
        public float x, y, width, height;

        public FloatRect() {
        }

        public FloatRect(FloatRect r) {
            this(r.x, r.y, r.width, r.height);
        }

        public FloatRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * The int accessors cast, truncating toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
         */
        public int xInt() {
            return (int) x;
        }

        public int yInt() {
            return (int) y;
        }

        public int wInt() {
            return (int) width;
        }

        public int hInt() {
            return (int) height;
        }

        /**
         * Equal only when all four floats match exactly.
         */
        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj != null && obj instanceof FloatRect) {
                FloatRect r = (FloatRect) obj;
                equal = x == r.x &&
                        y == r.y &&
                        width == r.width &&
                        height == r.height;
            }
            return equal;
        }

        @Override
        public String toString() {
            return String.format("[%.2f,%.2f, %.2f,%.2f]", x, y, width, height);
        }

        /**
         * Overwrites all four fields in place, reusing the instance.
         */
        public void init(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public static class SizeF implements Serializable {
        public float width;
        public float height;

        public SizeF(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public void init(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
