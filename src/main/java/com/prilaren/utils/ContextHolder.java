package com.prilaren.utils;

import android.content.Context;

/**
 * The application context for the maker's helpers, set by MyApplication.onCreate.
 */
public class ContextHolder {
    public static Context context;
}
