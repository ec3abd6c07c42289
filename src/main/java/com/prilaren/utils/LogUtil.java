package com.prilaren.utils;

import android.util.Log;

/**
 * Debug logging of the maker's helpers.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
