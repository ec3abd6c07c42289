/*
 * Base for the app's dialogs. It makes show and dismiss do nothing when the dialog is already in
 * the wanted state, or when its context is an Activity that is finishing or destroyed. Anything
 * those calls throw is caught and logged. As a result, calling dismiss from several paths, or show
 * after the Activity has ended, does not crash.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class SafeDialog extends Dialog {
    /**
     * Kept for the Activity state check; any other kind of context skips that check.
     */
    private Context context;

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void dismiss() {
        try {
            if (!isShowing()) {
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }
            super.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            if (isShowing()) {
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }
            super.show();
        } catch (Throwable e) {
            Log.e("出错了", "show: " + e.getMessage());
            e.printStackTrace();
        }

    }
}
