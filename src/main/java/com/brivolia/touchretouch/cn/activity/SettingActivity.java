/*
 * Shows the settings screen: account login state, VIP status, and entries for sharing, rating,
 * feedback, purchase, restore and terms. ButterKnife fills the view fields in onCreate, after
 * which the activity registers on the default EventBus; it unregisters in onDestroy.
 * refreshLoginState and refreshVipState redraw the account and VIP rows from UserPrefs and
 * VipManager. They run on every onResume and again when login, logout, payment or result events
 * arrive on the main thread. The resumed flag, set in onResume and cleared in onPause, lets the
 * login handler skip a purchase restore while the screen is not in the foreground.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog1;
import com.brivolia.touchretouch.cn.dialog.RateDialog;
import com.brivolia.touchretouch.cn.util.LanguageUtil;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.event.IndexHolder;
import com.brivolia.touchretouch.cn.event.IndexedFlag;
import com.brivolia.touchretouch.cn.event.RespHolder;
import com.brivolia.touchretouch.cn.event.ResultCode;
import com.brivolia.touchretouch.cn.view.CircleImageView;
import com.prilaren.analytics.EventLogger;
import com.prilaren.feedback.FeedbackManager;
import com.prilaren.share.ShareHelper;
import com.prilaren.ui.TextStyleUtil;
import com.prilaren.wechatpay.RecordPanel;
import com.prilaren.wechatpay.UserPrefs;
import com.prilaren.utils.JsonUtil;
import com.prilaren.wechatpay.bean.UserInfo;
import com.prilaren.wechatpay.bean.WxVipItem;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends DensityFixActivity {
    @BindView(R.id.topBar)
    RelativeLayout topBar;
    @BindView(R.id.tvShare)
    TextView tvShare;
    @BindView(R.id.tabShare)
    LinearLayout tabShare;
    @BindView(R.id.tvRate)
    TextView tvRate;
    @BindView(R.id.tabRate)
    LinearLayout tabRate;
    @BindView(R.id.tabVip)
    RelativeLayout tabVip;
    @BindView(R.id.tabBuyVip)
    RelativeLayout tabBuyVip;
    @BindView(R.id.tabLogout)
    RelativeLayout tabLogout;
    @BindView(R.id.tvFeedback)
    TextView tvFeedback;
    @BindView(R.id.tabFeedback)
    LinearLayout tabFeedback;
    @BindView(R.id.tvSettings)
    TextView tvSettings;
    @BindView(R.id.ivIcon)
    CircleImageView ivIcon;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvVIPState)
    TextView tvVIPState;
    @BindView(R.id.ivVip)
    ImageView ivVip;
    @BindView(R.id.tvVip)
    TextView tvVip;
    @BindView(R.id.ivLogin)
    ImageView ivLogin;
    @BindView(R.id.tvVipDate)
    TextView tvVipDate;
    @BindView(R.id.tvLogin)
    TextView tvLogin;
    @BindView(R.id.tabLogin)
    LinearLayout tabLogin;
    @BindView(R.id.tabRestore)
    LinearLayout tabRestore;
    @BindView(R.id.tabTerms)
    LinearLayout tabTerms;

    /**
     * True between onResume and onPause. It is read only by onWeixinLogin, to decide whether a
     * restore may start.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding must come before anything touches the annotated fields, since topBar and
        // tvSettings are used right below.
        ButterKnife.bind(this);

        // Stays registered for the whole life of the activity, so events posted while it is paused
        // still reach the handlers.
        EventBus.getDefault().register(this);

        NotchHelper.getInstance().setDisplayInNotch(this);
        // The callback moves topBar down by setting its top margin to the notch rectangle's bottom
        // edge. With several rects, each one overwrites the margin, so the last in the list
        // decides it. topBar's layout params must be RelativeLayout.LayoutParams, or the cast
        // throws.
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("SettingActivity", "Is this screen notch? " + info.hasNotch);
                if (info.hasNotch) {
                    // Move the top bar below the notch area
                    for (Rect rect : info.notchRects) {
                        Log.i("SettingActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
                        layoutParams.topMargin = rect.bottom;
                        topBar.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        hideSettingsTitle();
        TextStyleUtil.applyStyle(tvSettings);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds the line as the prefix, then the free-trial end date from VipManager, then the
     * suffix. A null date is appended by StringBuilder as the text "null".
     */
    private String buildVipDateText() {
        String date = VipManager.getFreeTrialEndDate();
        StringBuilder sb = new StringBuilder("VIP：");
        sb.append(date).append("到期");
        return sb.toString();
    }

    private void hideSettingsTitle() {
        tvSettings.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both rows are rebuilt on each resume, so state changed elsewhere while this screen was
        // hidden shows up on return.
        resumed = true;

        refreshLoginState();
        refreshVipState();
    }

    @OnClick(R.id.tabShare)
    void clickShare() {
        EventLogger.logEvent("设置_推荐");
        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.setContent(LanguageUtil.getStoreUrl());
        shareHelper.share();
    }

    @OnClick(R.id.tabRate)
    void clickRate(View v) {
        EventLogger.logEvent("设置_评星");
        RateDialog rateDialog = new RateDialog(this);
        rateDialog.show();
    }

    @OnClick(R.id.tabFeedback)
    void clickFeedback() {
        EventLogger.logEvent("设置_反馈");
        FeedbackManager.getInstance().openFeedback(this);
    }

    @OnClick(R.id.ivBack)
    void clickBack() {
        finish();
    }

    /**
     * One handler serves six ids. The switch dispatches on the clicked view's id, and an id
     * outside the cases does nothing.
     */
    @OnClick({R.id.tabBuyVip, R.id.tabLogin,
            R.id.tabLogout, R.id.tabRestore, R.id.tabUser, R.id.tabTerms})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // tabLogin toggles: it logs out immediately when logged in and otherwise starts a
            // login. tabLogout instead goes through confirmLogout.
            case R.id.tabLogin:
                if (UserPrefs.isLoggedIn()) {
                    RecordPanel.getInstance().logout();
                } else {
                    RecordPanel.getInstance().requestLogin(false);
                }
                break;
            // tabUser only starts a login and does nothing for a user who is already logged in.
            case R.id.tabUser:
                if (!UserPrefs.isLoggedIn()) {
                    RecordPanel.getInstance().requestLogin(false);
                }
                break;
            case R.id.tabBuyVip:
                showPurchaseDialog();
                break;
            case R.id.tabLogout:
                RecordPanel.getInstance().confirmLogout(this);
                break;
            case R.id.tabRestore:
                RecordPanel.getInstance().restorePurchase(this);
                break;
            case R.id.tabTerms:
                startActivity(new Intent(this, TermsActivity.class));
                break;
        }
    }

    /**
     * The listeners are attached after show(). This still works because no tap can be handled
     * until this main-thread call returns. Both lambdas capture the same dialog and dismiss it.
     */
    private void showPurchaseDialog() {
        EventLogger.logEvent("主编辑页面_滤镜_内购弹窗");
        PurchaseDialog dialog = new PurchaseDialog(this);
        dialog.show();
        dialog.setOkListener(new PurchaseDialog.ActionListener() {
            @Override
            public void onAction() {
                EventLogger.logEvent("主编辑页面_滤镜_内购弹窗_去购买");
                VipManager.purchaseForever();

                dialog.dismiss();
            }
        });

        dialog.setCancelListener(() -> {
            EventLogger.logEvent("主编辑页面_滤镜_内购弹窗_关闭");
            dialog.dismiss();
        });
    }

    /**
     * Reached from onWeixinPay when no one is logged in. OK asks for a login; cancel opens a
     * second dialog that offers login again.
     */
    private void showPurchaseSuccessDialog() {
        PurchaseSuccessDialog dialog = new PurchaseSuccessDialog(this);
        dialog.setOkListener(view -> RecordPanel.getInstance().requestLogin(false));

        dialog.setCancelListener(view -> showPurchaseSuccessDialog1());
        dialog.show();
    }

    private void showPurchaseSuccessDialog1() {
        PurchaseSuccessDialog1 dialog = new PurchaseSuccessDialog1(this);
        dialog.setOkListener(view -> RecordPanel.getInstance().requestLogin(false));
        dialog.show();
    }

    /**
     * Either outcome redraws the VIP row on the main thread through runOnUiThread. The redraw
     * reads VipManager, not the list passed to the callback.
     */
    private void queryVipList() {
        RecordPanel.getInstance().queryVipItems(new RecordPanel.RecordCallback() {
            @Override
            public void onSuccess(List<WxVipItem> list) {
                runOnUiThread(() -> refreshVipState());
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> refreshVipState());
            }
        });
    }

    /**
     * Index 0 is handled as a successful login: both rows are redrawn, then flag picks the
     * follow-up. A true flag restores purchases, but only while resumed; a false flag queries the
     * VIP items. Any other index shows the login-failed toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinLogin(IndexedFlag indexed) {
        if (indexed.index == 0) {
            refreshLoginState();
            refreshVipState();

            if (indexed.flag) {
                // A paused screen skips the restore entirely; nothing here retries it on the next
                // resume.
                if (!resumed) {
                    return;
                }

                RecordPanel.getInstance().restorePurchase(SettingActivity.this);
            } else {
                queryVipList();
            }
        } else {
            ToastUtils.showToastRes(R.string.login_failed);
        }
    }

    /**
     * Only index 0 counts as success. Only the login row is redrawn, not the VIP row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinLogout(IndexHolder result) {
        if (result.index == 0) {
            refreshLoginState();
        } else {
            ToastUtils.showToastRes(R.string.logout_failed);
        }
    }

    /**
     * Logged out: the default icon, name and login button are shown, and the logout row is hidden.
     * Logged in: the stored user-info JSON is parsed. If parsing throws or yields null, the icon
     * and name keep their previous values, while the button and logout row still switch to the
     * logged-in look.
     */
    private void refreshLoginState() {
        if (!UserPrefs.isLoggedIn()) {
            tvName.setText(R.string.un_login);
            ivIcon.setImageResource(R.drawable.setting_icon_user);
            ivLogin.setImageResource(R.drawable.selector_btn_edit_wxlogin);
            tvLogin.setText(R.string.wechat_login);

            tabLogout.setVisibility(View.GONE);
        } else {
            String content = UserPrefs.getInstance().getUserInfoJson();
            UserInfo userInfo = null;
            try {
                userInfo = JsonUtil.readValue(content, UserInfo.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInfo != null) {
                // Glide is not started for a finishing or destroyed activity, because Glide.with
                // rejects a destroyed activity.
                if (!this.isFinishing() && !this.isDestroyed()) {
                    Glide.with(this).load(userInfo.avatar).placeholder(R.drawable.setting_icon_user).into(ivIcon);
                }
                tvName.setText(userInfo.nickname);
            }

            ivLogin.setImageResource(R.drawable.selector_btn_edit_wxexit);
            tvLogin.setText(R.string.login_out);

            tabLogout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three cases. Without access, the buy row and the normal-user text are shown. With access as
     * a paid user, the date line is hidden, and the state shows the forever text if logged in or
     * the plain VIP text if not. With access but no payment, the trial end date appears in both
     * the date line and the state line.
     */
    private void refreshVipState() {
        if (VipManager.hasAccess()) {
            tabVip.setVisibility(View.VISIBLE);
            tabBuyVip.setVisibility(View.GONE);
            if(VipManager.isPaidUser()) {
                if(UserPrefs.isLoggedIn()) {
                    tvVipDate.setVisibility(View.GONE);
                    tvVIPState.setText(R.string.vip_forever);
                } else {
                    tvVipDate.setVisibility(View.GONE);
                    tvVIPState.setText(R.string.vip_user);
                }
            } else {
                tvVipDate.setVisibility(View.VISIBLE);

                tvVipDate.setText(buildVipDateText());
                tvVIPState.setText(buildVipDateText());
            }
        } else {
            tabVip.setVisibility(View.GONE);
            tabBuyVip.setVisibility(View.VISIBLE);
            tvVIPState.setText(R.string.normal_user);
        }
    }

    /**
     * Only a response whose errCode is ERR_OK is acted on; a null resp or any error code is
     * ignored. A logged-in user gets no dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinPay(RespHolder holder) {
        BaseResp resp = holder.resp;
        if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (!UserPrefs.isLoggedIn()) {
                showPurchaseSuccessDialog();
            }
        }
    }

    /**
     * Only code 1000 is acted on. The success event is logged only when VipManager then reports
     * access, but the VIP row is redrawn either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateVipState(ResultCode result) {
        if (result.getCode() == 1000) {
            if (VipManager.hasAccess()) {
                EventLogger.logEvent("设置_内购成功");
            }

            refreshVipState();
        }
    }
}
