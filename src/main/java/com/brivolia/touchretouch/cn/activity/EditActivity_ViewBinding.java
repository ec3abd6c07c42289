/*
 * Connects an EditActivity to the views inflated in its layout. The constructor looks up each view
 * by resource ID in the given root, assigns it to a field of the activity, and gives each
 * clickable control a ButterKnife debouncing listener that forwards the click to the activity's
 * single onClick(View) handler. Views that get a listener are also kept in this object's own
 * fields so they can be detached later. unbind() reverses the work by nulling the activity's
 * fields and removing each installed listener, and it may run only once per instance. Lookups
 * happen in constructor order, and the first required view that is missing or of the wrong type
 * stops binding with an exception.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.HorizontalScrollView;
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
import com.brivolia.touchretouch.cn.view.CleanserTouchView;
import com.brivolia.touchretouch.cn.view.ColorMaskView;
import com.brivolia.touchretouch.cn.view.GradeView;
import com.brivolia.touchretouch.cn.view.MagnifiersView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchPointView;
import com.brivolia.touchretouch.cn.view.mesh.TargetMeshView;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Implements Unbinder, so whoever holds this object can call unbind() when the views go away.
 * Constructing it performs all binding at once; there is no separate bind step.
 */
public class EditActivity_ViewBinding implements Unbinder {
  /**
   * The activity that received the bindings. unbind() sets it to null and relies on that null to
   * detect a second call.
   */
  private EditActivity activity;

  /**
   * This field and the matching View fields below hold each view that got a click listener, typed
   * as plain View. unbind() uses them to remove the listener, including for views such as ivHome
   * that have no field on the activity.
   */
  private View ivResetView;

  private View ivTutorialView;

  private View btnBrushView;

  private View btnLassoView;

  private View btnMaskView;

  private View btnGoView;

  private View ivRedoView;

  private View ivUndoView;

  private View removalBtnView;

  private View quickRepairBtnView;

  private View quickBtnView;

  private View restoreBtnView;

  private View stampBtnView;

  private View cropBtnView;

  private View filtersBtnView;

  private View drawingBtnView;

  private View mosaicBtnView;

  private View adjustBtnView;

  private View blurBtnView;

  private View lineBtnView;

  private View btnEraseView;

  private View ivHomeView;

  private View ivSaveView;

  private View ivReDrawView;

  private View btnRemovalLastView;

  private View btnQuickLastView;

  private View btnCleanserView;

