package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A toast drawn inside the layout, for messages that repeat quickly (the zoom percentage while
 * pinching): each show replaces the text and restarts the time it stays up.
 */
public class RepeatToast extends TextView {
    private static final long SHOW_TIME = 1500;
    private final Runnable hideTask = this::hide;

    public RepeatToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String text) {
        setText(text);
        setVisibility(VISIBLE);
        removeCallbacks(hideTask);
        postDelayed(hideTask, SHOW_TIME);
    }

    public void hide() {
        removeCallbacks(hideTask);
        setVisibility(GONE);
    }

    /**
     * Hides the toast, e.g. when the screen comes back, so no message from before stays up.
     */
    public void reset() {
        hide();
    }
}
