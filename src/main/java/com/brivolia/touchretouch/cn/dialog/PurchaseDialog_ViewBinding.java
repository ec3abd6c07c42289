/*
 * Attaches debounced click listeners to PurchaseDialog's btnOk and btnCancel, which call clickOk()
 * and clickCancel(). No fields are bound, so unbind() only drops the target and detaches both
 * listeners. A second unbind() throws IllegalStateException.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class PurchaseDialog_ViewBinding implements Unbinder {
  private PurchaseDialog target;

  private View okView;

  private View cancelView;

  public PurchaseDialog_ViewBinding(PurchaseDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the layout lacks btnOk.
    view = Utils.findRequiredView(source, R.id.btnOk, "method 'clickOk'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'clickCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind() call throw.
    target = null;


    okView.setOnClickListener(null);
    okView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
