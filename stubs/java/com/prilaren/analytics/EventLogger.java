// Stand-in for the maker's analytics service: events go to the log only. Callers use four names
// for the one call.
package com.prilaren.analytics;

import android.util.Log;

public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void log(String event) {
        logEvent(event);
    }

    public static void sendEvent(String event) {
        logEvent(event);
    }

    public static void b(String event) {
        logEvent(event);
    }
}
