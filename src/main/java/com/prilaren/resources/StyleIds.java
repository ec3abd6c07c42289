package com.prilaren.resources;

import com.brivolia.touchretouch.cn.R;

/**
 * Dialog themes of the billing module, as the app's R values.
 */
public final class StyleIds {
    public static final int CommonDialog = R.style.CommonDialog;
}
