/*
 * Receives the result of a WeChat login request through the WeChat OpenSDK, then closes. onCreate
 * and onNewIntent pass the launching intent to IWXAPI.handleIntent, which calls back onReq or
 * onResp. onResp sends login responses to handleAuthResponse and finishes the activity for every
 * response type. On success the authorization code goes to WxPayManager.fetchAccessToken. A cancel
 * shows nothing, and every other error shows a failure toast.
 */
package com.brivolia.touchretouch.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilaren.wechatpay.ToastUtil;
import com.prilaren.wechatpay.WxPayManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录回调
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        int type = resp.getType();

        switch (type){
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleAuthResponse(resp);
                break;
        }
        // The activity finishes for every response, including types not handled above.
        finish();
    }

    private void handleAuthResponse(BaseResp resp){
        final int code = resp.errCode;
        switch (code) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast holds because only COMMAND_SENDAUTH responses reach this method.
                String wxCode = ((SendAuth.Resp) resp).code;
                WxPayManager.getInstance().fetchAccessToken(wxCode);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消时不提示
                break;
            // Denied and all other error codes show the same failure toast.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ToastUtil.show("登录失败");
                break;
            default:
                ToastUtil.show("登录失败");
                break;
        }
    }
}
