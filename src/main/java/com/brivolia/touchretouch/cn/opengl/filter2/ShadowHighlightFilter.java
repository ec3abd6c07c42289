/*
 * Builds a tone curve from the shadows and highlights settings and gives it to the fragment shader
 * as a one-row lookup texture on unit 1, next to the uShadows and uHighlights uniforms.
 * setProgress only stores a value, chosen by mode. Each draw runs onDrawSetup, which calls
 * updateCurve to move the inner knots and sample a Catmull-Rom spline through five knots, or a
 * straight ramp when the knots lie on the diagonal. The samples are then uploaded through
 * uploadCurve. The sample lists and the texture id persist between draws, and onDestroy deletes
 * the texture.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class ShadowHighlightFilter extends GlShaderFilter {
    private static final String fragmentShader = GlBuffers.readRawResource(R.raw.filter_shadowhighlight_fs);
    /**
     * Chooses what setProgress writes: 0 sets highlights, 1 sets shadows, and any other value
     * leaves both unchanged.
     */
    private int mode = 0;
    /**
     * Five knots each. updateCurve passes highlightKnots to fillCurve as the x coordinates and
     * shadowKnots as the y coordinates, and only changes entries 1 and 3 apart from the end fixes.
     */
    private float[] highlightKnots;
    private float[] shadowKnots;

    private int knotCount;
    private int highlightsLocation;
    private int shadowsLocation;

    /**
     * Samples per unit of x. A segment spanning 0.25 in x gets 1000 × 0.25 + 0.5 = 250 points, and
     * the straight ramp gets 1001.
     */
    private int sampleCount = 1000;
    private int textureLocation;
    private List<Float> curveX;
    private List<Float> curveY;
    /**
     * Both are replaced with 0.5 by the constructor, and 0.5 for both gives the identity curve.
     */
    public float shadows = -1.0f;
    public float highlights = -1.0f;
    /**
     * 0 or below means no texture exists yet, and uploadCurve then generates one.
     */
    private int curveTexture = 0;
    /**
     * Below 3 the curve is uploaded as 8-bit RGBA; at 3 and above it is uploaded as half-float
     * RGBA16F.
     */
    private int textureMode = 2;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ShadowHighlightFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
        this.highlightKnots = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f};
        this.shadowKnots = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f};
        this.knotCount = this.highlightKnots.length;
        this.curveX = new ArrayList();
        this.curveY = new ArrayList();

        this.highlights = 0.5f;
        this.shadows = 0.5f;
    }

    /**
     * Binds the texture for the upload and unbinds it at the end, so callers must bind it again to
     * sample it, as bindCurve does. The width is curveData.length / 4 texels, one per curve
     * sample, in a single row. New textures get linear filtering and clamp-to-edge wrapping.
     */
    private void uploadCurve(float[] curveData) {
        if (this.curveTexture <= 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            this.curveTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.curveTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.curveTexture);
        }
        // Float texture for textureMode 3 and up, otherwise 8-bit RGBA
        if (this.textureMode >= 3) {
            FloatBuffer floatBuffer = ByteBuffer.allocateDirect(curveData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuffer.put(curveData);
            ((Buffer) floatBuffer).position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, curveData.length / 4, 1, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT, floatBuffer);
        } else {
            byte[] bytes = new byte[curveData.length];
            for (int i = 0; i < curveData.length; i++) {
                // Scales and truncates: 0.5 becomes 127, and 1.0 becomes 255, which the byte cast
                // stores as -1, the same bit pattern GL reads as unsigned 255.
                bytes[i] = (byte) ((int) (curveData[i] * 255.0f));
            }
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length * 2).order(ByteOrder.nativeOrder());
            byteBuffer.put(bytes);
            ((Buffer) byteBuffer).position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bytes.length / 4, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Blends linearly from knotMin to knotMax with weight value / midpoint, clamped to 0..1. With
     * midpoint 0.5, a value of 0.25 gives the halfway point, and any value of 0.5 or more gives
     * knotMax.
     */
    private float interpolate(float value, float knotMin, float knotMax, float midpoint) {
        float fmin = Math.min(1.0f, Math.max(value / midpoint, 0.0f));
        return (knotMin * (1.0f - fmin)) + (knotMax * fmin);
    }

    private void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    private void setShadows(float shadows) {
        this.shadows = shadows;
    }

    /**
     * Uploads first, then leaves the curve bound on unit 1 and points inputImageTexture2 at that
     * unit.
     */
    private void bindCurve(float[] curveData) {
        uploadCurve(curveData);
        if (curveTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
            GLES20.glUniform1i(textureLocation, 1);
        }
    }

    // Extrapolates a point just beyond (x0, y0), away from (x1, y1)
    private float[] extrapolate(float x1, float y1, float x0, float y0) {
        float dx = x1 - x0;
        // Steps back by 1% of the knot spacing. The slope is followed only when dx is positive,
        // which is the case at the start (knot 1 minus knot 0). At the end dx is negative, so the
        // new point keeps y0. For example, knots (0,0) and (0.25,0.25) give a start point of
        // (-0.0025, -0.0025), and knots (0.75,0.75) and (1,1) give an end point of (1.0025, 1).
        float nx = x0 - (0.01f * dx);
        float ny = y0;
        if (dx > 1.0E-5f) {
            ny = y0 + (y1 - y0) / dx * (nx - x0);
        }
        return new float[]{nx, ny};
    }

    /**
     * Adds one segment per pair of neighbouring knots, using the knots before and after as control
     * points. Where knot i-1 or i+2 would fall out of range, the extrapolated points stand in.
     * Each segment gets sample points in proportion to its x span, with a minimum of 2.
     * Neighbouring segments both add their shared knot, so with even spacing four segments of 250
     * give 1000 entries.
     */
    private void fillCurve(int segmentPoints, int knotCount, float[] knotX, float[] knotY) {
        float[] startPoint = extrapolate(knotX[1], knotY[1], knotX[0], knotY[0]);
        float[] endPoint = extrapolate(knotX[knotCount - 2], knotY[knotCount - 2], knotX[knotCount - 1], knotY[knotCount - 1]);
        for (int i = 0; i < knotCount - 1; i++) {
            addSegment(Math.max((int) ((((float) segmentPoints) * (knotX[i + 1] - knotX[i])) + 0.5d), 2), i == 0 ? startPoint[0] : knotX[i - 1], i == 0 ? startPoint[1] : knotY[i - 1], knotX[i], knotY[i], knotX[i + 1], knotY[i + 1], i == knotCount + -2 ? endPoint[0] : knotX[i + 2], i == knotCount + -2 ? endPoint[1] : knotY[i + 2]);
        }
    }

    // Samples the Catmull-Rom segment between (xn1, yn1) and (xn2, yn2)
    private void addSegment(int segmentPoints, float xn0, float yn0, float xn1, float yn1, float xn2, float yn2, float xn3, float yn3) {
        float x;
        // Knot parameters start at t0 = 0 and grow by chord length to the power 0.375, so longer
        // chords get more parameter span.
        float t1 = segmentLength(0.0f, xn0, yn0, xn1, yn1);
        float t2 = segmentLength(t1, xn1, yn1, xn2, yn2);
        float t3 = segmentLength(t2, xn2, yn2, xn3, yn3);
        float span12 = t2 - t1;
        float step = span12 / segmentPoints;
        this.curveX.add(xn1);
        this.curveY.add(yn1);
        // A flat segment lying on 0 or 1 is not evaluated as a spline. It is filled with constant
        // y while x steps from xn1 by the parameter step, stopping before xn2.
        if (yn1 == yn2 && (yn1 == 0.0f || yn1 == 1.0f)) {
            for (int i = 1; i < segmentPoints - 1; i++) {
                x = (i * step) + xn1;
                if (x >= xn2) {
                    break;
                }
                this.curveX.add(x);
                this.curveY.add(yn1);
            }
        } else {
            // Barry–Goldman evaluation at parameter t. a1, a2 and the inline xn2/xn3 term
            // interpolate neighbouring points, the w6/w7 and w8/w9 pairs blend those, and w2/w3
            // blend the two results. Only interior points i = 1 to segmentPoints - 2 are computed
            // here; both ends are added as the exact knots.
            for (int i = 1; i < segmentPoints - 1; i++) {
                float t = i * step + t1;
                float span01 = t1 - 0.0f;
                float w0 = (t1 - t) / span01;
                float fromT0 = t - 0.0f;
                float w1 = fromT0 / span01;
                float a1x = w0 * xn0 + w1 * xn1;
                float a1y = w0 * yn0 + w1 * yn1;
                float toT2 = t2 - t;
                float w2 = toT2 / span12;
                float fromT1 = t - t1;
                float w3 = fromT1 / span12;
                float a2x = w2 * xn1 + w3 * xn2;
                float a2y = w2 * yn1 + w3 * yn2;
                float toT3 = t3 - t;
                float span23 = t3 - t2;
                float w4 = toT3 / span23;
                float w5 = (t - t2) / span23;
                float span02 = t2 - 0.0f;
                float w6 = toT2 / span02;
                float w7 = fromT0 / span02;
                float span13 = t3 - t1;
                float w8 = toT3 / span13;
                float w9 = fromT1 / span13;
                this.curveX.add(Float.valueOf((a1x * w6 + w7 * a2x) * w2 + (a2x * w8 + (w4 * xn2 + w5 * xn3) * w9) * w3));
                this.curveY.add(Float.valueOf(w2 * (w6 * a1y + w7 * a2y) + w3 * (w8 * a2y + w9 * (w4 * yn2 + w5 * yn3))));
            }
        }
        this.curveX.add(xn2);
        this.curveY.add(yn2);
    }

    /**
     * Returns base plus the chord length raised to 0.375; a chord of 0.25 adds about 0.595.
     */
    private float segmentLength(float base, float x0, float y0, float x1, float y1) {
        return (float) (Math.pow(Math.sqrt(Math.pow(x1 - x0, 2.0d) + Math.pow(y1 - y0, 2.0d)), 0.375f) + base);
    }

    /**
     * Requires this program to be current, because it sets uniforms with glUniform1f and binds the
     * curve for sampling. It clears the previous samples before rebuilding, so the lists hold only
     * one curve at a time.
     */
    public void updateCurve(float shadows, float highlights) {
        this.highlights = highlights;
        this.shadows = shadows;

        GLES20.glUniform1f(shadowsLocation, shadows);
        GLES20.glUniform1f(highlightsLocation, this.highlights);

        this.curveX.clear();
        this.curveY.clear();
        // shadows moves knot 1: 0 gives (0.21, 0.15), 0.5 gives (0.25, 0.25) and 1 gives (0.3,
        // 0.45). The second call of each pair only has an effect once shadows exceeds 0.5.
        this.highlightKnots[1] = interpolate(this.shadows, 0.21f, 0.25f, 0.5f);
        this.highlightKnots[1] = interpolate(this.shadows - 0.5f, this.highlightKnots[1], 0.3f, 0.5f);
        this.shadowKnots[1] = interpolate(this.shadows, 0.15f, 0.25f, 0.5f);
        this.shadowKnots[1] = interpolate(this.shadows - 0.5f, this.shadowKnots[1], 0.45f, 0.5f);
        // highlights moves knot 3: 0 gives (0.71, 0.59), 0.5 gives (0.75, 0.75) and 1 gives (0.79,
        // 0.87). x blends over the whole 0..1 range with midpoint 1.0, while y blends in two
        // halves, as knot 1 does.
        this.highlightKnots[3] = interpolate(this.highlights, 0.71f, 0.79f, 1.0f);
        this.shadowKnots[3] = interpolate(this.highlights, 0.59f, 0.75f, 0.5f);
        this.shadowKnots[3] = interpolate(this.highlights - 0.5f, this.shadowKnots[3], 0.87f, 0.5f);
        // The curve counts as identity when every knot has x equal to y within 9e-6 and the ends
        // are 0 and 1, as with the 0.5 defaults. In that case a straight ramp replaces the spline.
        boolean identity = true;
        for (int i = 0; i < this.knotCount; i++) {
            if (Math.abs(this.highlightKnots[i] - this.shadowKnots[i]) >= 9.0E-6) {
                identity = false;
            }
        }
        if (this.highlightKnots[0] != 0.0f || this.highlightKnots[this.knotCount - 1] != 1.0f) {
            identity = false;
        }
        // Separates knots 0 and 1 when both x values are 0 or both are 1, so the first segment
        // does not have zero length.
        if (this.highlightKnots[0] == 0.0f && this.highlightKnots[1] == 0.0f) {
            this.highlightKnots[1] = 0.01f;
        }
        if (this.highlightKnots[0] == 1.0f && this.highlightKnots[1] == 1.0f) {
            this.highlightKnots[0] = 0.99f;
        }
        if (!identity) {
            fillCurve(this.sampleCount, this.knotCount, this.highlightKnots, this.shadowKnots);
        } else {
            // Builds a ramp of sampleCount + 1 values, i / 1000 for i from 0 to 1000, ending at
            // about 1.
            float size = 1.0f / sampleCount;
            for (int i = 0; i <= this.sampleCount; i++) {
                this.curveY.add(Float.valueOf(i * size));
            }
        }
        // Each y sample fills the red channel of one RGBA texel, with green and blue set to 0 and
        // alpha to 1.
        float[] curveData = new float[(this.curveY.size() * 4)];
        for (int i = 0; i < this.curveY.size(); i++) {
            curveData[i * 4] = this.curveY.get(i);
            curveData[(i * 4) + 1] = 0.0f;
            curveData[(i * 4) + 2] = 0.0f;
            curveData[(i * 4) + 3] = 1.0f;
        }
        bindCurve(curveData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // glDeleteTextures ignores an id of 0. Resetting the field to 0 makes uploadCurve generate
        // a new texture next time.
        int[] textures = {this.curveTexture};
        GLES20.glDeleteTextures(1, textures, 0);
        this.curveTexture = 0;
    }

    @Override
    protected void onDrawSetup() {
        // Binds the texture from the previous draw. updateCurve then rebuilds and rebinds it from
        // the current shadows and highlights, so values stored by setProgress take effect on this
        // draw.
        if (curveTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
            GLES20.glUniform1i(textureLocation, 1);
        }
        updateCurve(shadows, highlights);
    }

    @Override
    public void onInit() {
        super.onInit();
        highlightsLocation = GLES20.glGetUniformLocation(getProgram(), "uHighlights");
        shadowsLocation = GLES20.glGetUniformLocation(getProgram(), "uShadows");
        textureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Passes the bounds 0 and 1 to range and only stores the result; the curve and uniforms
        // follow on the next draw.
        if (mode == 0) {
            setHighlights(range(progress, 0.0f, 1.0f));
        } else if (mode == 1) {
            setShadows(range(progress, 0.0f, 1.0f));
        }
    }
}
