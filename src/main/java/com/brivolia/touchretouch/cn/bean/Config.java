/*
 * Holds the remote configuration: a version code and a probability percentage. The configuration
 * file's URL comes from UrlManager. The probability only takes effect through
 * getProbabilityByVersion once the version code reaches 5.
 */
package com.brivolia.touchretouch.cn.bean;

import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.prilaren.url.UrlManager;

public class Config {
    private int versionCode;
    private int probability;

    public static String getConfigUrl() {
        return UrlManager.getInstance().getUrl(true, "config/config-zn.json");
    }

    /**
     * Writes to the shared Config held by ConfigManager, not to any instance it is called through.
     */
    public static void set100PercentProbability() {
        ConfigManager.getInstance().getConfig().probability = 100;
    }

    public int getProbability() {
        return probability;
    }

    /**
     * Returns 0 for any version code below 5. For example, versionCode 4 with probability 80 gives
     * 0, while versionCode 5 gives 80.
     */
    public int getProbabilityByVersion() {
        if(5 <= versionCode) {
            return probability;
        }
        return 0;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "Config{" +
                "versionCode=" + versionCode +
                ", probability=" + probability +
                '}';
    }
}
