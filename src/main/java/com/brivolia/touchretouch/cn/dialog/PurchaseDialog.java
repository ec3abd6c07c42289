/*
 * Shows a two-button purchase prompt whose buttons run ActionListeners supplied by the caller.
 * Each button either hands control to its listener or, when none is set, closes the dialog.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;

public class PurchaseDialog extends SafeDialog {
    private ActionListener okListener;
    private ActionListener cancelListener;

    public PurchaseDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public void setCancelListener(ActionListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOkListener(ActionListener okListener) {
        this.okListener = okListener;
    }

    /**
     * When a listener is set, this click does not dismiss the dialog.
     */
    @OnClick(R.id.btnCancel)
    void clickCancel() {
        if (cancelListener != null) {
            cancelListener.onAction();
        } else {
            dismiss();
        }
    }

    /**
     * Same rule as cancel: the dialog closes only when no ok listener has been set.
     */
    @OnClick(R.id.btnOk)
    void clickOk() {
        if (okListener != null) {
            okListener.onAction();
        } else {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase);
        ButterKnife.bind(this);
    }


    /**
     * Single-method callback used for both buttons.
     */
    public interface ActionListener {
        void onAction();
    }
}
