package com.prilaren.feedback.http.response;

import com.prilaren.feedback.refund.model.WechatRefund;

import java.util.List;

/**
 * The refund service's answer to a progress query: the user's refund requests.
 */
public class ListRefundProgressResponse {
    public List<WechatRefund> refundProgress;
}
