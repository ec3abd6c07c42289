package com.brivolia.touchretouch.cn.activity;

import com.prilaren.ad.listener.PopAdListener;

/**
 * The pop-up ad shown after a save on the blur eraser screen: when it closes, the result page
 * opens.
 */
class BlurEraserCallback implements PopAdListener {
    private final BlurEraserActivity activity;

    BlurEraserCallback(BlurEraserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClose() {
        activity.openResultPage();
    }
}
