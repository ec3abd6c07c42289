/*
 * Base class for the billing dialogs. It keeps a layout resource and two flags from the
 * constructor, then in onCreate sets that layout as content, applies the outside-touch flag and
 * installs a key listener. Subclasses call super.onCreate first and only then look up their views,
 * because findViewById needs the content view set here.
 */
package com.prilaren.billing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.prilaren.resources.StyleIds;

public class BaseDialog extends Dialog {

    private int layoutRes;
    private boolean cancelOnTouchOutside;
    private boolean cancelOnBackKey;

    public BaseDialog(Context context, int layoutRes, boolean cancelOnTouchOutside, boolean cancelOnBackKey) {
        this(context, layoutRes, cancelOnTouchOutside, cancelOnBackKey, StyleIds.CommonDialog);
    }

    public BaseDialog(Context context, int layoutRes, boolean cancelOnTouchOutside,
                      boolean cancelOnBackKey, int themeResId) {
        super(context, themeResId);
        this.layoutRes = layoutRes;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        this.cancelOnBackKey = cancelOnBackKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        setCanceledOnTouchOutside(cancelOnTouchOutside);

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the event. With cancelOnBackKey set, a back-key release
                // is swallowed, so the dialog's own back handling does not run for it; key-down
                // events and all other keys pass through.
                return cancelOnBackKey && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
    }
}
