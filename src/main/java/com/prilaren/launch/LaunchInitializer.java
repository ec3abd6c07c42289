package com.prilaren.launch;

import android.app.Application;

/**
 * First step of the maker's start-up. MyApplication.onCreate has already given its helpers the
 * application context (ContextHolder), so there is nothing more to do.
 */
public class LaunchInitializer {

    public static void init(boolean debug, Application application) {
    }
}
