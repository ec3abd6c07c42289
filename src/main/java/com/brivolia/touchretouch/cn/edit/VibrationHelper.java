/*
 * Plays one short vibration, looking up the system vibrator on first use and caching it for later
 * calls.
 */
package com.brivolia.touchretouch.cn.edit;

import android.app.Service;
import android.os.Vibrator;

import com.brivolia.touchretouch.cn.MyApplication;

public class VibrationHelper {
    private static Vibrator vibrator;
    private static long[] pattern = {0, 50};

    public static void vibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator) MyApplication.appContext.getSystemService(Service.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // Pattern starts at once and buzzes 50 ms; -1 means no repeat.
            vibrator.vibrate(pattern, -1);
        }
    }
}
