/*
 * Wires MosaicActivity to the layout passed in as source, so that layout must already hold every
 * id below when the constructor runs. One found view can serve several uses at once: the activity
 * field, this binding's own view field and a debouncing listener that forwards the click to
 * target.onClick(View). The binding keeps its own reference to each clickable view so that
 * unbind() can remove the listener later, even for ids the activity keeps no field for. After
 * unbind() the activity's bound fields are null, so code that reads them must not run after that
 * point.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.CircleColorView;
import com.brivolia.touchretouch.cn.view.MosaicView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;

/**
 * Binds the views of MosaicActivity's layout to its fields and wires their click handlers, all
 * of which go to onClick. unbind() undoes both, and it can run only once per instance.
 */
public class MosaicActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(). A null here is how unbind() tells that the bindings
   * were already cleared.
   */
  private MosaicActivity target;

  /**
   * The view* fields keep each view that got a click listener so unbind() can remove it. For
   * ivReDraw, ivHome, btnMosaic1, ivSave, ivTutorial and btnBack, this binding holds the only
   * reference, because the activity has no field for them.
   */
  private View viewIvRedo;

  private View viewIvUndo;

  private View viewIvReset;

  private View viewIvReDraw;

  private View viewIvHome;

  private View viewBtnMosaic1;

  private View viewIvSave;

  private View viewIvTutorial;

  private View viewBtnBack;

  /**
   * Every lookup here is required. A missing id, or a view of the wrong class, throws
   * IllegalStateException with the quoted field or method in its message.
   */
  public MosaicActivity_ViewBinding(final MosaicActivity target, View source) {
    this.target = target;

    View view;
    // container and topLayout are looked up without a type, so they stay plain View. The other
    // fields go through findRequiredViewAsType, which also throws if the view has a different
    // class.
    target.container = Utils.findRequiredView(source, R.id.container, "field 'container'");
    target.ivSource = Utils.findRequiredViewAsType(source, R.id.ivSource, "field 'ivSource'", ImageView.class);
    // ivRedo and ivUndo are both a field and a click target. A single lookup feeds the activity
    // field, the binding field and the listener, and the message names both uses. Both activity
    // fields are typed only as View here.
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
    target.ivRedo = view;
    viewIvRedo = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks on any debounced view until the main
    // thread has finished the click before, so a fast double tap runs onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
    target.ivUndo = view;
    viewIvUndo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvMosaic1 = Utils.findRequiredViewAsType(source, R.id.tvMosaic1, "field 'tvMosaic1'", TextView.class);
    target.ivMosaicSelect1 = Utils.findRequiredViewAsType(source, R.id.ivMosaicSelect1, "field 'ivMosaicSelect1'", ImageView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.mosaicView = Utils.findRequiredViewAsType(source, R.id.mosaicView, "field 'mosaicView'", MosaicView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchPointView.class);
    target.radiusView = Utils.findRequiredViewAsType(source, R.id.viewRadius, "field 'radiusView'", CircleColorView.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    // ivReset is first found untyped and then cast with castView, so the ImageView field and the
    // listener owner are the same instance. A view of another class at that id throws
    // IllegalStateException.
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
    target.ivReset = Utils.castView(view, R.id.ivReset, "field 'ivReset'", ImageView.class);
    viewIvReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    // From here on the ids bind only the click method, so each view is stored in this binding
    // alone.
    view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onClick'");
    viewIvReDraw = view;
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
    view = Utils.findRequiredView(source, R.id.btnMosaic1, "method 'onClick'");
    viewBtnMosaic1 = view;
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
    view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onClick'");
    viewIvTutorial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'onClick'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MosaicActivity target = this.target;
    // A second unbind() fails here before it changes anything, because the first call nulled
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled first, so the binding counts as spent even if a later line throws.
    this.target = null;

    // Nulls all 17 activity fields the constructor set, so the activity no longer holds views
    // after unbinding.
    target.container = null;
    target.ivSource = null;
    target.ivRedo = null;
    target.ivUndo = null;
    target.tvMosaic1 = null;
    target.ivMosaicSelect1 = null;
    target.seekBar = null;
    target.ivCompare = null;
    target.mosaicView = null;
    target.ivImage = null;
    target.touchPointView = null;
    target.radiusView = null;
    target.tabContent = null;
    target.ivReset = null;
    target.tvToast = null;
    target.topLayout = null;
    target.mainContainer = null;

    // Each anonymous listener captures the activity. Removing it drops that reference from the
    // view, and nulling the field drops the view from this binding.
    viewIvRedo.setOnClickListener(null);
    viewIvRedo = null;
    viewIvUndo.setOnClickListener(null);
    viewIvUndo = null;
    viewIvReset.setOnClickListener(null);
    viewIvReset = null;
    viewIvReDraw.setOnClickListener(null);
    viewIvReDraw = null;
    viewIvHome.setOnClickListener(null);
    viewIvHome = null;
    viewBtnMosaic1.setOnClickListener(null);
    viewBtnMosaic1 = null;
    viewIvSave.setOnClickListener(null);
    viewIvSave = null;
    viewIvTutorial.setOnClickListener(null);
    viewIvTutorial = null;
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
  }
}
