package com.prilaren.wechatpay.bean;

/**
 * A product offered for WeChat Pay, keyed by goods id in WxPayListener.onGoodsLoaded. The app
 * reads none of its details.
 */
public class WXPayGoodsBrief {
}
