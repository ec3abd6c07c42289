/*
 * Gives typed read and write access to one named SharedPreferences file in private mode. Each call
 * looks the file up again through the context. Every put commits with apply, so the in-memory
 * value changes at once while the disk write happens in the background.
 */
package com.brivolia.touchretouch.cn.util.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SpWrapper {

    private String name;
    private Context context;

    SpWrapper(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    private SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    // ---------- boolean ----------
    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    // ---------- int ----------
    public int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * Takes a boxed Integer; passing null throws NullPointerException when it is unboxed for
     * putInt.
     */
    public void putInt(String key, Integer value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    // ---------- long ----------
    public long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    // ---------- string ----------
    public String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }
}
