/*
 * Hosts the purchase-check flow and picks which billing dialog to show. On each resume after the
 * first, it shows LoadingDialog2 and registers a RecordPanel callback. The callback hands its
 * result to UiThreadHelper.runOnUiThread, and that result leads either to the unlock path or to an
 * InfoDialog. The public needLoading flag is shared with the purchase fail and error dialogs,
 * which clear it before opening feedback so the next resume skips the check.
 */
package com.prilaren.billing.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prilaren.wechatpay.RecordPanel;
import com.prilaren.wechatpay.UiThreadHelper;
import com.prilaren.wechatpay.UserPrefs;
import com.prilaren.wechatpay.bean.WxVipItem;

import java.util.List;

public class BillingActivity extends Activity {
    /**
     * False on the first onResume, so no check runs then. onResume sets it to true afterwards, and
     * syncVipState or the feedback buttons reset it.
     */
    public boolean needLoading = false;

    public void showUnlockDialog(String productName) {
        // With no stored token the user gets the success dialog, whose close button leads to
        // WxLoginDialog and whose login button syncs VIP state. With a token only ConfirmDialog is
        // shown.
        if (TextUtils.isEmpty(UserPrefs.getInstance().getToken())) {
            PurchaseSuccessDialog2 dialog = new PurchaseSuccessDialog2(this, productName);
            dialog.setCloseListener(v -> {
                new WxLoginDialog(BillingActivity.this)
                        .setWxLoginListener(v2 -> {
                            syncVipState(false);
                        })
                        .show();
            });
            dialog.setWxLoginListener(v -> {
                syncVipState(false);
            });
            dialog.show();
        } else {
            new ConfirmDialog(BillingActivity.this)
                    .show();
        }
    }

    /**
     * Passes showLoading to RecordPanel.syncVip and clears needLoading; both callers in this class
     * pass false.
     */
    public void syncVipState(boolean showLoading) {
        RecordPanel.getInstance().syncVip(showLoading);
        needLoading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Drops the callback so the RecordPanel singleton no longer refers to this activity's
        // dialogs.
        RecordPanel.getInstance().setCallback(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("BaseBillingActivity", "needloading: " + needLoading);
        if (needLoading) {
            LoadingDialog2 loadingDialog = new LoadingDialog2(this);
            loadingDialog.show();
            RecordPanel.getInstance().setCallback(new RecordPanel.RecordCallback() {
                @Override
                public void onSuccess(List<WxVipItem> vipItems) {
                    UiThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // A null or empty list only closes the loader. One or more items open
                            // the unlock path with a null name, which PurchaseSuccessDialog2 shows
                            // with its generic updated title.
                            if (vipItems != null && vipItems.size() != 0) {
                                // 订阅成功
                                showUnlockDialog(null);
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    UiThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            new InfoDialog(BillingActivity.this)
                                    .show();
                        }
                    });
                }
            });
        } else {
            RecordPanel.getInstance().setCallback(null);
        }
        // Set after the check, so every later resume runs it unless syncVipState or a feedback
        // button clears the flag first.
        needLoading = true;
    }
}
