/*
 * One-button notice on layout dialog2, shown by BillingActivity when the purchase check reports
 * failure. Its OK button only dismisses it.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.ViewIds;

public class InfoDialog extends BaseDialog {
    private TextView okButton;

    public InfoDialog(Context context) {
        super(context, LayoutIds.dialog2, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate, which sets the content view that findViewById searches.
        okButton = findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
