/*
 * Binds SplashActivity's terms dialog, content text and agree button to layout views, and wires
 * the agree and exit buttons to clickRate and clickExit. unbind clears all of it and may run only
 * once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  private View btnAgreeView;

  private View btnExitView;

  public SplashActivity_ViewBinding(final SplashActivity target, View source) {
    this.target = target;

    View view;
    target.dialogTerms = Utils.findRequiredView(source, R.id.dialogTerms, "field 'dialogTerms'");
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    // The agree button is looked up once; it is stored as the typed field and also given the click
    // listener. The exit button gets only a listener.
    view = Utils.findRequiredView(source, R.id.btnAgree, "field 'btnAgree' and method 'clickRate'");
    target.btnAgree = Utils.castView(view, R.id.btnAgree, "field 'btnAgree'", TextView.class);
    btnAgreeView = view;
    // The debouncing listener drops a click that arrives before the previous click's posted reset.
    // A quick double tap therefore doesn't run clickRate twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRate(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnExit, "method 'clickExit'");
    btnExitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickExit(v);
      }
    });
  }

  @Override
  public void unbind() {
    SplashActivity target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogTerms = null;
    target.tvContent = null;
    target.btnAgree = null;

    btnAgreeView.setOnClickListener(null);
    btnAgreeView = null;
    btnExitView.setOnClickListener(null);
    btnExitView = null;
  }
}
