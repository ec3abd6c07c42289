/*
 * Blends a control-point curve from the identity toward targetYs by intensity and derives monotone
 * cubic tangents for it. Points, tangents and intensity are uploaded as shader uniforms on every
 * draw. Before the base draw, the input is blurred by a GlBlurFilter into a texture that is handed
 * to the base class through its textureId field. Lifecycle calls are forwarded to the blur filter.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

/**
 * Tone curve filter. xs, ys and ms describe a curve through the control points; they are uploaded
 * on each draw alongside a blurred copy of the input, made again when the input texture or the
 * output size changes.
 */
public class VibrancePubFilter extends BitmapFilter {

    /**
     * Input levels of the seven control points, on a 0 to 255 scale. They must be strictly
     * increasing, because computeSpline divides by the gaps between them.
     */
    private float[] xs = {0, 1f, 2, 10, 92, 220, 255};
    private float[] ys = {0, 1f, 5, 10, 92, 220, 255};
    /**
     * Output levels reached at intensity 1; ys holds the blend for the current intensity.
     */
    private float[] targetYs = {0, 1f, 5, 10, 200, 235, 255};

    /**
     * Holds one tangent per control point once computeSpline has run, which replaces it with an
     * array of xs.length entries.
     */
    private float[] slopes = {1f, 1f, 1f, 1f, 1f, 1f};

    private float intensity;

    private int smoothTextureId = 0;
    private int smoothSourceId = 0;
    private int xsLocation;
    private int ysLocation;
    private int msLocation;
    private int intensityLocation;
    private GlBlurFilter blurFilter;
    private FrameBuffer frameBuffer;

