/*
 * Shows an error dialog with confirm and cancel buttons. Its title, message and confirm label come
 * from the constructor and are put into the error-tips layout once, in onCreate. Either button
 * calls the matching callback method first and then dismisses, so the callback runs while the
 * dialog is still showing.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivolia.touchretouch.cn.R;

public class ErrorTipsDialog extends SafeDialog {
    private ErrorTipsCallback callback;
    private String title;
    private String tip;
    private String okText;

    /**
     * Only stores the texts, and no setter exists, so the values given here are the ones
     * setupViews shows.
     */
    public ErrorTipsDialog(Context context, String title, String tip, String okText, ErrorTipsCallback callback) {
        super(context, R.style.Dialog);
        this.title = title;
        this.tip = tip;
        this.okText = okText;
        this.callback = callback;
    }

    /**
     * Needs setContentView to have run first, or findViewById finds nothing; the cancel button
     * keeps the label from the layout.
     */
    private void setupViews() {
        TextView tip = findViewById(R.id.tip);
        tip.setText(this.tip);

        TextView okView = findViewById(R.id.ok);
        okView.setText(okText);

        TextView title = findViewById(R.id.tipTitle);
        title.setText(this.title);

        TextView cancelView = findViewById(R.id.cancel);


        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback is allowed; the button then only dismisses.
                if (callback != null) {
                    callback.onConfirm();
                }
                dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.cancel();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error_tips);
        setupViews();
    }

    public interface ErrorTipsCallback {
        void onConfirm();

        void cancel();
    }
}
