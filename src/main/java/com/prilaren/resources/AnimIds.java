package com.prilaren.resources;

import com.brivolia.touchretouch.cn.R;

/**
 * Animations of the billing dialogs, as the app's R values.
 */
public final class AnimIds {
    public static final int loading_animation = R.anim.loading_animation;
}
