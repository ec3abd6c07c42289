package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * In-layout toast: show() puts the text up and hides it 1.5 s after the last call, so a quick
 * series of calls (the zoom readout) keeps one message on screen and updates it in place.
 */
public class RepeatToast extends TextView {
    private static final long DURATION = 1500;

    private final Runnable hideRunnable = this::hide;

    public RepeatToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String text) {
        setText(text);
        setVisibility(View.VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, DURATION);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        setVisibility(View.INVISIBLE);
    }
}
