/*
 * Draws a disc filled with a radial gradient of one fixed colour. The colour is solid from the
 * centre out to a stop set by hardness, then fades to fully transparent at the rim, and opacity
 * sets the alpha of the solid part. The gradient depends on the view's size, so setGradient reruns
 * on each size change and in every setter. setSize also replaces the layout params with new ones
 * of the same kind, and onClick reports this view to listener when one is set.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class CircleGradientColorView extends View implements View.OnClickListener {

    public static int DEFAULT_SIZE;

    static {
        DEFAULT_SIZE = DisplayUtils.dpToPx(34);
    }

    public int size;
    public int diameter;
    /**
     * Hardness 0 puts the stop between solid and fade at 0.6 of the radius, and hardness 1 puts it
     * at 1.0.
     */
    private float hardness = 0.7f;
    /**
     * Multiplied by 255 to form the alpha of the solid colour.
     */
    private float opacity = 1.0f;
    private Paint paint;
    public GradientColorSelectedListener listener;

    public CircleGradientColorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        size = DisplayUtils.dpToPx(34);
        diameter = size;

        initPaint();
        setGradient();
    }

    /**
     * Inputs for the three-stop gradient, refilled on each setGradient call.
     */
    int[] colors = new int[3];
    float[] stops = new float[3];
    RadialGradient gradient;

    /**
     * The gradient is laid out on the real width and height once the view has them, as onDraw
     * uses; before that it falls back to a diameter-square view.
     */
    private void setGradient() {
        // The halving is integer division, so an odd size loses half a pixel, as in onDraw.
        float centerX = (getWidth() > 0 ? getWidth() : diameter) / 2;
        float centerY = (getHeight() > 0 ? getHeight() : diameter) / 2;
        // The radius follows the width only, so in a view wider than it is tall, the disc is cut
        // off at the top and bottom.
        float radius = (getWidth() > 0 ? getWidth() : diameter) / 2 + 0;
        // RadialGradient rejects a radius of zero or less, so each value falls back to 1 when the
        // view has no size yet and diameter is 0.
        centerX = centerX <= 0 ? 1 : centerX;
        centerY = centerY <= 0 ? 1 : centerY;
        radius = radius <= 0 ? 1 : radius;

        int pureColor = 0xddff00;
        // The shift binds before the |, so the alpha byte lands in the top bits: opacity 1 gives
        // alpha 255, and opacity 0.5 gives (int) 127.5 = 127.
        int alphaColor = pureColor | (int) (opacity * 255) << 24;       //color 的前两位是透明度
        float hardnessCoeff = 0.4f;
        float hardnessOffset = 0.6f;
        // The default hardness of 0.7 gives 0.4 * 0.7 + 0.6 = 0.88.
        float hardnessStop = hardnessCoeff * hardness + hardnessOffset;
        colors[0] = alphaColor;
        colors[1] = alphaColor;
        // Uses the same RGB with alpha 0, so the fade ends fully transparent at the rim, and CLAMP
        // keeps it transparent beyond.
        colors[2] = 0xddff00;
        stops[0] = 0;
        stops[1] = hardnessStop;
        stops[2] = 1;
        gradient = new RadialGradient(centerX, centerY, radius, colors, stops, Shader.TileMode.CLAMP);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == gradient || null == paint) return;
        canvas.drawColor(Color.TRANSPARENT);
        paint.setShader(gradient);
        // Uses the same integer halving as setGradient, so the drawn disc and the gradient share
        // their centre and radius.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setGradient();
    }

    public void setRadius(int radius) {
        setSize(radius * 2);
    }

    public void setHardness(float hardness) {
        this.hardness = hardness;
        Log.e("CircleGradientColorView", "setHardness: " + this.hardness);
        // The existing gradient holds the old colours and stops, so it has to be rebuilt before
        // invalidate can show the change.
        setGradient();
        invalidate();
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        Log.e("CircleGradientColorView", "setOpacity: " + this.opacity);
        setGradient();
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(this);
        }
    }


    public void setSize(int size) {
        if (size == 0) {
            size = DEFAULT_SIZE;
        }
        this.size = size;
        diameter = this.size;


        ViewGroup.LayoutParams lastLayoutParams = getLayoutParams();

        if (lastLayoutParams != null && lastLayoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(diameter, this.size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);

        } else if (lastLayoutParams != null && lastLayoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(diameter, this.size);
            setLayoutParams(layoutParams);

        } else if (lastLayoutParams != null && lastLayoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(diameter, this.size);
            setLayoutParams(layoutParams);

        } else if (lastLayoutParams == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(diameter, this.size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);
        }

        // Built with the current width, which still reflects the old size; onSizeChanged rebuilds
        // the gradient once layout applies the new params.
        setGradient();
        // postInvalidate works from threads other than the UI thread as well.
        postInvalidate();
    }

    public interface GradientColorSelectedListener {
        void onColorSelected(CircleGradientColorView colorView);
    }
}
