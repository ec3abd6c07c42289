/*
 * Connects StampActivity's layout to its fields and click handling. Each view is looked up by id,
 * checked for type and stored on the activity, and eleven clickable views get a listener that
 * passes the clicked view to the single target.onClick. Two fields are lists built from views that
 * are also bound one by one, so the size and opacity labels and seek bars can be reached either
 * way. unbind reverses all of this: it nulls every field on the activity, detaches each listener
 * and may be called only once.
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
import com.brivolia.touchretouch.cn.view.MagnifierView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchStampView;

public class StampActivity_ViewBinding implements Unbinder {
  private StampActivity target;

  /**
   * Each clickable view is also held in a field of this class, apart from any activity field. This
   * lets unbind remove its listener after the activity's fields are nulled.
   */
  private View ivResetView;

  private View ivTutorialView;

  private View stampBtnView;

  private View cloneBtnView;

  private View ivEraseView;

  private View ivRedoView;

  private View ivUndoView;

  private View ivBackView;

  private View ivHomeView;

  private View ivSaveView;

  private View ivReDrawView;

  /**
   * Lookups run in the order written here. The first missing id or mistyped view throws, and any
   * fields assigned before it stay set.
   */
  public StampActivity_ViewBinding(final StampActivity target, View source) {
    this.target = target;

    View view;
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
    // ivReset, stampBtn and cloneBtn are stored as plain View. ivTutorial, ivErase, ivRedo and
    // ivUndo go through castView into ImageView fields. Either way, the same object receives the
    // listener.
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
    target.ivReset = view;
    ivResetView = view;
    // Every listener forwards to the same onClick, so that method must tell the buttons apart by
    // the view it receives. Each listener is debounced: a tap arriving before the previous click's
    // reset is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchStampView.class);
    view = Utils.findRequiredView(source, R.id.ivTutorial, "field 'ivTutorial' and method 'onClick'");
    target.ivTutorial = Utils.castView(view, R.id.ivTutorial, "field 'ivTutorial'", ImageView.class);
    ivTutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", MyImageView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    // The field name and layout id differ here (stampTextView is bound to stampStampTextView).
    // sizeSeekBar below is likewise bound to radiusSeekBar.
    target.stampTextView = Utils.findRequiredViewAsType(source, R.id.stampStampTextView, "field 'stampTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.stampBtn, "field 'stampBtn' and method 'onClick'");
    target.stampBtn = view;
    stampBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivStampClone = Utils.findRequiredViewAsType(source, R.id.ivStampClone, "field 'ivStampClone'", ImageView.class);
    target.cloneTextView = Utils.findRequiredViewAsType(source, R.id.stampCloneTextView, "field 'cloneTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cloneBtn, "field 'cloneBtn' and method 'onClick'");
    target.cloneBtn = view;
    cloneBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivStamp = Utils.findRequiredViewAsType(source, R.id.ivStamp, "field 'ivStamp'", ImageView.class);
    target.eraseTextView = Utils.findRequiredViewAsType(source, R.id.eraseTextView, "field 'eraseTextView'", TextView.class);
    // eraseBtn is only stored. The erase click listener is attached to ivErase instead.
    target.eraseBtn = Utils.findRequiredView(source, R.id.eraseBtn, "field 'eraseBtn'");
    view = Utils.findRequiredView(source, R.id.ivErase, "field 'ivErase' and method 'onClick'");
    target.ivErase = Utils.castView(view, R.id.ivErase, "field 'ivErase'", ImageView.class);
    ivEraseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.redoContainer = Utils.findRequiredView(source, R.id.redoContainer, "field 'redoContainer'");
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvOpacity = Utils.findRequiredViewAsType(source, R.id.tvOpacity, "field 'tvOpacity'", TextView.class);
    target.sizeSeekBar = Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'sizeSeekBar'", SeekBar.class);
    target.opacitySeekBar = Utils.findRequiredViewAsType(source, R.id.opacitySeekBar, "field 'opacitySeekBar'", SeekBar.class);
    target.ivClone = Utils.findRequiredViewAsType(source, R.id.ivClone, "field 'ivClone'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    ivRedoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    ivUndoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.magnifierView = Utils.findRequiredViewAsType(source, R.id.magnifierView, "field 'magnifierView'", MagnifierView.class);
    // Back, home, save and redraw have no activity field. Their views are kept only in this class,
    // for unbind.
    view = Utils.findRequiredView(source, R.id.ivBack, "method 'onClick'");
    ivBackView = view;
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
    // These lists look up the same views as tvSize, tvOpacity, sizeSeekBar and opacitySeekBar, so
    // list entries and single fields are the same objects. Entries follow the argument order:
    // index 0 is size and index 1 is opacity. The required lookups throw rather than return null,
    // so the null filter always leaves both entries.
    target.tvNameList = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvNameList'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.tvOpacity, "field 'tvNameList'", TextView.class));
    target.seekBarList = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'seekBarList'", SeekBar.class), 
        Utils.findRequiredViewAsType(source, R.id.opacitySeekBar, "field 'seekBarList'", SeekBar.class));
  }

  @Override
  public void unbind() {
    StampActivity target = this.target;
    // Throws if unbind already ran, because target was set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field drops the activity's references to its views, including the two lists.
    target.mainContainer = null;
    target.container = null;
    target.tabContent = null;
    target.topLayout = null;
    target.ivReset = null;
    target.bottomLayout = null;
    target.touchPointView = null;
    target.ivTutorial = null;
    target.imageView = null;
    target.surfaceView = null;
    target.ivCompare = null;
    target.stampTextView = null;
    target.stampBtn = null;
    target.ivStampClone = null;
    target.cloneTextView = null;
    target.cloneBtn = null;
    target.ivStamp = null;
    target.eraseTextView = null;
    target.eraseBtn = null;
    target.ivErase = null;
    target.redoContainer = null;
    target.tvToast = null;
    target.tvSize = null;
    target.tvOpacity = null;
    target.sizeSeekBar = null;
    target.opacitySeekBar = null;
    target.ivClone = null;
    target.ivRedo = null;
    target.ivUndo = null;
    target.magnifierView = null;
    target.tvNameList = null;
    target.seekBarList = null;

    // Listeners are detached through the views held in this class. The anonymous listeners capture
    // target and would otherwise keep the activity reachable from the views.
    ivResetView.setOnClickListener(null);
    ivResetView = null;
    ivTutorialView.setOnClickListener(null);
    ivTutorialView = null;
    stampBtnView.setOnClickListener(null);
    stampBtnView = null;
    cloneBtnView.setOnClickListener(null);
    cloneBtnView = null;
    ivEraseView.setOnClickListener(null);
    ivEraseView = null;
    ivRedoView.setOnClickListener(null);
    ivRedoView = null;
    ivUndoView.setOnClickListener(null);
    ivUndoView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    ivHomeView.setOnClickListener(null);
    ivHomeView = null;
    ivSaveView.setOnClickListener(null);
    ivSaveView = null;
    ivReDrawView.setOnClickListener(null);
    ivReDrawView = null;
  }
}
