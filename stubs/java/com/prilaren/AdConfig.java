// Stand-in for the maker's ad configuration (ad unit and app ids of AdMob, Facebook and TopOn);
// nothing reads it, as no ad network runs here.
package com.prilaren;

import com.prilaren.ads.AdPolicy;
import com.prilaren.feedback.VersionChannel;

public class AdConfig {

    public AdConfig(String admobInterstitialId, String admobBannerId, String fbInterstitialId,
                    String fbBannerId, boolean flag1, boolean flag2, boolean flag3, String admobAppId,
                    String toponAppId, String extra, AdPolicy adPolicy, VersionChannel versionChannel) {
    }
}
