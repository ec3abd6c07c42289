package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.callback.PopAdCallback;

/**
 * Close callback of the pop-up ad shown after a save on DrawingActivity: once the ad is closed, the
 * result page opens.
 */
final class DrawingCallback implements PopAdCallback {
    private final DrawingActivity activity;

    DrawingCallback(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClose() {
        activity.openResultPage();
    }
}