  /**
   * Requires every listed ID to exist under source. When one is missing, findRequiredView throws
   * IllegalStateException naming the field or method. Because assignments happen in order, fields
   * bound before the failure stay set and later ones stay untouched.
   */
  public EditActivity_ViewBinding(EditActivity target, View source) {
    this.activity = target;

    // A scratch variable reused for each clickable view, so one reference can go into the activity
    // field, this object's field and the listener call.
    View view;
    // findRequiredViewAsType combines lookup and cast. A view that is not a RelativeLayout fails
    // with an exception built from the quoted description rather than a bare ClassCastException.
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    // topLayout is looked up without a cast, so any View type in the layout is accepted for it.
    target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
    // The description names both the field and the click method, so an error for this ID points at
    // both bindings.
    view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
    target.ivReset = view;
    // Stored apart from target.ivReset because unbind() nulls the activity field first and still
    // needs this reference to detach the listener.
    ivResetView = view;
    // ButterKnife's debouncing listener ignores a click while an earlier debounced click is still
    // waiting to be re-enabled. That gate is shared by all such listeners, so two buttons tapped
    // in the same frame produce only one onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passes the clicked view through, so the activity's one onClick handler can tell which of
        // the many bound controls fired.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivTutorial, "field 'ivTutorial' and method 'onClick'");
    target.ivTutorial = view;
    ivTutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
    // touchPointView must be the project's TouchPointView class; a plain View with this ID fails
    // the typed lookup.
    target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchPointView.class);
    // The layout ID touchEraserView is bound to the field colorMaskView. Renaming either side must
    // keep this pairing, and the description string quotes only the field name.
    target.colorMaskView = Utils.findRequiredViewAsType(source, R.id.touchEraserView, "field 'colorMaskView'", ColorMaskView.class);
    // touchMaskView uses the same ColorMaskView class as colorMaskView but points at a separate
    // layout element.
    target.touchMaskView = Utils.findRequiredViewAsType(source, R.id.touchMaskView, "field 'touchMaskView'", ColorMaskView.class);
    target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", MyImageView.class);
    target.ivCleanserSize = Utils.findRequiredViewAsType(source, R.id.ivCleanserSize, "field 'ivCleanserSize'", ImageView.class);
    // btnBrush, btnLasso and btnMask are assigned uncast, so the activity sees them only as View
    // even though they receive clicks.
    view = Utils.findRequiredView(source, R.id.btnBrush, "field 'btnBrush' and method 'onClick'");
    target.btnBrush = view;
    btnBrushView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLasso, "field 'btnLasso' and method 'onClick'");
    target.btnLasso = view;
    btnLassoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMask, "field 'btnMask' and method 'onClick'");
    target.btnMask = view;
    btnMaskView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The field is named surfaceView, but the layout element must be a VideoTextureView or the
    // typed lookup throws.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'radiusSeekBar'", SeekBar.class);
    target.offsetSeekBar = Utils.findRequiredViewAsType(source, R.id.offsetSeekBar, "field 'offsetSeekBar'", SeekBar.class);
    target.offsetBigView = Utils.findRequiredViewAsType(source, R.id.offsetBigView, "field 'offsetBigView'", CircleColorView.class);
    target.offsetSmallView = Utils.findRequiredViewAsType(source, R.id.offsetSmallView, "field 'offsetSmallView'", CircleColorView.class);
    // When the activity field has a narrower type, lookup and cast are split. findRequiredView
    // fetches the plain View for the listener, then castView checks it is an ImageView before
    // assigning btnGo.
    view = Utils.findRequiredView(source, R.id.btnGo, "field 'btnGo' and method 'onClick'");
    target.btnGo = Utils.castView(view, R.id.btnGo, "field 'btnGo'", ImageView.class);
    // Keeps the uncast reference, which is the same object as target.btnGo.
    btnGoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.removalTextView = Utils.findRequiredViewAsType(source, R.id.removalTextView, "field 'removalTextView'", TextView.class);
    target.ivRemoval = Utils.findRequiredViewAsType(source, R.id.ivRemoval, "field 'ivRemoval'", ImageView.class);
    target.ivRestore = Utils.findRequiredViewAsType(source, R.id.ivRestore, "field 'ivRestore'", ImageView.class);
    target.restoreTextView = Utils.findRequiredViewAsType(source, R.id.restoreTextView, "field 'restoreTextView'", TextView.class);
    target.ivStamp = Utils.findRequiredViewAsType(source, R.id.ivStamp, "field 'ivStamp'", ImageView.class);
    target.ivLine = Utils.findRequiredViewAsType(source, R.id.ivLine, "field 'ivLine'", ImageView.class);
    target.lineTextView = Utils.findRequiredViewAsType(source, R.id.lineTextView, "field 'lineTextView'", TextView.class);
    target.stampTextView = Utils.findRequiredViewAsType(source, R.id.stampTextView, "field 'stampTextView'", TextView.class);
    // ivRedo and ivUndo follow the btnGo pattern, so the layout must supply ImageView elements for
    // both.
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
    // redoContainer is untyped like topLayout and may be any View.
    target.redoContainer = Utils.findRequiredView(source, R.id.redoContainer, "field 'redoContainer'");
    target.llSeek = Utils.findRequiredViewAsType(source, R.id.llSeek, "field 'llSeek'", LinearLayout.class);
    target.llGradeSeek = Utils.findRequiredViewAsType(source, R.id.llGradeSeek, "field 'llGradeSeek'", LinearLayout.class);
    target.gradeView = Utils.findRequiredViewAsType(source, R.id.gradeView, "field 'gradeView'", GradeView.class);
    target.magnifierView = Utils.findRequiredViewAsType(source, R.id.magnifierView, "field 'magnifierView'", MagnifiersView.class);
    // The layout ID btnRemoval maps to the field removalBtn, and castView requires a
    // RelativeLayout. The tool buttons that follow, through btnErase, repeat this pattern with IDs
    // that match their field names.
    view = Utils.findRequiredView(source, R.id.btnRemoval, "field 'removalBtn' and method 'onClick'");
    target.removalBtn = Utils.castView(view, R.id.btnRemoval, "field 'removalBtn'", RelativeLayout.class);
    removalBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.quickRepairBtn, "field 'quickRepairBtn' and method 'onClick'");
    target.quickRepairBtn = Utils.castView(view, R.id.quickRepairBtn, "field 'quickRepairBtn'", RelativeLayout.class);
    quickRepairBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.quickBtn, "field 'quickBtn' and method 'onClick'");
    target.quickBtn = Utils.castView(view, R.id.quickBtn, "field 'quickBtn'", RelativeLayout.class);
    quickBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.restoreBtn, "field 'restoreBtn' and method 'onClick'");
    target.restoreBtn = Utils.castView(view, R.id.restoreBtn, "field 'restoreBtn'", RelativeLayout.class);
    restoreBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.stampBtn, "field 'stampBtn' and method 'onClick'");
    target.stampBtn = Utils.castView(view, R.id.stampBtn, "field 'stampBtn'", RelativeLayout.class);
    stampBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cropBtn, "field 'cropBtn' and method 'onClick'");
    target.cropBtn = Utils.castView(view, R.id.cropBtn, "field 'cropBtn'", RelativeLayout.class);
    cropBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.filtersBtn, "field 'filtersBtn' and method 'onClick'");
    target.filtersBtn = Utils.castView(view, R.id.filtersBtn, "field 'filtersBtn'", RelativeLayout.class);
    filtersBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.drawingBtn, "field 'drawingBtn' and method 'onClick'");
    target.drawingBtn = Utils.castView(view, R.id.drawingBtn, "field 'drawingBtn'", RelativeLayout.class);
    drawingBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mosaicBtn, "field 'mosaicBtn' and method 'onClick'");
    target.mosaicBtn = Utils.castView(view, R.id.mosaicBtn, "field 'mosaicBtn'", RelativeLayout.class);
    mosaicBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.adjustBtn, "field 'adjustBtn' and method 'onClick'");
    target.adjustBtn = Utils.castView(view, R.id.adjustBtn, "field 'adjustBtn'", RelativeLayout.class);
    adjustBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blurBtn, "field 'blurBtn' and method 'onClick'");
    target.blurBtn = Utils.castView(view, R.id.blurBtn, "field 'blurBtn'", RelativeLayout.class);
    blurBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.lineBtn, "field 'lineBtn' and method 'onClick'");
    target.lineBtn = Utils.castView(view, R.id.lineBtn, "field 'lineBtn'", RelativeLayout.class);
    lineBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // btnErase is the last control bound both to a field and to a click handler.
    view = Utils.findRequiredView(source, R.id.btnErase, "field 'btnErase' and method 'onClick'");
    target.btnErase = Utils.castView(view, R.id.btnErase, "field 'btnErase'", RelativeLayout.class);
    btnEraseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Despite the tv prefix, this element must be a RepeatToast.
    target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
    target.cleanserLayout = Utils.findRequiredViewAsType(source, R.id.cleanserLayout, "field 'cleanserLayout'", RelativeLayout.class);
    // meshView and ivCleanserImage, bound further down, are both TargetMeshView instances taken
    // from different IDs.
    target.meshView = Utils.findRequiredViewAsType(source, R.id.meshView, "field 'meshView'", TargetMeshView.class);
    target.cleanserTouchView = Utils.findRequiredViewAsType(source, R.id.cleanserTouchView, "field 'cleanserTouchView'", CleanserTouchView.class);
    target.removalToolsView = Utils.findRequiredViewAsType(source, R.id.removalToolsView, "field 'removalToolsView'", LinearLayout.class);
    target.quickRepairToolsView = Utils.findRequiredViewAsType(source, R.id.quickRepairToolsView, "field 'quickRepairToolsView'", LinearLayout.class);
    target.ivBrush = Utils.findRequiredViewAsType(source, R.id.ivBrush, "field 'ivBrush'", ImageView.class);
    target.tvBrush = Utils.findRequiredViewAsType(source, R.id.tvBrush, "field 'tvBrush'", TextView.class);
    target.ivLasso = Utils.findRequiredViewAsType(source, R.id.ivLasso, "field 'ivLasso'", ImageView.class);
    target.tvLasso = Utils.findRequiredViewAsType(source, R.id.tvLasso, "field 'tvLasso'", TextView.class);
    target.tvMask = Utils.findRequiredViewAsType(source, R.id.tvMask, "field 'tvMask'", TextView.class);
    target.ivMask = Utils.findRequiredViewAsType(source, R.id.ivMask, "field 'ivMask'", ImageView.class);
    target.ivErase = Utils.findRequiredViewAsType(source, R.id.ivErase, "field 'ivErase'", ImageView.class);
    target.tvErase = Utils.findRequiredViewAsType(source, R.id.tvErase, "field 'tvErase'", TextView.class);
    target.ivQuick = Utils.findRequiredViewAsType(source, R.id.ivQuick, "field 'ivQuick'", ImageView.class);
    target.quickTextView = Utils.findRequiredViewAsType(source, R.id.quickTextView, "field 'quickTextView'", TextView.class);
    target.ivquickRepair = Utils.findRequiredViewAsType(source, R.id.ivquickRepair, "field 'ivquickRepair'", ImageView.class);
    target.quickRepairTextView = Utils.findRequiredViewAsType(source, R.id.quickRepairTextView, "field 'quickRepairTextView'", TextView.class);
    target.ivCleanser = Utils.findRequiredViewAsType(source, R.id.ivCleanser, "field 'ivCleanser'", ImageView.class);
    // Despite the iv prefix, this field requires a TargetMeshView, not an ImageView.
    target.ivCleanserImage = Utils.findRequiredViewAsType(source, R.id.ivCleanserImage, "field 'ivCleanserImage'", TargetMeshView.class);
    target.tvCleanser = Utils.findRequiredViewAsType(source, R.id.tvCleanser, "field 'tvCleanser'", TextView.class);
    // mainToolsView must be a HorizontalScrollView. Any other container type under this ID throws
    // here.
    target.mainToolsView = Utils.findRequiredViewAsType(source, R.id.mainToolsView, "field 'mainToolsView'", HorizontalScrollView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'loadingView'", AVLoadingIndicatorView.class);
    // touchBanView shares the TouchPointView type with touchPointView but is a distinct element.
    target.touchBanView = Utils.findRequiredViewAsType(source, R.id.touchBanView, "field 'touchBanView'", TouchPointView.class);
    // From here on, views are bound only for clicks. The description mentions just the method,
    // nothing is assigned on target, and this object's field is the only reference kept.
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
    view = Utils.findRequiredView(source, R.id.btnRemovalLast, "method 'onClick'");
    btnRemovalLastView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnQuickLast, "method 'onClick'");
    btnQuickLastView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // btnCleanser is the last binding. By this point all 27 listener views held by this object are
    // registered, and unbind() detaches exactly that set.
    view = Utils.findRequiredView(source, R.id.btnCleanser, "method 'onClick'");
    btnCleanserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Must run at most once. A second call finds activity null and throws IllegalStateException.
   */
  @Override
  public void unbind() {
    // Copies the activity into a local before clearing the field, so the rest of the method keeps
    // a reference while the instance already counts as cleared.
    EditActivity target = activity;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before any other step. If a later step throws, a repeat call reports
    // that bindings are already cleared instead of running again.
    activity = null;

    // Nulls every activity field the constructor assigned, so the activity no longer points at its
    // views. Click-only views such as ivHome have no activity field and are absent here.
    target.mainContainer = null;
    target.container = null;
    target.tabContent = null;
    target.topLayout = null;
    target.ivReset = null;
    target.ivTutorial = null;
    target.bottomLayout = null;
    target.touchPointView = null;
    target.colorMaskView = null;
    target.touchMaskView = null;
    target.backImageView = null;
    target.imageView = null;
    target.ivCleanserSize = null;
    target.btnBrush = null;
    target.btnLasso = null;
    target.btnMask = null;
    target.surfaceView = null;
    target.ivCompare = null;
    target.radiusSeekBar = null;
    target.offsetSeekBar = null;
    target.offsetBigView = null;
    target.offsetSmallView = null;
    target.btnGo = null;
    target.removalTextView = null;
    target.ivRemoval = null;
    target.ivRestore = null;
    target.restoreTextView = null;
    target.ivStamp = null;
    target.ivLine = null;
    target.lineTextView = null;
    target.stampTextView = null;
    target.ivRedo = null;
    target.ivUndo = null;
    target.redoContainer = null;
    target.llSeek = null;
    target.llGradeSeek = null;
    target.gradeView = null;
    target.magnifierView = null;
    target.removalBtn = null;
    target.quickRepairBtn = null;
    target.quickBtn = null;
    target.restoreBtn = null;
    target.stampBtn = null;
    target.cropBtn = null;
    target.filtersBtn = null;
    target.drawingBtn = null;
    target.mosaicBtn = null;
    target.adjustBtn = null;
    target.blurBtn = null;
    target.lineBtn = null;
    target.btnErase = null;
    target.tvToast = null;
    target.cleanserLayout = null;
    target.meshView = null;
    target.cleanserTouchView = null;
    target.removalToolsView = null;
    target.quickRepairToolsView = null;
    target.ivBrush = null;
    target.tvBrush = null;
    target.ivLasso = null;
    target.tvLasso = null;
    target.tvMask = null;
    target.ivMask = null;
    target.ivErase = null;
    target.tvErase = null;
    target.ivQuick = null;
    target.quickTextView = null;
    target.ivquickRepair = null;
    target.quickRepairTextView = null;
    target.ivCleanser = null;
    target.ivCleanserImage = null;
    target.tvCleanser = null;
    target.mainToolsView = null;
    target.loadingView = null;
    target.touchBanView = null;

    // Listener removal comes after the fields are cleared and uses this object's own references.
    // Each installed listener captures target, so a listener left attached would keep the activity
    // reachable from the view.
    ivResetView.setOnClickListener(null);
    ivResetView = null;
    ivTutorialView.setOnClickListener(null);
    ivTutorialView = null;
    btnBrushView.setOnClickListener(null);
    btnBrushView = null;
    btnLassoView.setOnClickListener(null);
    btnLassoView = null;
    btnMaskView.setOnClickListener(null);
    btnMaskView = null;
    btnGoView.setOnClickListener(null);
    btnGoView = null;
    ivRedoView.setOnClickListener(null);
    ivRedoView = null;
    ivUndoView.setOnClickListener(null);
    ivUndoView = null;
    removalBtnView.setOnClickListener(null);
    removalBtnView = null;
    quickRepairBtnView.setOnClickListener(null);
    quickRepairBtnView = null;
    quickBtnView.setOnClickListener(null);
    quickBtnView = null;
    restoreBtnView.setOnClickListener(null);
    restoreBtnView = null;
    stampBtnView.setOnClickListener(null);
    stampBtnView = null;
    cropBtnView.setOnClickListener(null);
    cropBtnView = null;
    filtersBtnView.setOnClickListener(null);
    filtersBtnView = null;
    drawingBtnView.setOnClickListener(null);
    drawingBtnView = null;
    mosaicBtnView.setOnClickListener(null);
    mosaicBtnView = null;
    adjustBtnView.setOnClickListener(null);
    adjustBtnView = null;
    blurBtnView.setOnClickListener(null);
    blurBtnView = null;
    lineBtnView.setOnClickListener(null);
    lineBtnView = null;
    btnEraseView.setOnClickListener(null);
    btnEraseView = null;
    // The six click-only views are detached the same way, since their listeners also forward to
    // target.onClick.
    ivHomeView.setOnClickListener(null);
    ivHomeView = null;
    ivSaveView.setOnClickListener(null);
    ivSaveView = null;
    ivReDrawView.setOnClickListener(null);
    ivReDrawView = null;
    btnRemovalLastView.setOnClickListener(null);
    btnRemovalLastView = null;
    btnQuickLastView.setOnClickListener(null);
    btnQuickLastView = null;
    // After this line the object holds no reference to the activity or to any of its views.
    btnCleanserView.setOnClickListener(null);
    btnCleanserView = null;
  }
}
