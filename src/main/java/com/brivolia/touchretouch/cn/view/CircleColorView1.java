/*
 * Draws a circle centred in the view with a ring in strokeColor, taking its diameter from the
 * smaller side on each size change; onClick reports this view to listener when one is set.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class CircleColorView1 extends View implements View.OnClickListener {

    //色值 用int来表示
    public int fillColor = 0xFFFFFFFF;
    /**
     * 0 is fully transparent ARGB, so by default no ring shows.
     */
    public int strokeColor = 0;
    /**
     * Given in dp and converted to pixels each time the view is drawn.
     */
    public int strokeWidth = 2;
    public int diameter;
    private int width, height;
    public ColorSelectedListener1 listener;

    private Paint paint;

    public CircleColorView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (null == paint) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2f, height / 2f, diameter / 2f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(DisplayUtils.dpToPx(strokeWidth));
        // The ring's radius is pulled in by half the stroke width so the stroke's outer edge meets
        // the fill's edge; for example, a 2 dp stroke is centred 1 dp inside.
        canvas.drawCircle(width / 2f, height / 2f, diameter / 2f - DisplayUtils.dpToPx(strokeWidth) / 2f, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        diameter = Math.min(w, h);
        width = w;
        height = h;
    }

    public void setRadius(int radius) {
        setSize(radius * 2);
    }

    public void setSize(int size) {
        // Affects drawing only, not layout, and the next onSizeChanged overwrites it with the
        // smaller side.
        this.diameter = size;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(this);
        }
    }


    public interface ColorSelectedListener1 {
        void onColorSelected(CircleColorView1 colorView);
    }
}
