/*
 * Shows a purchase-success notice with cancel and confirm buttons. Each click first calls the
 * matching View.OnClickListener, if one is set, with the clicked view, and then always dismisses
 * the dialog.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;

public class PurchaseSuccessDialog extends SafeDialog {


    /**
     * Public, and also settable through the setters below, which return this so calls can be
     * chained before show().
     */
    public View.OnClickListener okListener;
    public View.OnClickListener cancelListener;

    public PurchaseSuccessDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public PurchaseSuccessDialog setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public PurchaseSuccessDialog setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase_success);
        ButterKnife.bind(this);
    }


    /**
     * Both buttons share this handler; the id of the clicked view picks the listener.
     */
    @OnClick({R.id.btn_cancel, R.id.btn_sure})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:

                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                // Dismissal happens after the listener runs, whether or not a listener was set.
                dismiss();

                break;
            case R.id.btn_sure:

                if (okListener != null) {
                    okListener.onClick(view);
                }
                dismiss();
                break;
        }
    }
}
