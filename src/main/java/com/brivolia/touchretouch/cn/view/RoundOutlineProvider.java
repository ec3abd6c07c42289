/*
 * Gives a swatch's color block its outline: a rectangle from the origin, sized by the shared
 * layout params, with corners rounded by dpToPx(2).
 */
package com.brivolia.touchretouch.cn.view;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.brivolia.touchretouch.cn.util.DisplayUtils;

class RoundOutlineProvider extends ViewOutlineProvider {
    final ColorSwatchView owner;
    final RelativeLayout.LayoutParams layoutParams;

    RoundOutlineProvider(ColorSwatchView owner, RelativeLayout.LayoutParams layoutParams) {
        this.owner = owner;
        this.layoutParams = layoutParams;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // Width and height are read on every call, so the outline follows later changes to the
        // same params object.
        outline.setRoundRect(0, 0, layoutParams.width, layoutParams.height, DisplayUtils.dpToPx(2.0F));
    }
}
