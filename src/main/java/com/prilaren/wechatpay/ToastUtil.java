/*
 * Shows short toasts; ContextHolder.context must be set before the first call.
 */
package com.prilaren.wechatpay;

import android.widget.Toast;

import com.prilaren.utils.ContextHolder;

public class ToastUtil {

    public static void show(String text) {
        Toast.makeText(ContextHolder.context, text, Toast.LENGTH_SHORT).show();
    }
}
