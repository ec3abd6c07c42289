/*
 * Static helpers that run Runnables on a shared pool of five background threads or post them to
 * the main thread's Looper, both with optional delays in milliseconds.
 */
package com.brivolia.touchretouch.cn.edit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskRunner {

    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    private static Handler mainHandler;


    public static void runInBackground(Runnable runnable){
        executor.execute(runnable);
    }
    public static void runInBackgroundDelayed(Runnable runnable, long delay){
        executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }
    public static void runOnMainThread(Runnable runnable){
        runOnMainThreadDelayed(runnable, 0L);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delay){
        // The Handler is created on first use and reused afterwards, and it is bound to the main
        // Looper whichever thread calls.
        if (mainHandler == null){
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.postDelayed(runnable, delay);
    }
}
