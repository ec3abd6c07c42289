/*
 * Shows short messages as Android toasts in three styles: plain, pinned near the top, and a custom
 * layout shown below center. Each style keeps one lazily built Toast in a static field. Every show
 * method hands its work to TaskRunner.runOnMainThread, where the cached toast is built if absent,
 * given the new duration and text, and shown. Exceptions while showing are printed and swallowed.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.TaskRunner;

public class ToastUtils {
    /**
     * One cached instance per style is reused by every call, so a new message updates the same
     * Toast object instead of building another.
     */
    private static Toast toast;
    private static Toast topToast;
    private static Toast customToast;
    private static final Context context = MyApplication.appContext;

    public static Toast makeCustomToast() {
        // This local shadows the static field; callers store the returned toast in the cache
        // themselves.
        Toast customToast = new Toast(context);
        int x = 0;
        // Centered gravity with a y offset of a quarter of the screen height places the toast
        // below the middle: a 2400 px screen shifts it down 600 px.
        int y = MyApplication.screenHeight / 4 ;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the custom layout cannot be built, so a plain text toast is returned
        // instead.
        if (inflater == null) {
            return makeToast();
        }

        View toastView = inflater.inflate(R.layout.toast_custom, null);
        customToast.setView(toastView);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setGravity(Gravity.CENTER, x, y);
        return customToast;
    }

    public static Toast makeToast() {
        return Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static Toast makeTopToast() {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        // Anchored to the top with a 51 dp offset, converted to pixels for the device density.
        toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(51));
        return toast;
    }


    public static void showToastRes(final int textRes) {
        // The short variants only fix the duration to LENGTH_SHORT and delegate.
        showToastResFor(textRes, Toast.LENGTH_SHORT);
    }

    public static void showToastResFor(final int textRes, final int duration) {
        TaskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built on first use inside the runnable, so the toast is created wherever
                    // TaskRunner runs it.
                    if (toast == null) {
                        toast = makeToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(textRes);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showToastText(final CharSequence text) {
        showToastTextFor(text, Toast.LENGTH_SHORT);
    }

    /**
     * Same path as showToastResFor, but with literal text instead of a resource id.
     */
    public static void showToastTextFor(final CharSequence text, final int duration) {
        TaskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = makeToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(text);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showCustomToastRes(final int textRes) {
        showCustomToastResFor(textRes, Toast.LENGTH_SHORT);
    }

    public static void showCustomToastResFor(final int textRes, final int duration) {
        TaskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (customToast == null) {
                        // If makeCustomToast fell back to a plain toast, this cached toast stays
                        // plain for later calls too.
                        customToast = makeCustomToast();
                    }
                    customToast.setDuration(duration);
                    // A toast built with setView takes its text on the view's TextView.
                    ((TextView) customToast.getView().findViewById(android.R.id.message)).setText(textRes);
                    customToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showTopToastRes(final int textRes) {
        showTopToastResFor(textRes, Toast.LENGTH_SHORT);
    }

    public static void showTopToastResFor(final int textRes, final int duration) {
        TaskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (topToast == null) {
                        topToast = makeTopToast();
                    }
                    // Both top-toast methods share topToast, so text and resource messages replace
                    // each other on one instance.
                    topToast.setDuration(duration);
                    topToast.setText(textRes);
                    topToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showTopToastText(final CharSequence text) {
        showTopToastTextFor(text, Toast.LENGTH_SHORT);
    }

    public static void showTopToastTextFor(final CharSequence text, final int duration) {
        TaskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (topToast == null) {
                        topToast = makeTopToast();
                    }
                    topToast.setDuration(duration);
                    topToast.setText(text);
                    topToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
