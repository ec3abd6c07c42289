/*
 * Binds SettingActivity's layout with ButterKnife. The constructor finds each required view and
 * casts it into the activity's matching field. For clickable rows it also attaches a debouncing
 * listener that forwards to the activity's click method. Six rows (tabBuyVip, tabLogout, tabLogin,
 * tabRestore, tabTerms, tabUser) all go to onViewClicked, which tells them apart by view id.
 * unbind() nulls the activity fields, removes each listener, and throws if called a second time.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.CircleImageView;

public class SettingActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind(). A null value means the bindings are already released.
     */
    private SettingActivity target;

    /**
     * Each clickable view is kept here so unbind() can detach its listener. ivBack and tabUser are
     * held only here, not in activity fields.
     */
    private View tabShareView;

    private View tabRateView;

    private View tabBuyVipView;

    private View tabLogoutView;

    private View tabFeedbackView;

    private View tabLoginView;

    private View tabRestoreView;

    private View tabTermsView;

    private View ivBackView;

    private View tabUserView;

    /**
     * A missing id or a wrong view class throws during binding, with the quoted description naming
     * the field or method that needed the view. activity_setting must therefore contain every id
     * below.
     */
    public SettingActivity_ViewBinding(final SettingActivity target, View source) {
        this.target = target;

        View view;
        // Display-only views are found and cast in one call and get no listener.
        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
        target.tvShare = Utils.findRequiredViewAsType(source, R.id.tvShare, "field 'tvShare'", TextView.class);
        // A view that is both a field and a click target is looked up once, cast into the field,
        // then wired to its handler.
        view = Utils.findRequiredView(source, R.id.tabShare, "field 'tabShare' and method 'clickShare'");
        target.tabShare = Utils.castView(view, R.id.tabShare, "field 'tabShare'", LinearLayout.class);
        tabShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickShare();
            }
        });
        target.tvRate = Utils.findRequiredViewAsType(source, R.id.tvRate, "field 'tvRate'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tabRate, "field 'tabRate' and method 'clickRate'");
        target.tabRate = Utils.castView(view, R.id.tabRate, "field 'tabRate'", LinearLayout.class);
        tabRateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // clickRate receives the clicked view. The other handlers here either take no
                // argument or receive the view for id dispatch in onViewClicked.
                target.clickRate(p0);
            }
        });
        target.tabVip = Utils.findRequiredViewAsType(source, R.id.tabVip, "field 'tabVip'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.tabBuyVip, "field 'tabBuyVip' and method 'onViewClicked'");
        target.tabBuyVip = Utils.castView(view, R.id.tabBuyVip, "field 'tabBuyVip'", RelativeLayout.class);
        tabBuyVipView = view;
        // Debouncing drops repeat clicks until the listener re-enables itself on the main thread,
        // so a double tap on the buy row opens one purchase dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tabLogout, "field 'tabLogout' and method 'onViewClicked'");
        target.tabLogout = Utils.castView(view, R.id.tabLogout, "field 'tabLogout'", RelativeLayout.class);
        tabLogoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.tvFeedback = Utils.findRequiredViewAsType(source, R.id.tvFeedback, "field 'tvFeedback'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tabFeedback, "field 'tabFeedback' and method 'clickFeedback'");
        target.tabFeedback = Utils.castView(view, R.id.tabFeedback, "field 'tabFeedback'", LinearLayout.class);
        tabFeedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickFeedback();
            }
        });
        target.tvSettings = Utils.findRequiredViewAsType(source, R.id.tvSettings, "field 'tvSettings'", TextView.class);
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", CircleImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
        target.tvVIPState = Utils.findRequiredViewAsType(source, R.id.tvVIPState, "field 'tvVIPState'", TextView.class);
        target.ivVip = Utils.findRequiredViewAsType(source, R.id.ivVip, "field 'ivVip'", ImageView.class);
        target.tvVip = Utils.findRequiredViewAsType(source, R.id.tvVip, "field 'tvVip'", TextView.class);
        target.ivLogin = Utils.findRequiredViewAsType(source, R.id.ivLogin, "field 'ivLogin'", ImageView.class);
        target.tvVipDate = Utils.findRequiredViewAsType(source, R.id.tvVipDate, "field 'tvVipDate'", TextView.class);
        target.tvLogin = Utils.findRequiredViewAsType(source, R.id.tvLogin, "field 'tvLogin'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tabLogin, "field 'tabLogin' and method 'onViewClicked'");
        target.tabLogin = Utils.castView(view, R.id.tabLogin, "field 'tabLogin'", LinearLayout.class);
        tabLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tabRestore, "field 'tabRestore' and method 'onViewClicked'");
        target.tabRestore = Utils.castView(view, R.id.tabRestore, "field 'tabRestore'", LinearLayout.class);
        tabRestoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tabTerms, "field 'tabTerms' and method 'onViewClicked'");
        target.tabTerms = Utils.castView(view, R.id.tabTerms, "field 'tabTerms'", LinearLayout.class);
        tabTermsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivBack, "method 'clickBack'");
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
        // tabUser has no field in the activity; its only binding is the shared onViewClicked
        // handler.
        view = Utils.findRequiredView(source, R.id.tabUser, "method 'onViewClicked'");
        tabUserView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        SettingActivity target = this.target;
        // Guards against a second unbind. The target is read, checked and nulled before any field
        // is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the fields set in the constructor are cleared. After this they are null, so the
        // activity must not touch them.
        target.topBar = null;
        target.tvShare = null;
        target.tabShare = null;
        target.tvRate = null;
        target.tabRate = null;
        target.tabVip = null;
        target.tabBuyVip = null;
        target.tabLogout = null;
        target.tvFeedback = null;
        target.tabFeedback = null;
        target.tvSettings = null;
        target.ivIcon = null;
        target.tvName = null;
        target.tvVIPState = null;
        target.ivVip = null;
        target.tvVip = null;
        target.ivLogin = null;
        target.tvVipDate = null;
        target.tvLogin = null;
        target.tabLogin = null;
        target.tabRestore = null;
        target.tabTerms = null;

        // Removing the listeners breaks the view-to-activity reference held through target, so the
        // views no longer keep the activity reachable.
        tabShareView.setOnClickListener(null);
        tabShareView = null;
        tabRateView.setOnClickListener(null);
        tabRateView = null;
        tabBuyVipView.setOnClickListener(null);
        tabBuyVipView = null;
        tabLogoutView.setOnClickListener(null);
        tabLogoutView = null;
        tabFeedbackView.setOnClickListener(null);
        tabFeedbackView = null;
        tabLoginView.setOnClickListener(null);
        tabLoginView = null;
        tabRestoreView.setOnClickListener(null);
        tabRestoreView = null;
        tabTermsView.setOnClickListener(null);
        tabTermsView = null;
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        tabUserView.setOnClickListener(null);
        tabUserView = null;
    }
}
