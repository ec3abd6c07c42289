/*
 * Shows a non-cancelable thanks-for-rating dialog in a title-less, full-screen activity, chosen by
 * the "type" intent extra. onCreate sets up the window and layout, then hands
 * showThanksRatingDialog to TaskRunner.runOnMainThread. The dialog's confirm callback finishes the
 * activity, and onDestroy dismisses a dialog that is still showing.
 */
package com.brivolia.touchretouch.cn.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.dialog.ThanksRatingDialog;
import com.brivolia.touchretouch.cn.edit.TaskRunner;

public class GlobalDialogActivity extends BaseActivity {

    private ThanksRatingDialog thanksDialog;

    private void showThanksRatingDialog() {
        String type = getIntent().getStringExtra("type");
        int i = -1;
        // Only a type equal to "ThanksRating" sets i to 0. Any other value leaves i at -1, and no
        // dialog is created.
        switch (type.hashCode()) {
            case 141782502:
                if (type.equals("ThanksRating")) {
                    i = 0;
                    break;
                }
                break;
        }
        switch (i) {
            case 0:
                // Showing a dialog over a finishing or destroyed activity would fail to attach or
                // would leak its window, so that case is skipped.
                if (!isDestroyed() && !isFinishing()) {
                    thanksDialog = new ThanksRatingDialog(this, new ThanksRatingDialog.ThanksListener() {
                        @Override
                        public void onConfirm() {
                            if (!isFinishing()) {
                                GlobalDialogActivity.this.finish();
                            }
                        }
                    });
                    // With cancel disabled, back presses and outside taps leave the dialog up, and
                    // onConfirm is the only path here that finishes the activity.
                    thanksDialog.setCancelable(false);
                    if (!isFinishing() && thanksDialog != null) {
                        thanksDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_global_dialog);
        TaskRunner.runOnMainThread(() -> showThanksRatingDialog());
    }


    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity.
        if (thanksDialog != null && thanksDialog.isShowing()) {
            thanksDialog.dismiss();
        }
        thanksDialog = null;
        super.onDestroy();
    }
}
