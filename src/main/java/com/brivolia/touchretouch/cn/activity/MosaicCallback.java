package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.callback.PopAdCallback;

/**
 * Close callback of the pop-up ad shown after a save on MosaicActivity: once the ad is closed, the
 * result page opens.
 */
final class MosaicCallback implements PopAdCallback {
    private final MosaicActivity activity;

    MosaicCallback(MosaicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClose() {
        activity.openResult();
    }
}
