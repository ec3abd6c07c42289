package lib.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Notch (display cutout) support on the Android P+ DisplayCutout API. Older systems report no
 * notch.
 */
public final class NotchHelper {

    private static final NotchHelper instance = new NotchHelper();

    private NotchHelper() {
    }

    public static NotchHelper getInstance() {
        return instance;
    }

    /**
     * Lets the window draw into the cutout area along the short edges, full screen.
     */
    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * The cutout is known only once the window is attached, so the answer is posted to the decor
     * view and the callback runs on the main thread.
     */
    public void getNotchInfo(Activity activity, final Notch.Callback callback) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(() -> {
            Notch.NotchInfo info = new Notch.NotchInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    info.notchRects.addAll(cutout.getBoundingRects());
                    info.hasNotch = !info.notchRects.isEmpty();
                }
            }
            if (callback != null) {
                callback.onResult(info);
            }
        });
    }
}
