/*
 * Color-picker cell: a RelativeLayout holding a selection-icon image and, centered over it, a
 * rounded block filled with the swatch color. The block can't be sized until the icon has a
 * measured size, so initViews posts its creation to run after layout. setSelected then only
 * switches the icon between visible and invisible.
 */
package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.DisplayUtils;

public class ColorSwatchView extends RelativeLayout {

    private int color;
    private View colorView;
    private ImageView selectedIcon;

    public ColorSwatchView(int color, Context context) {
        super(context);
        this.color = color;
        initViews(context);
    }

    private void initViews(Context context) {
        selectedIcon = new ImageView(context);
        selectedIcon.setImageResource(R.drawable.drawing_icon_selected);
        selectedIcon.setVisibility(View.INVISIBLE);

        // The icon is as wide as its drawable and as tall as the swatch.
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(selectedIcon, layoutParams2);

        // The color view is sized from the icon, so it is added once the icon has been laid out
        selectedIcon.post(() -> {
            colorView = new View(context);
            colorView.setBackgroundColor(color);
            RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The block is dpToPx(4) shorter and dpToPx(8) narrower than the icon, so the icon
            // shows around it; these sizes override the MATCH_PARENT passed above.
            layoutParams.height = selectedIcon.getHeight() - DisplayUtils.dpToPx(4.0F);
            layoutParams.width = selectedIcon.getWidth() - DisplayUtils.dpToPx(8.0F);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(colorView, layoutParams);

            // Clipping to the provider's outline is what rounds the block's corners.
            RoundOutlineProvider outlineProvider =
                    new RoundOutlineProvider(this, layoutParams);
            colorView.setOutlineProvider(outlineProvider);
            colorView.setClipToOutline(true);
        });
    }

    /**
     * Depends on colorView, which exists only once the posted block in initViews has run.
     */
    public void setColor(int color) {
        this.color = color;
        colorView.setBackgroundColor(color);
    }

    public int getColor() {
        return this.color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            selectedIcon.setVisibility(View.VISIBLE);
        } else {
            selectedIcon.setVisibility(View.INVISIBLE);
        }
    }
}
