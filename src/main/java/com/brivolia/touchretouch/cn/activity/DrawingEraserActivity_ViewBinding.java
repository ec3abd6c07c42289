/*
 * Connects DrawingEraserActivity's layout to its fields and click handlers using ButterKnife. The
 * constructor finds each required view under source by id and assigns most of them to the
 * activity, some as plain View and others cast to a widget type. It gives eleven of them a
 * debounced listener that forwards the clicked view to target.onClick. The clicked views are also
 * kept in the binding's own fields, since ivBack, ivHome, ivTutorial, ivSave and ivReDraw have no
 * activity field. unbind then clears the activity's fields and detaches every listener, and it may
 * run only once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.CircleGradientColorView;
import com.brivolia.touchretouch.cn.view.MagnifierView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;

public class DrawingEraserActivity_ViewBinding implements Unbinder {
  /**
   * Activity receiving the views; unbind nulls it, and that null guards against a second unbind.
   */
  private DrawingEraserActivity target;

  /**
   * Clicked views kept only so unbind can detach their listeners; for five of them these fields
   * are the only reference held anywhere in this class.
   */
  private View viewIvReset;

  private View viewEraseBtn;

  private View viewRestoreBtn;

  private View viewSettingBtn;

  private View viewIvRedo;

  private View viewIvUndo;

  private View viewIvBack;

  private View viewIvHome;

  private View viewIvTutorial;

  private View viewIvSave;

  private View viewIvReDraw;

  /**
   * A missing id makes its lookup throw IllegalStateException quoting the description string;
   * views bound before the failure stay assigned on the activity.
   */
  public DrawingEraserActivity_ViewBinding(final DrawingEraserActivity target, View source) {
    this.target = target;

    View view;
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    // Fetched without a type, so no cast check runs and the activity field must accept a plain
    // View.
    target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
    // The same uncast instance goes both to the field and to the listener below.
    target.ivReset = view;
    viewIvReset = view;
    // The debounced listener ignores a click that arrives while another click from any view using
    // this listener class is still being handled in the same main-thread turn.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All eleven buttons share onClick, so the view argument is its only way to tell them
        // apart.
        target.onClick(v);
      }
    });
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchPointView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", MyImageView.class);
    target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
    // If the layout holds a different type at this id, the call throws IllegalStateException
    // naming the surfaceView field instead of failing later on use.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'radiusSeekBar'", SeekBar.class);
    target.eraseTextView = Utils.findRequiredViewAsType(source, R.id.eraseTextView, "field 'eraseTextView'", TextView.class);
    // Like ivReset, eraseBtn is stored as a plain View, so no widget type is enforced for the
    // erase, restore and setting buttons.
    view = Utils.findRequiredView(source, R.id.eraseBtn, "field 'eraseBtn' and method 'onClick'");
    target.eraseBtn = view;
    viewEraseBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivErase = Utils.findRequiredViewAsType(source, R.id.ivErase, "field 'ivErase'", ImageView.class);
    target.restoreTextView = Utils.findRequiredViewAsType(source, R.id.restoreTextView, "field 'restoreTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.restoreBtn, "field 'restoreBtn' and method 'onClick'");
    target.restoreBtn = view;
    viewRestoreBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivRestore = Utils.findRequiredViewAsType(source, R.id.ivRestore, "field 'ivRestore'", ImageView.class);
    target.settingTextView = Utils.findRequiredViewAsType(source, R.id.settingTextView, "field 'settingTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.settingBtn, "field 'settingBtn' and method 'onClick'");
    target.settingBtn = view;
    viewSettingBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivSetting = Utils.findRequiredViewAsType(source, R.id.ivSetting, "field 'ivSetting'", ImageView.class);
    target.offsetSeekBar = Utils.findRequiredViewAsType(source, R.id.offsetSeekBar, "field 'offsetSeekBar'", SeekBar.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvOffset = Utils.findRequiredViewAsType(source, R.id.tvOffset, "field 'tvOffset'", TextView.class);
    target.offsetBigView = Utils.findRequiredViewAsType(source, R.id.offsetBigView, "field 'offsetBigView'", CircleGradientColorView.class);
    target.offsetSmallView = Utils.findRequiredViewAsType(source, R.id.offsetSmallView, "field 'offsetSmallView'", CircleColorView.class);
    // Unlike the tab buttons, ivRedo and ivUndo are cast before storing, so the layout must
    // declare them as ImageView or a subclass.
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    viewIvRedo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    viewIvUndo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Stored without a cast, so any view type at this id is accepted.
    target.redoContainer = Utils.findRequiredView(source, R.id.redoContainer, "field 'redoContainer'");
    target.magnifierView = Utils.findRequiredViewAsType(source, R.id.magnifierView, "field 'magnifierView'", MagnifierView.class);
    // From here on only listeners are attached; these ids get no activity field, so the binding
    // field is the one reference kept.
    view = Utils.findRequiredView(source, R.id.ivBack, "method 'onClick'");
    viewIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivHome, "method 'onClick'");
    viewIvHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onClick'");
    viewIvTutorial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSave, "method 'onClick'");
    viewIvSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onClick'");
    viewIvReDraw = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    DrawingEraserActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first is what the check above relies on to reject later calls.
    this.target = null;

    // Clearing every view field releases the activity's hold on views of a layout that may be
    // discarded.
    target.mainContainer = null;
    target.container = null;
    target.tabContent = null;
    target.topLayout = null;
    target.ivReset = null;
    target.tvToast = null;
    target.bottomLayout = null;
    target.touchPointView = null;
    target.imageView = null;
    target.backImageView = null;
    target.surfaceView = null;
    target.ivCompare = null;
    target.radiusSeekBar = null;
    target.eraseTextView = null;
    target.eraseBtn = null;
    target.ivErase = null;
    target.restoreTextView = null;
    target.restoreBtn = null;
    target.ivRestore = null;
    target.settingTextView = null;
    target.settingBtn = null;
    target.ivSetting = null;
    target.offsetSeekBar = null;
    target.tvSize = null;
    target.tvOffset = null;
    target.offsetBigView = null;
    target.offsetSmallView = null;
    target.ivRedo = null;
    target.ivUndo = null;
    target.redoContainer = null;
    target.magnifierView = null;

    // Each listener is an anonymous class capturing the final target parameter, so detaching it
    // keeps the views from holding the activity alive.
    viewIvReset.setOnClickListener(null);
    viewIvReset = null;
    viewEraseBtn.setOnClickListener(null);
    viewEraseBtn = null;
    viewRestoreBtn.setOnClickListener(null);
    viewRestoreBtn = null;
    viewSettingBtn.setOnClickListener(null);
    viewSettingBtn = null;
    viewIvRedo.setOnClickListener(null);
    viewIvRedo = null;
    viewIvUndo.setOnClickListener(null);
    viewIvUndo = null;
    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
    viewIvHome.setOnClickListener(null);
    viewIvHome = null;
    viewIvTutorial.setOnClickListener(null);
    viewIvTutorial = null;
    viewIvSave.setOnClickListener(null);
    viewIvSave = null;
    // Each pair detaches the listener before dropping the binding's own reference, so no view is
    // left holding a listener once the binding lets it go.
    viewIvReDraw.setOnClickListener(null);
    viewIvReDraw = null;
  }
}
