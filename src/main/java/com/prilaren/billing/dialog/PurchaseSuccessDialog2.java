/*
 * Success notice that BillingActivity shows when no login token is stored. onCreate builds a title
 * from the product name or a generic purchase-updated string and wires a close button and a
 * wx-login button. Both buttons dismiss first and then call their listeners; BillingActivity uses
 * these to open WxLoginDialog or to sync VIP state.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.StringIds;
import com.prilaren.resources.ViewIds;

/**
 * 购买成功后 / 检测到了内购时的提示弹窗
 * 无token时弹出
 */
public class PurchaseSuccessDialog2 extends BaseDialog {
    /**
     * Used for the string lookups in onCreate.
     */
    private Context context;
    private TextView closeButton;
    private LinearLayout wxLoginButton;
    private TextView titleView;
    private TextView tipsView;

    private String productName;
    private View.OnClickListener closeListener;
    private View.OnClickListener wxLoginListener;

    public PurchaseSuccessDialog2(Context context, String productName) {
        super(context, LayoutIds.dialog6, false, true);
        this.context = context;
        this.productName = productName;
    }

    public PurchaseSuccessDialog2 setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    public PurchaseSuccessDialog2 setWxLoginListener(View.OnClickListener listener) {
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
                // Dismissing before the callback means the dialog opened by the close listener
                // appears after this one has closed.
                dismiss();
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
            }
        });
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (wxLoginListener != null) {
                    wxLoginListener.onClick(v);
                }
            }
        });

        titleView = findViewById(ViewIds.tvTitle);
        tipsView = findViewById(ViewIds.tvTips);
        // An empty or null name gives the generic title. Otherwise the name is passed as the
        // format argument of purchase_success_unlock. In both branches the tips text is the title
        // followed by no_purchase_detected_tips_2. For example, showUnlockDialog(null) after a
        // successful check takes the first branch.
        if (TextUtils.isEmpty(productName)) {
            String title = context.getString(StringIds.purchase_info_updated) + "!";
            titleView.setText(title);
            tipsView.setText(title + context.getString(StringIds.no_purchase_detected_tips_2));
        } else {
            String title = context.getString(StringIds.purchase_success_unlock, productName) + "!";
            titleView.setText(title);
            tipsView.setText(title + context.getString(StringIds.no_purchase_detected_tips_2));
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
