// Stand-in for the maker's refund service (its server lists a user's WeChat refund requests).
// There is no such server here: the answer is an empty list, as for a user who never paid.
package com.prilaren.feedback.support;

import com.prilaren.callback.ResultCallback;
import com.prilaren.feedback.http.response.ListRefundProgressResponse;

import java.util.ArrayList;

public class RefundRepository {

    private static final RefundRepository instance = new RefundRepository();

    public static RefundRepository getInstance() {
        return instance;
    }

    public void listRefundProgress(ResultCallback<ListRefundProgressResponse> callback) {
        ListRefundProgressResponse response = new ListRefundProgressResponse();
        response.refundProgress = new ArrayList<>();
        callback.onResult(response);
    }
}
