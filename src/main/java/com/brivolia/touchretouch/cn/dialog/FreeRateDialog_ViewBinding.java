/*
 * Connects FreeRateDialog's layout to its fields and click handler, and undoes that link in
 * unbind(). Clicks on tvCancel and tvSure both go to the single onViewClicked(View), which tells
 * them apart by id. ButterKnife's debouncing listener drops a click that follows another too
 * closely.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class FreeRateDialog_ViewBinding implements Unbinder {
  private FreeRateDialog target;

  private View cancelView;

  private View sureView;

  public FreeRateDialog_ViewBinding(FreeRateDialog target, View source) {
    this.target = target;

    View view;
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    // tvCancel is both a bound field and a click source, so its raw view is also kept in
    // cancelView for unbind().
    view = Utils.findRequiredView(source, R.id.tvCancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tvCancel, "field 'tvCancel'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // tvSure has no field; only its click listener is attached.
    view = Utils.findRequiredView(source, R.id.tvSure, "method 'onViewClicked'");
    sureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    FreeRateDialog target = this.target;
    // A second unbind() throws instead of clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the dialog's fields and the click listeners drops the references this binding
    // created.
    target.tvContent = null;
    target.tvCancel = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    sureView.setOnClickListener(null);
    sureView = null;
  }
}
