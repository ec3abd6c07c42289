/*
 * Failure dialog on layout dialog4, wired the same way as PurchaseErrorDialog. Close dismisses.
 * Retest calls the caller's listener before dismissing. Feedback dismisses, turns off the host's
 * pending purchase check when the host is a BillingActivity, and opens feedback through
 * FeedbackManager.
 */
package com.prilaren.billing.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.feedback.FeedbackManager;
import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.ViewIds;

public class PurchaseFailDialog extends BaseDialog {
    /**
     * Needed as an Activity for both the instanceof check and openFeedback.
     */
    private Activity activity;
    private TextView closeButton;
    private TextView retestButton;
    private ImageView feedbackButton;

    private View.OnClickListener retestListener;

    public PurchaseFailDialog(Activity activity) {
        super(activity, LayoutIds.dialog4, false, true);
        this.activity = activity;
    }

    public PurchaseFailDialog setRetestListener(View.OnClickListener listener) {
        this.retestListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeButton = findViewById(ViewIds.btn_close);
        retestButton = findViewById(ViewIds.btn_reTesting);
        feedbackButton = findViewById(ViewIds.btn_feedback);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        retestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling the listener first means any retry starts before the dialog closes; with
                // no listener set, the button only dismisses.
                if (retestListener != null) {
                    retestListener.onClick(v);
                }
                dismiss();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Setting needLoading to false stops the next onResume from showing LoadingDialog2
                // and registering a RecordPanel callback.
                if (activity instanceof BillingActivity) {
                    ((BillingActivity) activity).needLoading = false;
                }
                FeedbackManager.getInstance().openFeedback(activity);
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }
}
