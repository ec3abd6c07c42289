/*
 * Converts dp values to device pixels using the display metrics of the statically held application
 * context.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.brivolia.touchretouch.cn.MyApplication;

public class DisplayUtils {
    private static final Context context = MyApplication.appContext;
    private static volatile Point[] screenSizeCache = new Point[2];

    public static int dpToPx(float dp) {
        DisplayMetrics dMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: density
        // 2.75 and 51 dp give 140.25 + 0.5, truncated to 140.
        return (int) (dMetrics.density * dp +0.5f);
    }

}
