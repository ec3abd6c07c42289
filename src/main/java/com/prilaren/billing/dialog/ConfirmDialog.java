/*
 * Confirmation dialog on layout dialog3. It is not cancelled by touches outside it, and BaseDialog
 * consumes the back-key release.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.ViewIds;

public class ConfirmDialog extends BaseDialog {
    private TextView okButton;
    private View.OnClickListener clickListener;

    public ConfirmDialog(Context context) {
        super(context, LayoutIds.dialog3, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view only exists once super.onCreate has set the layout. Pressing OK dismisses the
        // dialog.
        okButton = findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }
}
