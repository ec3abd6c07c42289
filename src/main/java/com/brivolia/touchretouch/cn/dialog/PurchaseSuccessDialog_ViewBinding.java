/*
 * Wires the sure and cancel buttons of the layout to the target's onViewClicked. The tapped view
 * is passed along, so the one handler can tell the two buttons apart. Both views are kept so
 * unbind can detach their listeners. Each tap goes through a debouncing listener, so rapid
 * repeated taps are dropped.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class PurchaseSuccessDialog_ViewBinding implements Unbinder {
  private PurchaseSuccessDialog target;

  private View viewBtnSure;

  private View viewBtnCancel;

  public PurchaseSuccessDialog_ViewBinding(final PurchaseSuccessDialog target, View source) {
    this.target = target;

    View view;
    // Fails with an exception naming the bound method if the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.btn_sure, "method 'onViewClicked'");
    viewBtnSure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onViewClicked'");
    viewBtnCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call throws instead of touching already-cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnSure.setOnClickListener(null);
    viewBtnSure = null;
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
  }
}
