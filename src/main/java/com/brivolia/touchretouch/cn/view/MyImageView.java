package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editors' picture view: an ImageView placed and transformed by its screen (layout params,
 * scale, translation).
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