    public VibrancePubFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.filter_vibrance_pub_fs));
        drawToScreen = false;
        blurFilter = new GlBlurFilter(2f);
        blurFilter.drawToScreen = false;
        frameBuffer = new FrameBuffer();
    }

    /**
     * Computes monotone cubic Hermite tangents. It takes a secant slope per segment, averages them
     * at interior points and uses one-sided slopes at the ends. It then zeroes the tangents around
     * flat segments and rescales them where they would overshoot. x and y must have the same
     * length, at least two.
     */
    private void computeSpline(float[] x, float[] y) {
        int n = x.length;
        float[] m = new float[n];
        float[] delta = new float[n];

        for (int i = 0; i < n - 1; i++) {
            // Secant slope of segment i; for the curve at intensity 1, the points (2,5) and
            // (10,10) give 5/8 = 0.625.
            delta[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
            if (i > 0) {
                m[i] = (delta[i - 1] + delta[i]) / 2.0f;
            }
        }

        // End points have only one neighbouring segment, so they take its secant directly.
        m[0] = delta[0];
        m[n - 1] = delta[n - 2];

        int[] idxs = new int[n];
        int cnt = 0;
        for (int i = 0; i < n - 1; i++) {
            if (delta[i] == 0.0f) {
                idxs[cnt] = i;
                cnt += 1;
            }
        }

        int idx;
        for (int i = 0; i < cnt; i++) {
            idx = idxs[i];
            // 水平区间两端的切线置 0
            m[idx + 1] = 0.0f;
            m[idx] = 0.0f;
        }

        float[] alphas = new float[n];
        float[] betas = new float[n];
        float[] thos = new float[n];
        float[] taos = new float[n];

        for (int i = 0; i < n - 1; i++) {
            // For a flat segment, delta is 0 and both tangents are 0, so alpha and beta are NaN.
            // NaN fails the > 9 test below, so such segments are never rescaled.
            alphas[i] = m[i] / delta[i];
            betas[i] = m[i + 1] / delta[i];
            thos[i] = (float) Math.pow(alphas[i], 2) + (float) Math.pow(betas[i], 2);
            taos[i] = 3.0f / (float) Math.sqrt(thos[i]);
        }

        // 切线过大时按比例缩小，保持曲线单调
        int[] cnt2idxs = new int[n];
        cnt = 0;
        for (int i = 0; i < n - 1; i++) {
            // A value of alpha² + beta² above 9 lies outside the circle of radius 3, and scaling
            // by tau = 3 / sqrt(tho) puts it back on that circle. At intensity 1, segment 2 has
            // alpha 3.7 and beta about 2.35, giving tho about 19.2 and tau about 0.684, so its
            // tangents become about 1.58 and 1.01.
            if (thos[i] > 9.0f) {
                cnt2idxs[cnt] = i;
                cnt += 1;
            }
        }

        // Rescaling runs in index order using alphas and betas computed beforehand, so if two
        // neighbouring segments both qualify, the later one sets their shared tangent.
        for (int i = 0; i < cnt; i++) {
            idx = cnt2idxs[i];
            m[idx] = alphas[idx] * taos[idx] * delta[idx];
            m[idx + 1] = betas[idx] * taos[idx] * delta[idx];
        }

        // Stores the arrays themselves; when called from applyIntensity, xs and ys are already
        // these arrays, so only slopes changes.
        xs = x;
        ys = y;
        slopes = m;
    }

    private void applyIntensity(float intensity) {
        // A negative intensity keeps the curve and tangents from the last non-negative call and
        // changes only the intensity uniform.
        if (intensity >= 0f) {
            for (int i = 0; i < ys.length; ++i) {
                // Linear blend: 0 gives ys equal to xs and 1 gives targetYs. At 0.5, the point at
                // 92 maps to 92 + (200 - 92) * 0.5 = 146.
                ys[i] = xs[i] + (targetYs[i] - xs[i]) * intensity;
            }
            computeSpline(xs, ys);
        }
        // glUniform calls act on the program currently in use, so these uploads run in the draw
        // path and not in setProgress.
        GLES20.glUniform1fv(xsLocation, xs.length, xs, 0);
        GLES20.glUniform1fv(ysLocation, ys.length, ys, 0);
        GLES20.glUniform1fv(msLocation, slopes.length, slopes, 0);

        GLES20.glUniform1f(intensityLocation, intensity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{smoothTextureId}, 0);
        blurFilter.destroy();
        if (frameBuffer != null) {
            frameBuffer.release();
        }
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The blur runs again whenever the input texture changes or the output size was changed;
        // otherwise the previous blur is reused.
        if (smoothTextureId == 0 || smoothSourceId != textureId) {
            // The blur filter returns the texture it rendered into; that id is the cache, and
            // smoothSourceId records which input it came from.
            smoothTextureId = blurFilter.onDrawFrame(textureId, vertexBuffer, textureBuffer);
            smoothSourceId = textureId;
        }
        this.textureId = smoothTextureId;
        return super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    protected void onDrawArraysPre() {
        applyIntensity(intensity);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The first log shows the previous locations (0 on the first init) and the second shows
        // the fresh ones; -1 means the shader has no active uniform of that name.
        Log.e("VibrancePubFilter", "onInit: 初始化前 " + xsLocation + "  " + ysLocation + "  " + msLocation + "  " + intensityLocation);
        xsLocation = GLES20.glGetUniformLocation(getProgram(), "xs");
        ysLocation = GLES20.glGetUniformLocation(getProgram(), "ys");
        msLocation = GLES20.glGetUniformLocation(getProgram(), "ms");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        Log.e("VibrancePubFilter", "onInit: 初始化后 " + xsLocation + "  " + ysLocation + "  " + msLocation + "  " + intensityLocation);
        blurFilter.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        blurFilter.onInitialized();
    }

    @Override
    public void onOutputSizeChanged(int outWidth, int outHeight) {
        super.onOutputSizeChanged(outWidth, outHeight);
        blurFilter.onOutputSizeChanged(outWidth, outHeight);
        // Zero forces the blur to be redrawn at the new size on the next frame, even if the input
        // texture id is unchanged.
        smoothTextureId = 0;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // The curve is rebuilt from this value on the next draw, not here.
        intensity = range(progress, -1f, 1f);
    }

}
