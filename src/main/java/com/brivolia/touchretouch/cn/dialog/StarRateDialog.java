/*
 * Shows a five-star rating row in a 265 by 260 dp window that a tap outside cannot close. The
 * constructor creates the stars. Each star reports its 0-based position to the listener and then
 * selects itself and every star before it. onCreate adds the stars to the starView row once
 * ButterKnife has bound it. Cancel logs an analytics event and dismisses.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.prilaren.analytics.EventLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StarRateDialog extends SafeDialog {

    private List<ImageView> starViews;
    private StarSelectListener listener;
    @BindView(R.id.starView)
    LinearLayout starView;
    /**
     * Held weakly; initStars reads it in the constructor while the caller's own reference still
     * keeps the Activity reachable.
     */
    private WeakReference<Activity> activityRef;

    public StarRateDialog(Activity activity, StarSelectListener listener) {
        super(activity, R.style.Dialog);
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
        // The Dialog window already exists in the constructor, so this size applies before
        // onCreate runs.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = DisplayUtils.dpToPx(265.0F);
        layoutParams.height = DisplayUtils.dpToPx(260.0F);
        window.setAttributes(layoutParams);
        setCanceledOnTouchOutside(false);
        initStars();
    }


    private void initStars() {
        starViews = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(activityRef.get());
            star.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is the star's index in starViews, 0 to 4; the listener runs
                    // before the stars' selection is updated.
                    listener.onStarSelected(starViews.indexOf(v));
                }
                // select every star up to and including the clicked one
                boolean findLastSelect = false;
                // Tapping the third star selects stars 0, 1 and 2, because the flag flips only
                // after the clicked star itself is handled; stars 3 and 4 are cleared.
                for (ImageView img : starViews) {
                    if (!findLastSelect) {
                        img.setSelected(true);
                    } else {
                        img.setSelected(false);
                    }
                    if (img == v) {
                        findLastSelect = true;
                    }
                }
            });
            star.setImageResource(R.drawable.selector_btn_star);
            starViews.add(star);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_star_rate);
        ButterKnife.bind(this);

        // Zero width with weight 1 shares the row equally among the five stars, each 30 dp tall
        // and centred vertically.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, DisplayUtils.dpToPx(30.0F), 1.0F);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i < 5; i++) {
            starView.addView(starViews.get(i), layoutParams);
        }
    }

    @OnClick(R.id.tvCancel)
    public void onViewClicked() {
        EventLogger.logEvent("保存页_非激励性评星_no");
        dismiss();
    }

    public interface StarSelectListener {
        void onStarSelected(int pos);
    }
}
