/*
 * Progress dialog shown while purchase records are checked. onCreate wires the cancel button to
 * dismiss and starts an animation on the loading view. show() then schedules the cancel button to
 * become visible three seconds later.
 */
package com.prilaren.billing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.resources.AnimIds;
import com.prilaren.resources.LayoutIds;
import com.prilaren.resources.ViewIds;

/**
 * 计费模块-正在检测你的内购记录
 */
public class LoadingDialog2 extends BaseDialog {
    private Context context;
    private TextView cancelButton;
    private ImageView loadingView;

    public LoadingDialog2(Context context) {
        super(context, LayoutIds.dialog1, false, true);
        // Kept for loading the animation resource in onCreate.
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelButton = findViewById(ViewIds.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loadingView = findViewById(ViewIds.loading_view);
        Animation rotateAnim = AnimationUtils.loadAnimation(context, AnimIds.loading_animation);
        loadingView.startAnimation(rotateAnim);
    }

    @Override
    public void show() {
        super.show();
        // On the first display, super.show() runs onCreate before it returns, so the button has
        // been found by now. Each call to show posts another 3000 ms task, and the null checks
        // skip the change if the view is absent.
        if (cancelButton != null) {
            cancelButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 3000);
        }
    }
}
