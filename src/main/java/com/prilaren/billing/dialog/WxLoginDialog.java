/*
 * Login prompt on layout dialog7. The close button just dismisses, while the wx-login button
 * dismisses and then calls the listener set by setWxLoginListener. BillingActivity uses that
 * listener to sync VIP state.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.ViewIds;

/**
 * 计费模块-微信登录
 * 点击叉关闭弹窗，点击微信登录在关闭了弹窗后回调监听器
 */
public class WxLoginDialog extends BaseDialog {
    private TextView closeButton;
    private LinearLayout wxLoginButton;

    private View.OnClickListener wxLoginListener;

    public WxLoginDialog(Context context) {
        super(context, LayoutIds.dialog7, false, true);
    }

    /**
     * Returns this so the call can be chained before show(), as BillingActivity does.
     */
    public WxLoginDialog setWxLoginListener(View.OnClickListener listener) {
        this.wxLoginListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = findViewById(ViewIds.btn_close);
        wxLoginButton = findViewById(ViewIds.btn_wxlogin);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs with this dialog already closed; if no listener is set, the
                // button only closes it.
                dismiss();
                if (wxLoginListener != null) {
                    wxLoginListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }
}
