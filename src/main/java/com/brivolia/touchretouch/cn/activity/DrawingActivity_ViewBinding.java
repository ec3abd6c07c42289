/*
 * Wires DrawingActivity's layout to its fields and click handlers through ButterKnife. The
 * constructor looks up each required view under source by id, stores the typed ones on the
 * activity, and attaches a debounced click listener to ten of them. Nine of those listeners
 * forward the clicked view to target.onViewClicked, while the ivReset listener calls
 * target.onBannerClick with no argument. Each clicked view is also kept in a field of the binding,
 * so that unbind can later detach its listener and null the activity's view fields; unbind may run
 * only once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.DoodleView;
import com.brivolia.touchretouch.cn.view.MagnifierView2;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TextColorPickerView;
import com.brivolia.touchretouch.cn.view.TouchPointView;

public class DrawingActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the views; unbind sets it to null, and that null is what makes a second
   * unbind throw.
   */
  private DrawingActivity target;

  /**
   * These hold clicked views only so unbind can remove their listeners; ivErase, btnBack, ivHome,
   * ivTutorial, ivReDraw and ivSave have no activity field, so these references are the only
   * handle kept on them.
   */
  private View viewIvUndo;

  private View viewIvRedo;

  private View viewIvPicker;

  private View viewIvReset;

  private View viewIvErase;

  private View viewBtnBack;

  private View viewIvHome;

  private View viewIvTutorial;

  private View viewIvReDraw;

  private View viewIvSave;

  /**
   * Each lookup throws IllegalStateException, quoting its description string, when the id is
   * absent under source; a layout missing one of these ids fails here, and fields assigned before
   * that point stay set.
   */
  public DrawingActivity_ViewBinding(final DrawingActivity target, View source) {
    this.target = target;

    View view;
    // Fetched once as a plain View and then cast, because the same instance serves both the ivUndo
    // field and its listener; castView reports a wrong widget type as IllegalStateException rather
    // than a raw ClassCastException.
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onViewClicked'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    viewIvUndo = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click on any view
    // using this listener class is still being handled in the same main-thread turn, so a fast
    // double tap on undo does not run it twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passing v gives the shared handler its only clue to which of the nine buttons fired.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onViewClicked'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    viewIvRedo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views with no click handling are found and cast in a single call.
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.ivPicker, "field 'ivPicker' and method 'onViewClicked'");
    target.ivPicker = Utils.castView(view, R.id.ivPicker, "field 'ivPicker'", ImageView.class);
    viewIvPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.colorPickerLayout = Utils.findRequiredViewAsType(source, R.id.colorPickerLayout, "field 'colorPickerLayout'", LinearLayout.class);
    target.colorBaseLayout = Utils.findRequiredViewAsType(source, R.id.colorBaseLayout, "field 'colorBaseLayout'", LinearLayout.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
    target.doodleView = Utils.findRequiredViewAsType(source, R.id.doodleView, "field 'doodleView'", DoodleView.class);
    target.colorPickerView = Utils.findRequiredViewAsType(source, R.id.colorPickerView, "field 'colorPickerView'", TextColorPickerView.class);
    target.cursorView = Utils.findRequiredViewAsType(source, R.id.cursorView, "field 'cursorView'", CircleColorView.class);
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchPointView.class);
    // The description names onBannerClick, so a missing ivReset id is reported against that
    // method.
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onBannerClick'");
    target.ivReset = Utils.castView(view, R.id.ivReset, "field 'ivReset'", ImageView.class);
    viewIvReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Unlike every other button here, no view is passed to the handler.
        target.onBannerClick();
      }
    });
    target.magnifierView = Utils.findRequiredViewAsType(source, R.id.magnifierView, "field 'magnifierView'", MagnifierView2.class);
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    // Only a listener is bound for ivErase; the activity gets no field for it, so viewIvErase is
    // the sole reference.
    view = Utils.findRequiredView(source, R.id.ivErase, "method 'onViewClicked'");
    viewIvErase = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'onViewClicked'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivHome, "method 'onViewClicked'");
    viewIvHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onViewClicked'");
    viewIvTutorial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onViewClicked'");
    viewIvReDraw = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSave, "method 'onViewClicked'");
    viewIvSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    DrawingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null is what makes the check above reject any later call.
    this.target = null;

    // Nulling the activity's fields drops its references to views of a layout that may be
    // discarded, letting them be collected.
    target.ivUndo = null;
    target.ivRedo = null;
    target.ivCompare = null;
    target.seekBar = null;
    target.ivPicker = null;
    target.colorPickerLayout = null;
    target.colorBaseLayout = null;
    target.ivImage = null;
    target.ivBack = null;
    target.container = null;
    target.topLayout = null;
    target.mainContainer = null;
    target.horizontalScrollView = null;
    target.doodleView = null;
    target.colorPickerView = null;
    target.cursorView = null;
    target.touchPointView = null;
    target.ivReset = null;
    target.magnifierView = null;
    target.tvToast = null;

    // Each anonymous listener captures the final target parameter, so removing it stops the views
    // from keeping the activity reachable through their listeners.
    viewIvUndo.setOnClickListener(null);
    viewIvUndo = null;
    viewIvRedo.setOnClickListener(null);
    viewIvRedo = null;
    viewIvPicker.setOnClickListener(null);
    viewIvPicker = null;
    viewIvReset.setOnClickListener(null);
    viewIvReset = null;
    viewIvErase.setOnClickListener(null);
    viewIvErase = null;
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewIvHome.setOnClickListener(null);
    viewIvHome = null;
    viewIvTutorial.setOnClickListener(null);
    viewIvTutorial = null;
    viewIvReDraw.setOnClickListener(null);
    viewIvReDraw = null;
    viewIvSave.setOnClickListener(null);
    viewIvSave = null;
  }
}
