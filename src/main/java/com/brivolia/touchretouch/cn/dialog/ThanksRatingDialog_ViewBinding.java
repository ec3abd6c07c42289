/*
 * Sends taps on the OK button to ThanksRatingDialog.onViewClicked through a debouncing listener
 * that drops rapid repeated taps. The view is kept so unbind can remove the listener.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class ThanksRatingDialog_ViewBinding implements Unbinder {
  private ThanksRatingDialog target;

  private View viewBtnOk;

  public ThanksRatingDialog_ViewBinding(final ThanksRatingDialog target, View source) {
    this.target = target;

    View view;
    // Fails with an exception if the layout has no btnOk.
    view = Utils.findRequiredView(source, R.id.btnOk, "method 'onViewClicked'");
    viewBtnOk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnOk.setOnClickListener(null);
    viewBtnOk = null;
  }
}
