/*
 * Looks up FilterActivity's views by resource ID under a root view and stores them in the
 * activity's fields. It routes taps on seven views to the activity's one onViewClicked handler.
 * The constructor does every lookup and every listener registration, and unbind undoes both by
 * nulling the activity's fields and detaching each listener. The private View fields let unbind
 * reach the clickable views, including those the activity keeps no field for. A binding can be
 * unbound once: target is cleared first, so a second unbind throws IllegalStateException.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;

public class FilterActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its marker that the bindings are
   * already cleared.
   */
  private FilterActivity target;

  /**
   * Each of these View fields holds a view that was given a click listener, kept only so unbind
   * can remove that listener.
   */
  private View ivRedoView;

  private View ivLastView;

  private View ivHomeView;

  private View ivUndoView;

  private View ivTutorialView;

  private View ivReDrawView;

  private View ivSaveView;

  public FilterActivity_ViewBinding(final FilterActivity target, View source) {
    this.target = target;

    View view;
    // Each of these lookups throws with the quoted field name when the ID is absent from source or
    // the view is not of the given class, so a layout missing any of these views cannot bind.
    target.rvGroups = Utils.findRequiredViewAsType(source, R.id.rvGroups, "field 'rvGroups'", RecyclerView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    // ivRedo is both a field and a click target, so the view is looked up once, cast for the field
    // and reused for the listener.
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onViewClicked'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    ivRedoView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before they reach doClick. Every handler
    // here forwards the tapped view, so onViewClicked can switch on its ID.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onViewClicked'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    ivUndoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
    target.intensitySeekBar = Utils.findRequiredViewAsType(source, R.id.intensitySeekBar, "field 'intensitySeekBar'", SeekBar.class);
    // ivLast has a handler but no field on the activity, so ivLastView is the only reference kept
    // to it.
    view = Utils.findRequiredView(source, R.id.ivLast, "method 'onViewClicked'");
    ivLastView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivHome, "method 'onViewClicked'");
    ivHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onViewClicked'");
    ivTutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onViewClicked'");
    ivReDrawView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSave, "method 'onViewClicked'");
    ivSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    FilterActivity target = this.target;
    // this.target is read and cleared before anything else, so a repeated unbind fails at once
    // instead of nulling the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvGroups = null;
    target.rvList = null;
    target.ivImage = null;
    target.surfaceView = null;
    target.ivRedo = null;
    target.ivUndo = null;
    target.ivCompare = null;
    target.container = null;
    target.topLayout = null;
    target.intensitySeekBar = null;

    // The anonymous listeners capture target, so detaching them stops these views from keeping the
    // activity reachable after unbind.
    ivRedoView.setOnClickListener(null);
    ivRedoView = null;
    ivUndoView.setOnClickListener(null);
    ivUndoView = null;
    ivLastView.setOnClickListener(null);
    ivLastView = null;
    ivHomeView.setOnClickListener(null);
    ivHomeView = null;
    ivTutorialView.setOnClickListener(null);
    ivTutorialView = null;
    ivReDrawView.setOnClickListener(null);
    ivReDrawView = null;
    ivSaveView.setOnClickListener(null);
    ivSaveView = null;
  }
}
