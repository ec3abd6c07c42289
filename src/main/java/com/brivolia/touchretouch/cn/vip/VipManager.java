/*
 * Tracks whether the user may use paid features, combining a VIP flag stored in SharedPreferences
 * with a free trial timed on the device. init() must run first: it stores the context used by
 * every other method, registers the payment listener with RecordPanel, reloads the stored VIP flag
 * and checks the trial again. Login, payment and VIP-list callbacks update the flag where relevant
 * and are passed on as EventBus events. All state is in static fields, so one copy serves the
 * whole process.
 */
package com.brivolia.touchretouch.cn.vip;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.event.IndexHolder;
import com.brivolia.touchretouch.cn.event.IndexedFlag;
import com.brivolia.touchretouch.cn.event.RespHolder;
import com.brivolia.touchretouch.cn.event.ResultCode;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.prilaren.wechatpay.RecordPanel;
import com.prilaren.wechatpay.WxPayManager;
import com.prilaren.wechatpay.bean.WXPayGoodsBrief;
import com.prilaren.wechatpay.bean.WxVipItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

//VIP管理类，管理VIP状态和免费试用状态

public class VipManager {
    /**
     * Null until init() runs; every preference read and write goes through it.
     */
    private static Context appContext;
    /**
     * Evaluated when the class loads, so MyApplication.appContext must already be set by then; all
     * keys live in the preference file named by the app-name string.
     */
    private static final String prefsName = MyApplication.appContext.getString(R.string.app_name);
    private static final String GOODS_ID_FOREVER = "retouch_vip_forever_c1c25488b89bf392";

    //是否已支付
    private static boolean isPaid = false;
    //是否已开通端内VIP
    private static boolean isVip = false;
    //是否免费试用中
    private static boolean freeTrialActive = false;


    //初始化
    public static void init(Context context) {
        // Must be set before the calls below, all of which open preferences through it.
        appContext = context;
        isPaid = false;
        // The listener is installed before RecordPanel.init is called.
        initPayCallbacks();
        loadVipState();
        checkFreeTrial();
    }

    /**
     * 检查是否免费试用中
     * 判断方法：
     * 1. 根据保存的免费试用标记和免费试用天数确定是否开启免费试用
     * 2. 根据当前的时间戳与免费试用开始的时间戳，判断是否已结束免费试用
     *
     * @return 当前是否还在免费试用中
     */
    private static boolean checkFreeTrial() {
        SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int freeTrial = prefs.getInt("free_trial", 0);
        long freeTrialTime = prefs.getLong("free_trial_time", 0);
        int freeDays = prefs.getInt("vip_free_days", 0);
        if (freeTrial == 1) {
            long currentTime = System.currentTimeMillis();
            // Whole days elapsed, rounded down: a trial started 6.9 days ago gives 6, which is
            // below 7 free days and keeps the trial active; at 7.0 days it gives 7 and the check
            // fails.
            long diff = (currentTime - freeTrialTime) / 1000 / 3600 / 24;
            if (diff < freeDays) {
                // Sets the flag and returns true in one expression; this method never sets the
                // flag back to false.
                return freeTrialActive = true;
            }
        }

        // Also reached when no trial was ever started, because free_trial defaults to 0.
        return false;
    }

    /**
     * 开启免费试用
     *
     * @param freeDays 免费试用天数
     */
    public static void startFreeTrial(int freeDays) {
        // The in-memory flag is set at once, while apply() writes the three keys asynchronously.
        freeTrialActive = true;
        SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("free_trial", 1);
        edit.putLong("free_trial_time", System.currentTimeMillis());
        edit.putInt("vip_free_days", freeDays);
        edit.apply();
    }

