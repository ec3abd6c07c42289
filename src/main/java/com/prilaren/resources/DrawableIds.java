package com.prilaren.resources;

import com.brivolia.touchretouch.cn.R;

/**
 * Drawables of the billing dialogs, as the app's R values.
 */
public final class DrawableIds {
    public static final int pop_image_ps = R.drawable.pop_image_ps;
    public static final int pop_image_ps1 = R.drawable.pop_image_ps1;
}
