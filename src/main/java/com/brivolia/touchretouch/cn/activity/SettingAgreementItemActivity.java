/*
 * The two public starters differ only in the int type extra they put into the intent. onCreate
 * reads that extra back and chooses the matching title and the local asset page. The back arrow
 * just finishes the screen, returning to whichever screen called the starter.
 */
package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;

/**
 * Shows one agreement page, the privacy policy or the user agreement, from the bundled assets.
 */
public class SettingAgreementItemActivity extends DensityFixActivity {

    /**
     * Only TYPE_USER_AGREEMENT picks the user agreement. Any other value, or a missing extra
     * (default TYPE_PRIVACY_POLICY), shows the privacy policy.
     */
    private static final String EXTRA_TYPE = "type";
    private static final int TYPE_PRIVACY_POLICY = 0;
    private static final int TYPE_USER_AGREEMENT = 1;

    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    public static void startPrivacyPolicy(Activity activity) {
        start(activity, TYPE_PRIVACY_POLICY);
    }

    public static void startUserAgreement(Activity activity) {
        start(activity, TYPE_USER_AGREEMENT);
    }

    private static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, SettingAgreementItemActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_agreement_item);
        // bind must follow setContentView, because the @BindView lookups search the layout that
        // was just set.
        ButterKnife.bind(this);
        if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_PRIVACY_POLICY) == TYPE_USER_AGREEMENT) {
            tvTitle.setText(R.string.User_agreement);
            webView.loadUrl("file:///android_asset/user_agreement.html");
        } else {
            tvTitle.setText(R.string.Privacy_policy);
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        }
    }

    @OnClick(R.id.ivBack)
    void clickBack() {
        finish();
    }
}
