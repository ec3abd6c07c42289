package com.prilaren.launch;

import android.app.Application;

import com.prilaren.utils.ContextHolder;

/**
 * First step of the maker's start-up: makes the application context available to its helpers.
 */
public class LaunchInitializer {

    public static void init(boolean debug, Application application) {
        if (ContextHolder.context == null) {
            ContextHolder.context = application.getApplicationContext();
        }
    }
}
