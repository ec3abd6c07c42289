/*
 * Tells whether an active network exists and is connected, using the application context's
 * ConnectivityManager.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivolia.touchretouch.cn.MyApplication;

public class NetworkUtils {
    public static boolean isNetworkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) MyApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }
}
