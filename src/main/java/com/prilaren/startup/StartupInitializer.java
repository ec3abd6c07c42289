package com.prilaren.startup;

import android.app.Application;

/**
 * Second step of the maker's start-up. Its SDKs (ads, analytics, WeChat pay) are stand-ins here
 * that start themselves when first used, so there is nothing more to start.
 */
public class StartupInitializer {

    public static void init(boolean debug, Application application) {
    }
}
