/*
 * Two-step logout confirmation. Step 0 shows the first icon and message with a logout label. The
 * first press of the sure button records the message view's current height, moves to step 1, and
 * swaps in the second icon and message with a confirm label. Only the second press calls the sure
 * listener and dismisses; the close button dismisses at either step.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.resources.DrawableIds;
import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.StringIds;
import com.prilaren.resources.ViewIds;

public class LogoutDialog extends BaseDialog {
    private ImageView iconView;
    private TextView contentView;
    private TextView closeButton;
    private TextView sureButton;

    /**
     * 0 before the first press of the sure button and 1 after it. It is never set back to 0 on
     * this instance.
     */
    private int step = 0;
    private int contentHeight;

    private View.OnClickListener sureListener;

    public LogoutDialog(Context context) {
        super(context, LayoutIds.dialog8, false, true);
    }

    public LogoutDialog setSureListener(View.OnClickListener listener) {
        this.sureListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconView = findViewById(ViewIds.ivIcon);
        contentView = findViewById(ViewIds.tvContent);
        closeButton = findViewById(ViewIds.btn_close);
        sureButton = findViewById(ViewIds.btn_sure);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 0) {
                    // Read before the text changes, while the step-0 message is still laid out, so
                    // step 1 can reuse exactly that height.
                    contentHeight = contentView.getHeight();
                    step = 1;
                    refreshContent();
                    return;
                }

                if (sureListener != null) {
                    sureListener.onClick(v);
                }
                dismiss();
            }
        });

        refreshContent();
    }

    private void refreshContent() {
        if (step == 0) {
            iconView.setImageResource(DrawableIds.pop_image_ps1);
            contentView.setText(StringIds.logout_content_1);
            sureButton.setText(StringIds.logout);
        } else if (step == 1) {
            iconView.setImageResource(DrawableIds.pop_image_ps);
            contentView.setText(StringIds.logout_content_2);
            sureButton.setText(StringIds.sure_logout);

            // Pinning the height to the measured step-0 value keeps the dialog from resizing when
            // the second message has a different length.
            contentView.getLayoutParams().height = contentHeight;
            contentView.requestLayout();
        }
    }
}
