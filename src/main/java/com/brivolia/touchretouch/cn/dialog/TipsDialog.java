/*
 * Shows a message with OK and cancel buttons whose texts come from the constructor or the setters.
 * onCreate binds the views with ButterKnife and then applies the texts, hiding any view whose text
 * is null or empty. A button with no listener just dismisses. A button with a listener calls it
 * and leaves closing the dialog to that listener.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;

public class TipsDialog extends SafeDialog {
    @BindView(R.id.tvTips)
    TextView tvTips;
    @BindView(R.id.btnOk)
    TextView btnOk;
    @BindView(R.id.btnCancel)
    TextView btnCancel;
    private String tipsText;
    private String okText;
    private String cancelText;

    private TipsActionListener okListener;
    private TipsActionListener cancelListener;

    public TipsDialog(Context context) {
        // All three texts are null here, so every view starts hidden unless the setters fill them
        // in.
        this(context, null, null, null);
    }

    public TipsDialog(Context context, String tipsText, String okString, String cancelString) {
        super(context, R.style.Dialog);
        this.tipsText = tipsText;
        this.okText = okString;
        this.cancelText = cancelString;
    }

    public void setCancelListener(TipsActionListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOkListener(TipsActionListener okListener) {
        this.okListener = okListener;
    }

    @OnClick(R.id.btnCancel)
    void clickCancel() {
        // With a listener set, the dialog stays open unless the listener dismisses it.
        if (cancelListener != null) {
            cancelListener.run();
        } else {
            dismiss();
        }
    }

    @OnClick(R.id.btnOk)
    void clickOk() {
        if (okListener != null) {
            okListener.run();
        } else {
            dismiss();
        }
    }

    /**
     * Setters must run before the dialog is first shown: updateViews runs only from onCreate, so
     * later calls change the fields but not the views.
     */
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setTipsText(String tipsText) {
        this.tipsText = tipsText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips);
        ButterKnife.bind(this);
        updateViews();
    }

    private void updateViews() {
        // An empty or null text hides its view; for example, passing "" as the cancel text gives a
        // dialog with only the OK button.
        if (tipsText == null || tipsText.length() == 0) {
            tvTips.setVisibility(View.GONE);
        } else {
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setText(tipsText);
        }

        if (okText == null || okText.length() == 0) {
            btnOk.setVisibility(View.GONE);
        } else {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText(okText);
        }

        if (cancelText == null || cancelText.length() == 0) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(cancelText);
        }
    }

    public interface TipsActionListener {
        void run();
    }
}
