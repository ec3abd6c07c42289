package com.prilaren.wechatpay.bean;

/**
 * One purchase record. item "vip" is the VIP membership.
 */
public class WxVipItem {
    public String item;
}
