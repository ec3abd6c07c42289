package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.callback.PopAdCallback;

/**
 * Close callback of the pop-up ad shown after a save on DrawingEraserActivity: once the ad is closed, the
 * result page opens.
 */
final class DrawingEraserCallback implements PopAdCallback {
    private final DrawingEraserActivity activity;

    DrawingEraserCallback(DrawingEraserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClose() {
        activity.openResult();
    }
}
