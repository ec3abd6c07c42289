/*
 * Shared singleton holding a one-entry string blacklist and a volatile checked flag. Its
 * constructor is private.
 */
package com.brivolia.touchretouch.cn.edit;

public class DeviceCompat {
    public static DeviceCompat instance = new DeviceCompat();
    public static String[] deviceBlacklist = new String[]{"SM-G9200"};

    private DeviceCompat() {
    }

    public volatile boolean checked;
}
