package com.prilaren.wechatpay;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread: at once when already there, otherwise posted to it.
 */
public class UiThreadHelper {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
