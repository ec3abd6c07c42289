/*
 * Receives WeChat payment results through the OpenSDK in the same way as the login callback: the
 * launching intent goes to IWXAPI.handleIntent, which calls onResp. Pay responses are handed first
 * to WxPayManager.onPayResponse, then posted on the default EventBus wrapped in a RespHolder. The
 * activity finishes after every response.
 */
package com.brivolia.touchretouch.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivolia.touchretouch.cn.event.RespHolder;
import com.prilaren.wechatpay.WxPayManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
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

    // 微信的返回结果用eventbus通知
    @Override
    public void onResp(BaseResp resp) {
        int type = resp.getType();
        if(type == ConstantsAPI.COMMAND_PAY_BY_WX){
            WxPayManager.getInstance().onPayResponse(resp);
            // Subscribers get the response only after WxPayManager has handled it.
            EventBus.getDefault().post(new RespHolder(resp));
        }
        // The activity finishes for every response type, not only pay results.
        finish();
    }
}
