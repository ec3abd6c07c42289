/*
 * Binds StarRateDialog's starView row and sends taps on the cancel text to onViewClicked through a
 * debouncing listener that drops rapid repeated taps. unbind clears starView and the cancel
 * listener, and throws if called a second time.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class StarRateDialog_ViewBinding implements Unbinder {
  private StarRateDialog target;

  private View viewTvCancel;

  public StarRateDialog_ViewBinding(final StarRateDialog target, View source) {
    this.target = target;

    View view;
    // Fails with an exception if starView is missing or is not a LinearLayout.
    target.starView = Utils.findRequiredViewAsType(source, R.id.starView, "field 'starView'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tvCancel, "method 'onViewClicked'");
    viewTvCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    StarRateDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.starView = null;

    viewTvCancel.setOnClickListener(null);
    viewTvCancel = null;
  }
}
