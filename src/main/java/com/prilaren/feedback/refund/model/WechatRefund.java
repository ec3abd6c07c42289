package com.prilaren.feedback.refund.model;

import java.io.Serializable;

/**
 * One refund request for a WeChat order, as the refund service lists it. Serializable so it can be
 * passed to the refund form as an Intent extra.
 */
public class WechatRefund implements Serializable {
    public String orderId;
    /** The progress as the service words it. */
    public String status;
    /** When the refund was applied for, in milliseconds. */
    public long applyTime;
}
