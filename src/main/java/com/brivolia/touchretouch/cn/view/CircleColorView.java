/*
 * Draws a circle filled with color and outlined in borderColor, within an area set by diameter and
 * size. setSize changes those fields and replaces the view's layout params with new ones of the
 * same kind, so the parent lays the view out at the new size. onClick reports this view to
 * listener when one is set.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class CircleColorView extends View implements View.OnClickListener {

    /**
     * Holds 34 dp in pixels, computed once when the class loads; setSize uses it when given 0.
     */
    public static int DEFAULT_SIZE;

    static {
        DEFAULT_SIZE = DisplayUtils.dpToPx(34);
    }

    /**
     * size is the height and diameter the width of the area the circle is drawn in; setSize keeps
     * them equal.
     */
    public int size;
    public int diameter;

    public int color;

    public int borderColor;

    public int borderWidth;

    private Paint paint;
    public boolean hasPadding;

    public ColorSelectedListener listener;

    public CircleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        size = DisplayUtils.dpToPx(34);
        diameter = size;
        color = 0xFFFFFFFF;
        borderColor = 0xFF999999;
        borderWidth = 1;

        hasPadding = false;

        paint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (null == paint) {
            paint = new Paint();
        }

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(8);

        // The centre and radius use integer halves, so an odd size of 35 gives centre 17 and
        // radius 17.
        canvas.drawCircle(diameter / 2, size / 2, diameter / 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        // The border radius is one pixel smaller, so the default 1-pixel stroke, which is centred
        // on the path, lies inside the edge of the fill.
        canvas.drawCircle(diameter / 2, size / 2, diameter / 2 - 1, paint);
    }

    public void setRadius(int radius) {
        setSize(radius * 2);
    }

    public void setSize(int size) {
        if (size == 0) {
            size = DEFAULT_SIZE;
        }
        if (hasPadding) {
            // Padding adds 8 dp to both size and diameter.
            diameter = this.size = size + DisplayUtils.dpToPx(8);

        } else {
            diameter = this.size = size;
        }

        // The new params are built from scratch, so margins and other settings on the old ones are
        // not carried over. Params of any other type are left as they are, and then only the drawn
        // circle changes.
        ViewGroup.LayoutParams lastLayoutParams = getLayoutParams();

        if (lastLayoutParams != null && lastLayoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(diameter, this.size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);

        } else if (lastLayoutParams != null && lastLayoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(diameter, this.size);
                    setLayoutParams(layoutParams);

        }else if (lastLayoutParams != null && lastLayoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(diameter, this.size);
            setLayoutParams(layoutParams);

        } else if (lastLayoutParams == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(diameter, this.size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);
        }
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(this);
        }
    }


    public interface ColorSelectedListener {
        void onColorSelected(CircleColorView colorView);
    }
}
