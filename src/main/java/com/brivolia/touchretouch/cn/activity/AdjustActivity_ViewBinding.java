/*
 * Connects AdjustActivity's view fields and click handlers to the views under a given root view,
 * and later disconnects them. The constructor finds each view by resource id, checks its class,
 * and stores it in the matching activity field. For nine clickable views it also keeps its own
 * reference and installs a listener that forwards to target.onViewClicked. unbind clears every
 * field and listener the constructor set, and it may run only once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.view.CenterSeekBar;
import com.brivolia.touchretouch.cn.view.ColorSeekBar;
import com.brivolia.touchretouch.cn.view.CustomSeekBar;

/**
 * Holds the activity it filled and the nine click-bound views so that unbind can later remove
 * their listeners.
 */
public class AdjustActivity_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, and the null value marks the bindings as already cleared.
   */
  private AdjustActivity target;

  /**
   * This view is also in target.ivUndo, but unbind nulls the activity field before removing the
   * listener, so the binder needs its own reference.
   */
  private View ivUndoView;

  private View ivRedoView;

  private View ivBackView;

  /**
   * ivHome, ivTutorial, ivReDraw, ivSave, ivCancel and ivSure have no activity field, so these
   * fields are the only way unbind can reach them.
   */
  private View ivHomeView;

  private View ivTutorialView;

  private View ivReDrawView;

  private View ivSaveView;

  private View ivCancelView;

  private View ivSureView;

  /**
   * Every lookup is required. A missing id, or a view of the wrong class, throws
   * IllegalStateException with the description string in its message. The layout given as source
   * must therefore contain every id listed here.
   */
  public AdjustActivity_ViewBinding(final AdjustActivity target, View source) {
    this.target = target;

    // This variable is reused for each click-bound lookup, so its value must be copied into the
    // matching field before the next lookup overwrites it.
    View view;
    // findRequiredView returns a plain View. castView then checks that it is an ImageView before
    // the activity field gets it.
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onViewClicked'");
    target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
    ivUndoView = view;
    // Every click listener calls the same onViewClicked, which must tell the buttons apart from
    // the view it receives. The debouncing base class filters repeated clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onViewClicked'");
    target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
    ivRedoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // findRequiredViewAsType does the lookup and the class check in one call. It is used for views
    // that need only a field and no listener.
    target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ivBack, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.ivBack, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", LinearLayout.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    // The view must be the project's VideoTextureView class; any other class fails the type check.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
    target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
    // The sliders here, except sbTemp and sbTint (CustomSeekBar) and sbHue (plain SeekBar), must
    // be CenterSeekBar. Changing a slider's class in the layout requires changing the class passed
    // here as well.
    target.sbBrightness = Utils.findRequiredViewAsType(source, R.id.sbBrightness, "field 'sbBrightness'", CenterSeekBar.class);
    target.tvBrightnessValue = Utils.findRequiredViewAsType(source, R.id.tvBrightnessValue, "field 'tvBrightnessValue'", TextView.class);
    target.sbExposure = Utils.findRequiredViewAsType(source, R.id.sbExposure, "field 'sbExposure'", CenterSeekBar.class);
    target.tvExposureValue = Utils.findRequiredViewAsType(source, R.id.tvExposureValue, "field 'tvExposureValue'", TextView.class);
    target.sbContrast = Utils.findRequiredViewAsType(source, R.id.sbContrast, "field 'sbContrast'", CenterSeekBar.class);
    target.tvContrastValue = Utils.findRequiredViewAsType(source, R.id.tvContrastValue, "field 'tvContrastValue'", TextView.class);
    target.sbHightLight = Utils.findRequiredViewAsType(source, R.id.sbHightLight, "field 'sbHightLight'", CenterSeekBar.class);
    target.tvHightLightValue = Utils.findRequiredViewAsType(source, R.id.tvHightLightValue, "field 'tvHightLightValue'", TextView.class);
    target.sbShadows = Utils.findRequiredViewAsType(source, R.id.sbShadows, "field 'sbShadows'", CenterSeekBar.class);
    target.tvShadowsValue = Utils.findRequiredViewAsType(source, R.id.tvShadowsValue, "field 'tvShadowsValue'", TextView.class);
    target.lightMenu = Utils.findRequiredViewAsType(source, R.id.lightMenu, "field 'lightMenu'", ScrollView.class);
    target.sbTemp = Utils.findRequiredViewAsType(source, R.id.sbTemp, "field 'sbTemp'", CustomSeekBar.class);
    target.tvTempValue = Utils.findRequiredViewAsType(source, R.id.tvTempValue, "field 'tvTempValue'", TextView.class);
    target.sbTint = Utils.findRequiredViewAsType(source, R.id.sbTint, "field 'sbTint'", CustomSeekBar.class);
    target.tvTintValue = Utils.findRequiredViewAsType(source, R.id.tvTintValue, "field 'tvTintValue'", TextView.class);
    target.wbMenu = Utils.findRequiredViewAsType(source, R.id.wbMenu, "field 'wbMenu'", LinearLayout.class);
    target.hslMenu = Utils.findRequiredViewAsType(source, R.id.hslMenu, "field 'hslMenu'", LinearLayout.class);
    target.sbVibrance = Utils.findRequiredViewAsType(source, R.id.sbVibrance, "field 'sbVibrance'", CenterSeekBar.class);
    target.tvVibranceValue = Utils.findRequiredViewAsType(source, R.id.tvVibranceValue, "field 'tvVibranceValue'", TextView.class);
    target.sbSaturation = Utils.findRequiredViewAsType(source, R.id.sbSaturation, "field 'sbSaturation'", CenterSeekBar.class);
    target.tvSaturationValue = Utils.findRequiredViewAsType(source, R.id.tvSaturationValue, "field 'tvSaturationValue'", TextView.class);
    target.sbFade = Utils.findRequiredViewAsType(source, R.id.sbFade, "field 'sbFade'", CenterSeekBar.class);
    target.tvFadeValue = Utils.findRequiredViewAsType(source, R.id.tvFadeValue, "field 'tvFadeValue'", TextView.class);
    target.colorMenu = Utils.findRequiredViewAsType(source, R.id.colorMenu, "field 'colorMenu'", LinearLayout.class);
    target.sbStructure = Utils.findRequiredViewAsType(source, R.id.sbStructure, "field 'sbStructure'", CenterSeekBar.class);
    target.tvStructureValue = Utils.findRequiredViewAsType(source, R.id.tvStructureValue, "field 'tvStructureValue'", TextView.class);
    target.sbSharpen = Utils.findRequiredViewAsType(source, R.id.sbSharpen, "field 'sbSharpen'", CenterSeekBar.class);
    target.tvSharpenValue = Utils.findRequiredViewAsType(source, R.id.tvSharpenValue, "field 'tvSharpenValue'", TextView.class);
    target.sbGlow = Utils.findRequiredViewAsType(source, R.id.sbGlow, "field 'sbGlow'", CenterSeekBar.class);
    target.tvGlowValue = Utils.findRequiredViewAsType(source, R.id.tvGlowValue, "field 'tvGlowValue'", TextView.class);
    target.sbVignette = Utils.findRequiredViewAsType(source, R.id.sbVignette, "field 'sbVignette'", CenterSeekBar.class);
    target.tvVignetteValue = Utils.findRequiredViewAsType(source, R.id.tvVignetteValue, "field 'tvVignetteValue'", TextView.class);
    target.sbGrain = Utils.findRequiredViewAsType(source, R.id.sbGrain, "field 'sbGrain'", CenterSeekBar.class);
    target.tvGrainValue = Utils.findRequiredViewAsType(source, R.id.tvGrainValue, "field 'tvGrainValue'", TextView.class);
    target.detailsMenu = Utils.findRequiredViewAsType(source, R.id.detailsMenu, "field 'detailsMenu'", ScrollView.class);
    target.sbHue = Utils.findRequiredViewAsType(source, R.id.sbHue, "field 'sbHue'", SeekBar.class);
    target.tvHueValue = Utils.findRequiredViewAsType(source, R.id.tvHueValue, "field 'tvHueValue'", TextView.class);
    target.hueMenu = Utils.findRequiredViewAsType(source, R.id.hueMenu, "field 'hueMenu'", LinearLayout.class);
    target.ivName = Utils.findRequiredViewAsType(source, R.id.ivName, "field 'ivName'", TextView.class);
    target.bottomView = Utils.findRequiredViewAsType(source, R.id.bottomView, "field 'bottomView'", RelativeLayout.class);
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.rgTool = Utils.findRequiredViewAsType(source, R.id.rgTool, "field 'rgTool'", RadioGroup.class);
    target.rvHsl = Utils.findRequiredViewAsType(source, R.id.rvHsl, "field 'rvHsl'", RecyclerView.class);
    target.tvH = Utils.findRequiredViewAsType(source, R.id.tvH, "field 'tvH'", TextView.class);
    target.tvS = Utils.findRequiredViewAsType(source, R.id.tvS, "field 'tvS'", TextView.class);
    target.tvL = Utils.findRequiredViewAsType(source, R.id.tvL, "field 'tvL'", TextView.class);
    // These three must be the project's ColorSeekBar class, not a plain SeekBar.
    target.seekBarH = Utils.findRequiredViewAsType(source, R.id.seekBarH, "field 'seekBarH'", ColorSeekBar.class);
    target.seekBarS = Utils.findRequiredViewAsType(source, R.id.seekBarS, "field 'seekBarS'", ColorSeekBar.class);
    target.seekBarL = Utils.findRequiredViewAsType(source, R.id.seekBarL, "field 'seekBarL'", ColorSeekBar.class);
    // lightItemLayout and detailsItemLayout are stored as plain View with no class check, so any
    // view class in the layout is accepted.
    target.lightItemLayout = Utils.findRequiredView(source, R.id.lightItemLayout, "field 'lightItemLayout'");
    target.detailsItemLayout = Utils.findRequiredView(source, R.id.detailsItemLayout, "field 'detailsItemLayout'");
    // Each tool button must be a RadioButton. Only its class is checked here, not whether it sits
    // inside rgTool.
    target.lightTool = Utils.findRequiredViewAsType(source, R.id.lightTool, "field 'lightTool'", RadioButton.class);
    target.wbTool = Utils.findRequiredViewAsType(source, R.id.wbTool, "field 'wbTool'", RadioButton.class);
    target.hslTool = Utils.findRequiredViewAsType(source, R.id.hslTool, "field 'hslTool'", RadioButton.class);
    target.colorTool = Utils.findRequiredViewAsType(source, R.id.colorTool, "field 'colorTool'", RadioButton.class);
    target.detailsTool = Utils.findRequiredViewAsType(source, R.id.detailsTool, "field 'detailsTool'", RadioButton.class);
    target.hueTool = Utils.findRequiredViewAsType(source, R.id.hueTool, "field 'hueTool'", RadioButton.class);
    // The description names only the method because this view has no activity field; the reference
    // kept below is the only one held.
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
    view = Utils.findRequiredView(source, R.id.ivCancel, "method 'onViewClicked'");
    ivCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSure, "method 'onViewClicked'");
    ivSureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Clears the activity's view fields first, then removes and drops the nine listeners. A second
   * call throws because target is already null.
   */
  @Override
  public void unbind() {
    AdjustActivity target = this.target;
    // The check uses the local copy, which lets this.target be nulled before the activity fields
    // are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Because target is nulled this early, the binder counts as cleared even if a later line
    // throws.
    this.target = null;

    // Nulling these fields removes the activity's references to the views. Activity code that
    // reads them after unbind sees null.
    target.ivUndo = null;
    target.ivRedo = null;
    target.ivCompare = null;
    target.ivBack = null;
    target.bottomBar = null;
    target.ivImage = null;
    target.surfaceView = null;
    target.tabContent = null;
    target.container = null;
    target.topLayout = null;
    target.sbBrightness = null;
    target.tvBrightnessValue = null;
    target.sbExposure = null;
    target.tvExposureValue = null;
    target.sbContrast = null;
    target.tvContrastValue = null;
    target.sbHightLight = null;
    target.tvHightLightValue = null;
    target.sbShadows = null;
    target.tvShadowsValue = null;
    target.lightMenu = null;
    target.sbTemp = null;
    target.tvTempValue = null;
    target.sbTint = null;
    target.tvTintValue = null;
    target.wbMenu = null;
    target.hslMenu = null;
    target.sbVibrance = null;
    target.tvVibranceValue = null;
    target.sbSaturation = null;
    target.tvSaturationValue = null;
    target.sbFade = null;
    target.tvFadeValue = null;
    target.colorMenu = null;
    target.sbStructure = null;
    target.tvStructureValue = null;
    target.sbSharpen = null;
    target.tvSharpenValue = null;
    target.sbGlow = null;
    target.tvGlowValue = null;
    target.sbVignette = null;
    target.tvVignetteValue = null;
    target.sbGrain = null;
    target.tvGrainValue = null;
    target.detailsMenu = null;
    target.sbHue = null;
    target.tvHueValue = null;
    target.hueMenu = null;
    target.ivName = null;
    target.bottomView = null;
    target.mainContainer = null;
    target.rgTool = null;
    target.rvHsl = null;
    target.tvH = null;
    target.tvS = null;
    target.tvL = null;
    target.seekBarH = null;
    target.seekBarS = null;
    target.seekBarL = null;
    target.lightItemLayout = null;
    target.detailsItemLayout = null;
    target.lightTool = null;
    target.wbTool = null;
    target.hslTool = null;
    target.colorTool = null;
    target.detailsTool = null;
    target.hueTool = null;

    // Each anonymous listener holds the activity as target. Leaving it on the view would keep the
    // activity reachable from the view, so it is removed before the field is dropped.
    ivUndoView.setOnClickListener(null);
    ivUndoView = null;
    ivRedoView.setOnClickListener(null);
    ivRedoView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    ivHomeView.setOnClickListener(null);
    ivHomeView = null;
    ivTutorialView.setOnClickListener(null);
    ivTutorialView = null;
    ivReDrawView.setOnClickListener(null);
    ivReDrawView = null;
    ivSaveView.setOnClickListener(null);
    ivSaveView = null;
    ivCancelView.setOnClickListener(null);
    ivCancelView = null;
    ivSureView.setOnClickListener(null);
    ivSureView = null;
  }
}
