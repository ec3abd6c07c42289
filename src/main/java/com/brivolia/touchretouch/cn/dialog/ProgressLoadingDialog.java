package com.brivolia.touchretouch.cn.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.ProgressLoadingView;
import com.prilaren.analytics.EventLogger;

/**
 * Shows progress driven only by timers. After show(), progress rises from 0 to 60 over 5 seconds;
 * then the cancel button appears and progress rises from 60 to 80 over another 5 seconds and stays
 * there. progressAnimator holds whichever stage is current, so show() can stop it before starting
 * over. The cancel button notifies the CancelListener and dismisses the dialog.
 */
public class ProgressLoadingDialog extends SafeDialog {
    @BindView(R.id.loadingView)
    ProgressLoadingView loadingView;
    @BindView(R.id.btnCancel)
    TextView btnCancel;
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    /**
     * Supplied at construction; if it is null, a cancel click only dismisses.
     */
    private CancelListener cancelListener;
    /**
     * Reassigned by each stage, so it refers to the 0 to 60 animator until that ends and to the 60
     * to 80 animator afterwards.
     */
    private ValueAnimator progressAnimator;

    public ProgressLoadingDialog(Context context, CancelListener cancelListener) {
        super(context, R.style.Dialog);
        this.cancelListener = cancelListener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void animateToSixty() {
        progressAnimator = ValueAnimator.ofInt(0, 60);
        // Progress reaches 60 at 5000 ms, and the second stage ends 10000 ms after show().
        progressAnimator.setDuration(5000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                loadingView.setProgress((Integer) valueAnimator.getAnimatedValue());
                loadingView.invalidate();
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The cancel button becomes visible only once the first stage finishes; the second
                // stage then continues from the same value of 60.
                if (btnCancel != null) {
                    Log.d("ProgressLoadingDialog", "onAnimationEnd: 取消按钮");
                    EventLogger.logEvent("主编辑页面_loading_取消按钮");
                    btnCancel.setVisibility(View.VISIBLE);
                }
                animateToEighty();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Resets the bar and hides the button when the first stage begins, so a reused
                // dialog starts from zero.
                loadingView.setProgress(0);
                btnCancel.setVisibility(View.INVISIBLE);
            }
        });
        progressAnimator.start();
    }


    private void animateToEighty() {
        progressAnimator = ValueAnimator.ofInt(60, 80);
        progressAnimator.setDuration(5000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                loadingView.setProgress((Integer) valueAnimator.getAnimatedValue());
                loadingView.invalidate();
            }
        });
        progressAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_loading);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnCancel)
    public void onViewClicked() {
        if (cancelListener != null) {
            cancelListener.onCancel();
            Log.d("ProgressLoadingDialog", "onViewClicked: 点击取消按钮");
            EventLogger.logEvent("主编辑页面_loading_取消按钮_确定");
        }
        dismiss();
    }

    @Override
    public void show() {
        // super.show() must come first: on first use it runs onCreate, which binds the btnCancel
        // and loadingView used below.
        super.show();
        // Stops a stage still running from an earlier show before the first stage is restarted.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        btnCancel.setVisibility(View.INVISIBLE);
        loadingView.setProgress(0);
        animateToSixty();

    }

    public interface CancelListener {
        void onCancel();
    }
}
