/*
 * Asks the user to rate the app. The OK button opens the store URL from LanguageUtil when a
 * network is connected, or shows a toast when none is. Cancel defers to an optional listener, and
 * the close icon dismisses. OK and close both store 100 under ShowRateUsTimes in the default
 * preferences, but OK does so only after the store page has opened. ButterKnife binds the views in
 * onCreate, so taps are handled only once the dialog has been created.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.LanguageUtil;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;

public class RateDialog extends SafeDialog {
    @BindView(R.id.btnCancel)
    TextView btnCancel;
    /**
     * When non-null at onCreate, replaces the cancel button's text.
     */
    String title;
    private Context context;
    /**
     * When set, cancel calls it instead of dismissing, so the dialog stays open unless the
     * listener closes it.
     */
    private RateCancelListener cancelListener;

    public RateDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void openStorePage(String packageName) {
        Uri uri = Uri.parse(LanguageUtil.getStoreUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @OnClick(R.id.btnCancel)
    void clickCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    @OnClick(R.id.btnOk)
    void clickOk() {
        // Any failure, such as no app that can open the URL, is logged here, and the dialog still
        // closes below.
        try {
            if (!isNetworkAvailable()) {
                Toast.makeText(context, "network is not available!", Toast.LENGTH_SHORT).show();
            } else {
                openStorePage(context.getPackageName());
                // Reached only if startActivity returned without throwing.
                SpUtil.getInstance().getDefault().putInt("ShowRateUsTimes", 100);
            }
        } catch (Exception ex) {
            Log.e("LikePopupWindow", "moveToGooglePlay error!", ex);
        }
        dismiss();
    }

    @OnClick(R.id.ivClose)
    void close() {
        SpUtil.getInstance().getDefault().putInt("ShowRateUsTimes", 100);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        ButterKnife.bind(this);

        if (title != null) {
            btnCancel.setText(title);
        }
    }

    public interface RateCancelListener {
        void onCancel();
    }
}
