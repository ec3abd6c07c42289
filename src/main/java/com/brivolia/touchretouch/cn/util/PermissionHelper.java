/*
 * Checks and requests runtime permissions for one Activity and shows a dialog that opens the app's
 * system settings page. hasPermissions looks at both the app-ops mode and the runtime grant, and
 * requestPermissions asks the system only when something is missing. The host Activity must
 * forward its permission result to onRequestPermissionsResult so the stored listener hears the
 * outcome. The listener may be null, in which case outcomes are dropped.
 */
package com.brivolia.touchretouch.cn.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.dialog.ErrorTipsDialog;

import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {
    /**
     * A single request code shared by all instances; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static int requestCode = 10;
    /**
     * Maps a permission to its app-ops name; filled only on API 23 and above, so older devices
     * skip the app-ops check.
     */
    public static final Map<String, String> APP_OPS_MAP = new HashMap<>();

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            APP_OPS_MAP.put(Manifest.permission.READ_EXTERNAL_STORAGE, AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE);
            APP_OPS_MAP.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE);
            APP_OPS_MAP.put(Manifest.permission.CAMERA, AppOpsManager.OPSTR_CAMERA);
        }
    }

    private Activity activity;
    private Context context;
    private PermissionResultListener listener;

    public PermissionHelper(Activity activity) {
        this(activity, null);
    }

    public PermissionHelper(Activity activity, PermissionResultListener listener) {
        this.activity = activity;
        this.context = activity;
        this.listener = listener;
    }

    public boolean hasPermissions(String[] permissions){
        boolean result = true;
        for (String permission : permissions) {
            // For a mapped permission, an app-ops mode of MODE_IGNORED counts as denied even when
            // the runtime grant is present, and the listener hears false right here.
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String op = APP_OPS_MAP.get(permission);
            if(appOpsManager != null && op != null) {
                int checkOpNoThrow = appOpsManager.checkOpNoThrow(op, Process.myUid(), context.getPackageName());
                if (checkOpNoThrow == AppOpsManager.MODE_IGNORED) {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    result = false;
                }
            }
            result = result && (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
            // Stops at the first permission that fails; an empty array returns true.
            if(!result) return result;
        }
        return result;
    }

    public void requestPermissions(String[] permissions){
        boolean hasAllPermission = true;
        for (String permission : permissions){
            // Any missing permission sends the whole array to the system, already granted ones
            // included; when all are granted the listener gets true at once and no request is
            // made.
            hasAllPermission = hasAllPermission && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if(!hasAllPermission) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else if (listener != null) {
            listener.onResult(true);
        }
    }

    /**
     * title and tip are string resource ids resolved through the stored context.
     */
    public void showPermissionDialogByRes(int title, int tip){
        showPermissionDialog(context.getString(title), context.getString(tip));
    }

    public void showPermissionDialogByResWithListener(int title, int tip, DialogInterface.OnDismissListener listener){
        showPermissionDialogWithListener(context.getString(title), context.getString(tip), listener);
    }

    public void showPermissionDialog(String title, String tip) {
        // Passes a no-op dismiss listener, so only the Settings button acts.
        showPermissionDialogWithListener(title, tip, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }
    public void showPermissionDialogWithListener(String title, String tip, DialogInterface.OnDismissListener listener){
        ErrorTipsDialog permissionDeniedDialog = new ErrorTipsDialog(context, title, tip, context.getString(R.string.Settings), new ErrorTipsDialog.ErrorTipsCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // The Settings button opens the system details screen for this package, where the
                // user can change its permissions.
                context.startActivity(intent);
            }

            @Override
            public void cancel() {
            }
        });
        permissionDeniedDialog.show();
        // The dismiss listener is attached after show(); a null listener leaves the dialog with
        // none.
        if(listener != null){
            permissionDeniedDialog.setOnDismissListener(listener);
        }
    }

    public interface PermissionCallback {
        void onSettingsClick();
        void onCancel();
    }

    /**
     * Same dialog, but it reports the Settings button through onSettingsClick after the settings
     * screen is started, and ErrorTipsDialog's cancel callback through onCancel; no dismiss
     * listener is set.
     */
    public void showPermissionDialogWithCallback(String title, String tip, PermissionCallback callback) {
        ErrorTipsDialog permissionDeniedDialog = new ErrorTipsDialog(context, title, tip,
                context.getString(R.string.Settings), new ErrorTipsDialog.ErrorTipsCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
                if (callback != null) {
                    callback.onSettingsClick();
                }
            }

            @Override
            public void cancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        permissionDeniedDialog.show();
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for the shared code are handled; others return without notifying the
        // listener.
        if(requestCode != PermissionHelper.requestCode) return;
        boolean hasAllPermission = grantResults.length > 0;
        // An empty grantResults array leaves hasAllPermission false, so the listener then gets
        // false.
        for (int grantResult : grantResults) {
            // Any denied entry makes the whole outcome false: results [GRANTED, DENIED] reach the
            // listener as false.
            hasAllPermission = hasAllPermission && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (hasAllPermission) {
            if (listener != null) {
                listener.onResult(true);
            }
        } else {
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    public interface PermissionResultListener{
        void onResult(boolean result);
    }
}
