/*
 * Shows a launch screen that asks the user to accept the terms on first use. Once the terms are
 * accepted, now or on an earlier launch, it initializes the application, requests storage
 * permissions and then opens MainActivity. Acceptance is stored in the shared preference
 * "isFirstUseApp", and agreeing writes false so later launches skip the dialog. Permission results
 * reach a lazily built PermissionHelper whose listener either enters main directly or, after a
 * denial, offers settings. Choosing settings sets pendingLaunch, and onResume enters main when the
 * user comes back.
 */
package com.brivolia.touchretouch.cn.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.edit.AgreementState;
import com.brivolia.touchretouch.cn.util.PermissionHelper;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;

public class SplashActivity extends DensityFixActivity {

  private PermissionHelper permissionHelper;

  @BindView(R.id.dialogTerms)
  View dialogTerms;
  @BindView(R.id.tvContent)
  TextView tvContent;
  @BindView(R.id.btnAgree)
  TextView btnAgree;


  // Set when the user went to the permission settings; main is entered on return
  private boolean pendingLaunch;


  /**
   * The static flag is set before MainActivity starts so it can be read there. finish removes the
   * splash from the back stack, so Back from main doesn't return here.
   */
  private void enterMain() {
    AgreementState.launchedFromSplash = true;
    startActivity(new Intent(SplashActivity.this, MainActivity.class));
    finish();
  }

  /**
   * Only the first occurrence of each link text in the content string gets a link. The content
   * must contain both texts: indexOf gives -1 otherwise, and setSpan rejects the negative range.
   */
  private void showAgreement() {
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    String s = getString(R.string.authorized_instructions_content);
    String policy = getString(R.string.Privacy_policy);
    String agreement = getString(R.string.User_agreement);
    int policyStart = s.indexOf(policy);
    int agreementStart = s.indexOf(agreement);
    spannable.append(s);
    ClickableSpan span = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        SettingAgreementItemActivity.startPrivacyPolicy(SplashActivity.this);
      }

      // Super is not called, so the default link color is never applied. The ForegroundColorSpan
      // below sets the color, and this method only adds the underline.
      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
      }
    };
    spannable.setSpan(span, policyStart, policyStart + policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#E8842B")), policyStart, policyStart + policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    ClickableSpan span2 = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        SettingAgreementItemActivity.startUserAgreement(SplashActivity.this);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
      }
    };
    spannable.setSpan(span2, agreementStart, agreementStart + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#E8842B")), agreementStart, agreementStart + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Without LinkMovementMethod the TextView doesn't pass touches to the ClickableSpans, so the
    // links would not respond.
    tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    tvContent.setText(spannable);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A second launch into an existing task finishes here. The running task stays in front instead
    // of gaining another splash.
    if (!isTaskRoot()) {
      finish();
      return;
    }
    setContentView(R.layout.activity_splash);
    ButterKnife.bind(this);
    // The preference defaults to true, so a fresh install or cleared data shows the terms dialog.
    // In that case initialization and the permission request wait until clickRate.
    if (SpUtil.getInstance().getDefault().getBoolean("isFirstUseApp", true)) {
      dialogTerms.setVisibility(View.VISIBLE);
      showAgreement();
    } else {
      dialogTerms.setVisibility(View.GONE);
      MyApplication.initAfterAgreement();
      // Posting delays the permission request by 32 ms, so it runs only after onCreate has
      // returned.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        requestStoragePermission();
      }, 32);
    }
  }

  @OnClick(R.id.btnExit)
  void clickExit(View view){
    // Ends the process outright; no activity is finished and no result is delivered.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  /**
   * Handles the agree button despite its name. It stores acceptance, then runs the same
   * initialization and permission request as a returning launch.
   */
  @OnClick(R.id.btnAgree)
  void clickRate(View view){
    SpUtil.getInstance().getDefault().putBoolean("isFirstUseApp", false);
    dialogTerms.setVisibility(View.GONE);
    MyApplication.initAfterAgreement();
    requestStoragePermission();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The helper exists only after requestStoragePermission has run; results that arrive earlier
    // are dropped. Super is not called here.
    if (permissionHelper != null) {
      permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public void requestStoragePermission() {
    // The helper and its listener are built once and reused if the request is made again. A grant
    // goes straight to main. A denial shows a dialog: cancel enters main, while settings defers
    // entering main to onResume.
    if (permissionHelper == null) {
      permissionHelper = new PermissionHelper(SplashActivity.this, new PermissionHelper.PermissionResultListener() {
        @Override
        public void onResult(boolean isGranted) {
          if (!isGranted) {
            permissionHelper.showPermissionDialogWithCallback(
                    getString(R.string.Oops),
                    getString(R.string.no_photos_permission_tip),
                    new PermissionHelper.PermissionCallback() {
                      @Override
                      public void onSettingsClick() {
                        pendingLaunch = true;
                      }

                      @Override
                      public void onCancel() {
                        enterMain();
                      }
                    }
            );
          } else {
            enterMain();
          }
        }
      });
    }
    String[] needPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    permissionHelper.requestPermissions(needPermissions);
  }


  @Override
  protected void onResume() {
    super.onResume();
    // pendingLaunch is set only by the settings choice in the denial dialog, so a normal resume
    // doesn't start main. On return, main is entered whether or not permission was granted in
    // settings.
    if (pendingLaunch) {
      enterMain();
      pendingLaunch = false;
    }
  }
}
