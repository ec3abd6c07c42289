/*
 * Reports the device's total memory in bytes as given by ActivityManager, or 0 when that service
 * is unavailable, since the MemoryInfo then stays unfilled.
 */
package com.brivolia.touchretouch.cn.util;

import android.app.ActivityManager;
import android.content.Context;

import com.brivolia.touchretouch.cn.MyApplication;

public class MemoryUtils {
    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) MyApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        return mi.totalMem;
    }
}
