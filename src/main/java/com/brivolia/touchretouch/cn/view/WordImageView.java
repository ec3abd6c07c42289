package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button whose placeholder shape carries its word: the content description, drawn over
 * the image in black with a white outline, so it reads on every state colour and on the dark bars.
 * The word shrinks to fit the width.
 */
public class WordImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(textSize / 6);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) {
            return;
        }
        String text = word.toString();
        paint.setTextSize(textSize);
        float room = getWidth() - getPaddingLeft() - getPaddingRight() - textSize / 3;
        float width = paint.measureText(text);
        if (width > room) {
            paint.setTextSize(textSize * room / width);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float y = (getHeight() - metrics.ascent - metrics.descent) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, getWidth() / 2f, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }
}
