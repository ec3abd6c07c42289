/*
 * Binds ProgressLoadingDialog's progress view, cancel button and root layout from the inflated
 * layout. Cancel clicks go to onViewClicked() through ButterKnife's debouncing listener. unbind()
 * clears all three fields and removes the click listener, and calling it twice throws
 * IllegalStateException.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.ProgressLoadingView;

public class ProgressLoadingDialog_ViewBinding implements Unbinder {
  private ProgressLoadingDialog target;

  private View cancelView;

  public ProgressLoadingDialog_ViewBinding(ProgressLoadingDialog target, View source) {
    this.target = target;

    View view;
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'loadingView'", ProgressLoadingView.class);
    // The cancel button is both a field and a click source, so its view is also kept in cancelView
    // for unbind().
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onViewClicked'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is not passed on, because the dialog's handler takes no parameters.
        target.onViewClicked();
      }
    });
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ProgressLoadingDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loadingView = null;
    target.btnCancel = null;
    target.rootView = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
