package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.callback.PopAdCallback;

/**
 * Close callback of the pop-up ad shown after a save on StampActivity: once the ad is closed, the
 * result page opens.
 */
final class StampCallback implements PopAdCallback {
    private final StampActivity activity;

    StampCallback(StampActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClose() {
        activity.openResultPage();
    }
}
