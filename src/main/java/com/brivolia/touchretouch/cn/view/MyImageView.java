package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView the editors stack under and over their GL view for the picture and the compare
 * image; the screens only set its bitmap, size, scale, translation and visibility.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