    public static String getFreeTrialEndDate() {
        if (freeTrialActive) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            long freeTrialTime = prefs.getLong("free_trial_time", 0);
            //结束日期按7天计算
            long endTime = freeTrialTime + 604800000L;
            // Formats as year/month/day in the device's default locale and time zone.
            String format = new SimpleDateFormat("yyyy/MM/dd").format(new Date(endTime));
            return format;
        }
        return null;
    }

    /**
     * 处理商品购买
     * 根据商品id判断
     *
     * @param goodsId 商品id
     */
    private static void handleProductPurchase(String goodsId) {
        // Any other goods id leaves the stored VIP flag unchanged.
        if (GOODS_ID_FOREVER.equals(goodsId)) {
            saveVip(true);
        }
    }

    /**
     * 初始化支付回掉
     */
    private static void initPayCallbacks() {
        RecordPanel.getInstance().setListener(new WxPayManager.WxPayListener() {
            @Override
            public void onLoginSuccess(boolean isCNLogin) {
                // Login results are posted as IndexedFlag, with index 0 for success and 1 for
                // failure, carrying isCNLogin.
                EventBus.getDefault().post(new IndexedFlag(0, isCNLogin));
            }

            @Override
            public void onLoginFailed(boolean isCNLogin) {
                EventBus.getDefault().post(new IndexedFlag(1, isCNLogin));
            }

            @Override
            public void onLogoutSuccess() {
                // Logout results use IndexHolder, with 0 for success and 1 for failure.
                EventBus.getDefault().post(new IndexHolder(0));
            }

            @Override
            public void onLogoutFailed() {
                EventBus.getDefault().post(new IndexHolder(1));
            }

            @Override
            public void onPayFailed(String errorMsg) {
                // Payment outcomes use RespHolder: 0 for success, 1 for failure and 2 for cancel;
                // the error message is not passed on.
                EventBus.getDefault().post(new RespHolder(1));
            }

            @Override
            public void onPayCancel() {
                EventBus.getDefault().post(new RespHolder(2));
            }

            @Override
            public void onVipItems(List<WxVipItem> vipItems) {
                boolean isVip = false;
                // The user counts as VIP if any item's item field is "vip"; an empty list stores
                // false, replacing an earlier true.
                for (WxVipItem item : vipItems) {
                    if ("vip".equals(item.item))
                        isVip = true;
                }
                VipManager.saveVip(isVip);
                // Posted after saveVip, so subscribers already see the updated flag.
                EventBus.getDefault().post(new ResultCode(1000));
            }

            @Override
            public void onPaySuccess(String goodsID) {
                // The VIP flag is saved before the success event is posted.
                VipManager.handleProductPurchase(goodsID);
                EventBus.getDefault().post(new RespHolder(0));
            }

            @Override
            public void onGoodsLoaded(Map<String, WXPayGoodsBrief> goodsBriefMap) {
                for (Map.Entry<String, WXPayGoodsBrief> entry : goodsBriefMap.entrySet()) {
                }
            }
        });
        RecordPanel.getInstance().init(appContext, SpUtil.getInstance().getName());
    }

    /**
     * 是否开通了VIP
     *
     * @return 当前用户是否已经付费
     */
    public static boolean isPaidUser() {
        // Unlike hasAccess(), this ignores an active free trial.
        return isPaid || isVip;
    }

    /**
     * 当前是否拥有使用全部功能权限
     * 1. 付费用户
     * 2. 免费试用用户
     *
     * @return 当前是否有权限
     */
    public static boolean hasAccess() {
        return isPaid || isVip || freeTrialActive;
    }

    /**
     * 加载VIP状态
     */
    private static void loadVipState() {
        SharedPreferences sp = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Falls back to the in-memory value when the key is absent, which is false in a new
        // process.
        isVip = sp.getBoolean("isVip", isVip);

    }

    /**
     * 保存VIP状态
     *
     * @param vip VIP状态
     */
    private static void saveVip(boolean vip) {
        SharedPreferences sp = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isVip", vip);
        // apply() writes asynchronously, so the in-memory flag is updated here for reads that
        // follow at once.
        edit.apply();
        isVip = vip;
    }

    public static void purchaseForever() {
        // Starts payment for the permanent VIP goods; the result arrives through the listener
        // registered in initPayCallbacks.
        RecordPanel.getInstance().pay(GOODS_ID_FOREVER);
    }


    public static void onVipStateChanged(boolean state) {

    }

    public static void reset() {

    }

}
