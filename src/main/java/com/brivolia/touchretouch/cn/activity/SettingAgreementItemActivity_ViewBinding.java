/*
 * Binds SettingAgreementItemActivity's web view and title to their layout views and routes clicks
 * on the back icon to clickBack. unbind undoes both and may run only once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class SettingAgreementItemActivity_ViewBinding implements Unbinder {
  private SettingAgreementItemActivity target;

  private View ivBackView;

  /**
   * Each lookup fails at once if the layout lacks the id or the view has the wrong type. The back
   * view is kept here only so unbind can detach its listener later.
   */
  public SettingAgreementItemActivity_ViewBinding(final SettingAgreementItemActivity target,
      View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivBack, "method 'clickBack'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    SettingAgreementItemActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.tvTitle = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
