/*
 * Shows a fixed-size tips popup, 135 by 58 dp, inflated from the alter-tips layout, and passes
 * every dismissal on to an optional listener. The popup is focusable and outside-touchable and has
 * a non-null transparent background, so a tap outside or the back key closes it, and that close
 * also reaches the listener.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.PopupWindow;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class AlterTipsPopup extends PopupWindow {
    /**
     * May be null; dismiss() then only closes the window.
     */
    private PopupDismissListener dismissListener;

    public AlterTipsPopup(Context context, PopupDismissListener dismissListener) {
        super(context);
        this.dismissListener = dismissListener;
        setWidth(DisplayUtils.dpToPx(135.0F));
        setHeight(DisplayUtils.dpToPx(58.0F));
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_alter_tips, null));
    }

    @Override
    public void dismiss() {
        // The window is closed before the listener runs, so the listener sees the popup already
        // gone.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.dismiss();
        }
    }

    public interface PopupDismissListener {
        void dismiss();
    }
}
