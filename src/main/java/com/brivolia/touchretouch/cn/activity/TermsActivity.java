/*
 * onCreate wires its three rows directly with findViewById rather than through view binding. Back
 * finishes the screen, and each tab passes this activity to a static starter of
 * SettingAgreementItemActivity.
 */
package com.brivolia.touchretouch.cn.activity;

import android.os.Bundle;

import com.brivolia.touchretouch.cn.R;

/**
 * Lists the two agreements; each row opens its page in SettingAgreementItemActivity.
 */
public class TermsActivity extends DensityFixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.tabPrivacyPolicy).setOnClickListener(v -> SettingAgreementItemActivity.startPrivacyPolicy(this));
        findViewById(R.id.tabUserAgreement).setOnClickListener(v -> SettingAgreementItemActivity.startUserAgreement(this));
    }
}
