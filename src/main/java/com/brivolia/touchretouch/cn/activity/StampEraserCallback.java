package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.callback.PopAdCallback;

/**
 * Close callback of the pop-up ad shown after a save on StampEraserActivity: once the ad is closed, the
 * result page opens.
 */
final class StampEraserCallback implements PopAdCallback {
    private final StampEraserActivity activity;

    StampEraserCallback(StampEraserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClose() {
        activity.openResultPage();
    }
}
