/*
 * Seek bar that accepts a drag only when it starts on the thumb: a press more than 3 dp to either
 * side of the thumb's bounds is refused, so tapping the track does not make the value jump.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class CustomSeekBar extends SeekBar {
    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
// 限制滑动区域

        int left = getThumb().getBounds().left + getPaddingLeft() - getThumbOffset();
        int right = getThumb().getBounds().right + getPaddingLeft() - getThumbOffset();
        int seekBarX = (int) event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for the down event means the view receives none of that gesture's
            // later events.
            if (seekBarX <= left - DisplayUtils.dpToPx(3) || seekBarX >= right + DisplayUtils.dpToPx(3)) {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
