/*
 * Assigns TipsPermissionDialog's llMain field from the ll_main view found under a source view, and
 * clears that field again on unbind.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class TipsPermissionDialog_ViewBinding implements Unbinder {

    private TipsPermissionDialog target;

    public TipsPermissionDialog_ViewBinding(TipsPermissionDialog target, View source) {
        this.target = target;

        target.llMain = Utils.findRequiredViewAsType(source, R.id.ll_main, "field 'llMain'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        TipsPermissionDialog target = this.target;
        // Because target is nulled on the first call, a second unbind throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.llMain = null;
    }
}
