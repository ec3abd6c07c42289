// Stand-in for the maker's WeChat login, pay and purchase-record service (its server and login
// screens). Login never succeeds, payment answers failed, purchase records are empty and a
// restore finds nothing, so it never grants VIP. Logout forgets the stored user (UserPrefs).
package com.prilaren.wechatpay;

import android.app.Activity;
import android.content.Context;

import com.prilaren.billing.dialog.LogoutDialog;
import com.prilaren.utils.ContextHolder;
import com.prilaren.wechatpay.bean.WxVipItem;

import java.util.Collections;
import java.util.List;

public class RecordPanel {

    public interface RecordCallback {
        void onSuccess(List<WxVipItem> vipItems);

        void onFailure();
    }

    private static final RecordPanel instance = new RecordPanel();

    private RecordCallback callback;

    public static RecordPanel getInstance() {
        return instance;
    }

    public void init(Context context, String spName) {
    }

    public void setListener(WxPayManager.WxPayListener listener) {
        WxPayManager.getInstance().listener = listener;
    }

    /** The callback that syncVip answers; null clears it. */
    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void requestLogin(boolean isCNLogin) {
        if (listener() != null) {
            listener().onLoginFailed(isCNLogin);
        }
    }

    public void logout() {
        ContextHolder.context.getSharedPreferences("wechatpay_user", Context.MODE_PRIVATE).edit().clear().apply();
        if (listener() != null) {
            listener().onLogoutSuccess();
        }
    }

    public void confirmLogout(Activity activity) {
        new LogoutDialog(activity).setSureListener(v -> logout()).show();
    }

    public void pay(String goodsId) {
        if (listener() != null) {
            listener().onPayFailed("WeChat Pay is not available");
        }
    }

    public void restorePurchase(Activity activity) {
        sendRecords(null);
    }

    public void queryVipItems(RecordCallback callback) {
        sendRecords(callback);
    }

    public void syncVip(boolean showLoading) {
        sendRecords(callback);
    }

    /** The purchase records, always empty here, go to the listener and to callback. */
    private void sendRecords(RecordCallback callback) {
        List<WxVipItem> records = Collections.emptyList();
        if (listener() != null) {
            listener().onVipItems(records);
        }
        if (callback != null) {
            callback.onSuccess(records);
        }
    }

    private WxPayManager.WxPayListener listener() {
        return WxPayManager.getInstance().listener;
    }
}
