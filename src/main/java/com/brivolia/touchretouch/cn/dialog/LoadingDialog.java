/*
 * Shows a modal loading indicator that back presses and outside touches cannot dismiss. onCreate
 * binds the views, hides the tip text and starts the indicator. show() and dismiss() also switch
 * the indicator's visibility along with the dialog's own.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brivolia.touchretouch.cn.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LoadingDialog extends SafeDialog {

    @BindView(R.id.loadingView)
    AVLoadingIndicatorView loadingView;
    @BindView(R.id.tvTips)
    TextView tvTips;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void startLoading() {
        tvTips.setVisibility(View.GONE);
        loadingView.show();
    }

    @Override
    public void dismiss() {
        // loadingView is still null if dismiss() is called before the first show, because the
        // views are bound in onCreate.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        ButterKnife.bind(this);
        startLoading();
    }

    @Override
    public void show() {
        // Dialog.show() runs onCreate on first use, so the bound view exists only after this call.
        super.show();
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}
