package com.prilaren.wechatpay.bean;

/**
 * The WeChat user as stored by the login (JSON).
 */
public class UserInfo {
    public String nickname;
    /** URL of the user's avatar image. */
    public String avatar;
}
