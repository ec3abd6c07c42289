// Stand-in for the maker's WeChat login and pay service, whose server trades the WeChat code for a
// login and confirms orders. There is no such server here: login fails and no payment is
// confirmed, so no VIP is granted.
package com.prilaren.wechatpay;

import com.prilaren.wechatpay.bean.WXPayGoodsBrief;
import com.prilaren.wechatpay.bean.WxVipItem;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.List;
import java.util.Map;

public class WxPayManager {

    public interface WxPayListener {
        void onLoginSuccess(boolean isCNLogin);

        void onLoginFailed(boolean isCNLogin);

        void onLogoutSuccess();

        void onLogoutFailed();

        void onPayFailed(String errorMsg);

        void onPayCancel();

        void onVipItems(List<WxVipItem> vipItems);

        void onPaySuccess(String goodsId);

        void onGoodsLoaded(Map<String, WXPayGoodsBrief> goodsBriefMap);
    }

    private static final WxPayManager instance = new WxPayManager();

    /** Set through RecordPanel.setListener. */
    WxPayListener listener;

    public static WxPayManager getInstance() {
        return instance;
    }

    /**
     * The WeChat auth code would be traded for a login by the maker's server: login fails.
     */
    public void fetchAccessToken(String code) {
        if (listener != null) {
            listener.onLoginFailed(false);
        }
    }

    /**
     * Forwards WeChat's pay answer. Even ERR_OK is reported as a failure, since no server can
     * confirm the order.
     */
    public void onPayResponse(BaseResp resp) {
        if (listener == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onPayCancel();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onPayFailed("no server to confirm the order");
        } else {
            listener.onPayFailed(resp.errStr);
        }
    }
}
