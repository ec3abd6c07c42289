package com.prilaren.wechatpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prilaren.utils.ContextHolder;

/**
 * The WeChat user's state as the maker's service left it: login token, user info (JSON) and the
 * VIP flag of the purchase records. Kept in the preferences file "wechatpay_user".
 */
public class UserPrefs {

    private static final String PREFS_NAME = "wechatpay_user";
    private static final UserPrefs instance = new UserPrefs();

    public static UserPrefs getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return ContextHolder.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public String getUserInfoJson() {
        return prefs().getString("userInfo", null);
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(instance.getToken());
    }

    public static boolean isVip() {
        return instance.prefs().getBoolean("isVip", false);
    }
}
