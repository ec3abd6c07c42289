/*
 * Shows a thank-you-for-rating dialog whose only button dismisses it and then tells the optional
 * listener.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;

public class ThanksRatingDialog extends SafeDialog {
    private ThanksListener listener;

    public ThanksRatingDialog(Context context, ThanksListener listener) {
        super(context, R.style.Dialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_thanks_rating);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnOk)
    public void onViewClicked() {
        // The dialog is dismissed before the listener runs, so anything the listener shows appears
        // with this one already closed; with a null listener the button only closes it.
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public interface ThanksListener {
        void onConfirm();
    }
}
