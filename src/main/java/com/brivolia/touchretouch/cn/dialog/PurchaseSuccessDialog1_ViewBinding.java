/*
 * Sends debounced clicks on PurchaseSuccessDialog1's btn_sure and btn_close to its shared
 * onViewClicked(View). The clicked view is passed along so the handler can switch on its id. No
 * fields are bound; unbind() drops the target and both listeners and throws if it is called again.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class PurchaseSuccessDialog1_ViewBinding implements Unbinder {
  private PurchaseSuccessDialog1 target;

  private View okView;

  private View closeView;

  public PurchaseSuccessDialog1_ViewBinding(PurchaseSuccessDialog1 target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the layout has no btn_sure.
    view = Utils.findRequiredView(source, R.id.btn_sure, "method 'onViewClicked'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // btn_close goes to the same handler, which tells it apart from btn_sure by id.
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onViewClicked'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    okView.setOnClickListener(null);
    okView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
