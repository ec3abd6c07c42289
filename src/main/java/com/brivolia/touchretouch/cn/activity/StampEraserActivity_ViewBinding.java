/*
 * Connects StampEraserActivity to the inflated layout. The constructor fills 31 activity fields
 * and attaches 11 debouncing click listeners that all call target.onClick(View). The binding keeps
 * its own reference to each clickable view, so unbind() can remove the listener even where the
 * activity has no field. unbind() first nulls target, which marks this instance spent, then clears
 * the activity fields and then the listeners. The activity's bound fields are null after unbind(),
 * so nothing may read them after that point.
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

/**
 * Binds StampEraserActivity's @BindView fields and routes the clicks of its @OnClick ids to
 * onClick(View). unbind() reverses both, and it can run only once per instance.
 */
public class StampEraserActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind(). This null is what makes a second unbind() throw.
   */
  private StampEraserActivity target;
  /**
   * One field per click target, kept so unbind() can detach its listener. ivBack, ivSave,
   * ivReDraw, ivHome and ivTutorial have no activity field and are reachable only through this
   * binding.
   */
  private View ivResetView;
  private View eraseBtnView;
  private View restoreBtnView;
  private View settingBtnView;
  private View ivUndoView;
  private View ivRedoView;
  private View ivBackView;
  private View ivSaveView;
  private View ivReDrawView;
  private View ivHomeView;
  private View ivTutorialView;

  /**
   * Every lookup is required. Utils.findRequiredView throws IllegalStateException naming the
   * quoted field or method when source lacks the id. The AsType and castView variants also throw
   * when the view has another class. A failing lookup stops construction partway, with the earlier
   * fields already set on the activity.
   */
  public StampEraserActivity_ViewBinding(final StampEraserActivity target, View source) {
    this.target = target;

    View view;
    // topLayout, redoContainer, ivReset, eraseBtn, restoreBtn and settingBtn are stored untyped as
    // View. Every other field is checked against its class, including the app's own
    // VideoTextureView, MyImageView, MagnifierView and the two circle views.
    target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchPointView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", MyImageView.class);
    target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.offsetSmallView = Utils.findRequiredViewAsType(source, R.id.offsetSmallView, "field 'offsetSmallView'", CircleColorView.class);
    target.offsetBigView = Utils.findRequiredViewAsType(source, R.id.offsetBigView, "field 'offsetBigView'", CircleGradientColorView.class);
    target.magnifierView = Utils.findRequiredViewAsType(source, R.id.magnifierView, "field 'magnifierView'", MagnifierView.class);
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
    // ivReset, eraseBtn, restoreBtn and settingBtn are both fields and click targets. One found
    // view goes to the activity field, the binding field and the listener, and the message names
    // both uses.
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
    target.ivReset = view;
    ivResetView = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks on any debounced view until the main
    // thread has handled the one before, so a fast double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.eraseBtn, "field 'eraseBtn' and method 'onClick'");
    target.eraseBtn = view;
    eraseBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.restoreBtn, "field 'restoreBtn' and method 'onClick'");
    target.restoreBtn = view;
    restoreBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.settingBtn, "field 'settingBtn' and method 'onClick'");
    target.settingBtn = view;
    settingBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // ivUndo and ivRedo are found untyped and then cast to ImageView, so the typed field and the
    // listener share one instance. A view of another class at either id throws
    // IllegalStateException.
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    ivUndoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // redoContainer is a field only and gets no listener from this binding, unlike ivRedo just
    // below.
    target.redoContainer = Utils.findRequiredView(source, R.id.redoContainer, "field 'redoContainer'");
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    ivRedoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // These labels, icons, seek bars and value texts are fields only, with no listener set by this
    // binding.
    target.eraseTextView = Utils.findRequiredViewAsType(source, R.id.eraseTextView, "field 'eraseTextView'", TextView.class);
    target.restoreTextView = Utils.findRequiredViewAsType(source, R.id.restoreTextView, "field 'restoreTextView'", TextView.class);
    target.settingTextView = Utils.findRequiredViewAsType(source, R.id.settingTextView, "field 'settingTextView'", TextView.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    target.ivErase = Utils.findRequiredViewAsType(source, R.id.ivErase, "field 'ivErase'", ImageView.class);
    target.ivRestore = Utils.findRequiredViewAsType(source, R.id.ivRestore, "field 'ivRestore'", ImageView.class);
    target.ivSetting = Utils.findRequiredViewAsType(source, R.id.ivSetting, "field 'ivSetting'", ImageView.class);
    target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'radiusSeekBar'", SeekBar.class);
    target.offsetSeekBar = Utils.findRequiredViewAsType(source, R.id.offsetSeekBar, "field 'offsetSeekBar'", SeekBar.class);
    target.tvOffset = Utils.findRequiredViewAsType(source, R.id.tvOffset, "field 'tvOffset'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    // The last five ids bind only the click method, so their views are held only in this binding.
    view = Utils.findRequiredView(source, R.id.ivBack, "method 'onClick'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSave, "method 'onClick'");
    ivSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onClick'");
    ivReDrawView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivHome, "method 'onClick'");
    ivHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onClick'");
    ivTutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    StampEraserActivity target = this.target;
    // Guards against a second unbind(): the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Resets all 31 activity fields in the same order the constructor assigned them.
    target.topLayout = null;
    target.mainContainer = null;
    target.container = null;
    target.surfaceView = null;
    target.touchPointView = null;
    target.imageView = null;
    target.backImageView = null;
    target.ivCompare = null;
    target.offsetSmallView = null;
    target.offsetBigView = null;
    target.magnifierView = null;
    target.tvToast = null;
    target.bottomLayout = null;
    target.ivReset = null;
    target.eraseBtn = null;
    target.restoreBtn = null;
    target.settingBtn = null;
    target.ivUndo = null;
    target.redoContainer = null;
    target.ivRedo = null;
    target.eraseTextView = null;
    target.restoreTextView = null;
    target.settingTextView = null;
    target.tabContent = null;
    target.ivErase = null;
    target.ivRestore = null;
    target.ivSetting = null;
    target.radiusSeekBar = null;
    target.offsetSeekBar = null;
    target.tvOffset = null;
    target.tvSize = null;

    // Removes the 11 listeners, each of which holds the activity, then nulls the binding's view
    // fields so this object no longer keeps the views.
    ivResetView.setOnClickListener(null);
    ivResetView = null;
    eraseBtnView.setOnClickListener(null);
    eraseBtnView = null;
    restoreBtnView.setOnClickListener(null);
    restoreBtnView = null;
    settingBtnView.setOnClickListener(null);
    settingBtnView = null;
    ivUndoView.setOnClickListener(null);
    ivUndoView = null;
    ivRedoView.setOnClickListener(null);
    ivRedoView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    ivSaveView.setOnClickListener(null);
    ivSaveView = null;
    ivReDrawView.setOnClickListener(null);
    ivReDrawView = null;
    ivHomeView.setOnClickListener(null);
    ivHomeView = null;
    ivTutorialView.setOnClickListener(null);
    ivTutorialView = null;
  }
}
