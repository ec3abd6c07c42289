// Stand-in for the maker's ad service (AdMob / Facebook / TopOn interstitials): no ad network can
// be reached here, so no ad is ever shown and callers go on at once.
package com.prilaren;

import android.content.Context;
import android.view.ViewGroup;

public class AdManager {

    private static final AdManager instance = new AdManager();

    public static void init(Context context, AdConfig config) {
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Would show a pop-up ad over container and call callback (one of the ad close callbacks of
     * com.prilaren.ad.*) when it closes. Shows none and returns false, so the callback never runs.
     */
    public boolean showPopAd(ViewGroup container, Object extra, Object callback) {
        return false;
    }
}
