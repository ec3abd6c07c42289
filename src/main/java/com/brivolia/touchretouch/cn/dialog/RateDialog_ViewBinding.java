/*
 * Binds RateDialog's cancel text view. Taps on the cancel button, close icon and OK button go to
 * clickCancel, close and clickOk through debouncing listeners that drop rapid repeated taps. The
 * three views are kept so unbind can remove their listeners, and unbind also clears the target's
 * btnCancel field.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class RateDialog_ViewBinding implements Unbinder {
  private RateDialog target;

  private View viewBtnCancel;

  private View viewIvClose;

  private View viewBtnOk;

  public RateDialog_ViewBinding(RateDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'clickCancel'");
    // Fails with an exception if the btnCancel view is not a TextView, so the layout must keep
    // that type.
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", TextView.class);
    viewBtnCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivClose, "method 'close'");
    viewIvClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnOk, "method 'clickOk'");
    viewBtnOk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickOk();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared first while the old target's btnCancel is
    // still reachable.
    RateDialog target = this.target;
    // A second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnCancel = null;

    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
    viewIvClose.setOnClickListener(null);
    viewIvClose = null;
    viewBtnOk.setOnClickListener(null);
    viewBtnOk = null;
  }
}
