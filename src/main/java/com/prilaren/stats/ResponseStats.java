package com.prilaren.stats;

import android.util.Log;

import okhttp3.Response;

/**
 * Logs how a request went: address, HTTP code and the time since startMs.
 */
public class ResponseStats {

    private static final String TAG = "ResponseStats";

    public static void record(Response response, long startMs) {
        long elapsed = System.currentTimeMillis() - startMs;
        Log.d(TAG, response.request().url() + " " + response.code() + " " + elapsed + "ms");
    }
}
