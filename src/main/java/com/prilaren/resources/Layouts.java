package com.prilaren.resources;

import com.brivolia.touchretouch.cn.R;

/**
 * Layouts of the feedback screens. They have no fixed number in LayoutIds, so these are the app's R
 * values (still compile-time constants).
 */
public final class Layouts {
    public static final int activity_refund_process = R.layout.activity_refund_process;
    public static final int item_refund_progress = R.layout.item_refund_progress;
}
