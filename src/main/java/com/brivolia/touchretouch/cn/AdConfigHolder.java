/*
 * Builds the ad configuration that MyApplication passes to AdManager.init. It uses fixed ad
 * identifiers, three flags, and the policy and channel held in the two static fields below.
 */
package com.brivolia.touchretouch.cn;

import com.prilaren.AdConfig;
import com.prilaren.ads.AdPolicy;
import com.prilaren.feedback.VersionChannel;

public final class AdConfigHolder {
    // 在这里配置广告策略：

    private static final AdPolicy adPolicy = AdPolicy.DEFAULT;

    // 在这里配置支持的渠道：

    private static final VersionChannel versionChannel = VersionChannel.VERSION_GP;

    /**
     * Returns a new AdConfig on each call, so editing adPolicy or versionChannel changes what
     * every later call passes.
     */
    public static AdConfig createConfig() {
        return new AdConfig(
                "ADMOB_INTERSTITIAL_ID",
                "ADMOB_BANNER_ID",
                "FB_INTERSTITIAL_ID",
                "FB_BANNER_ID",
                true,
                true,
                true,
                "ADMOB_APP_ID",
                "TOPON_APP_ID",
                "",
                adPolicy, versionChannel);
    }
}
