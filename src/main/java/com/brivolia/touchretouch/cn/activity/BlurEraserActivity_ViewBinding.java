/*
 * Binds the blur-eraser screen's views from an inflated layout onto a BlurEraserActivity and wires
 * its buttons to that activity's onClick. The constructor looks up each view by id and writes it
 * into the activity's fields. For the eleven clickable views it also attaches a debounced listener
 * and keeps that view in a field of its own. unbind later reverses both steps: it clears the
 * activity's fields, removes the listeners and drops the kept views. The activity must not use
 * these fields before the constructor finishes or after unbind runs.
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
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.RepeatToast;
import com.brivolia.touchretouch.cn.view.TouchEventView;

/**
 * Each instance serves exactly one activity and can be unbound once; the views it keeps exist only
 * so unbind can reach listeners on views the activity never stores.
 */
public class BlurEraserActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from the end of construction until unbind; unbind relies on null here to detect a
     * second call.
     */
    private BlurEraserActivity target;

    /**
     * Holds the views that received click listeners so unbind can detach them, including those the
     * activity itself keeps no reference to.
     */
    private View viewUndo;
    private View viewRedo;
    private View viewReset;
    private View viewHome;
    private View viewTutorial;
    private View viewReDraw;
    private View viewSave;
    private View viewBack;
    private View viewEraseBtn;
    private View viewRestoreBtn;
    private View viewSettingBtn;

    /**
     * source must be the root of the already inflated layout. Any missing id or wrong view type
     * throws IllegalStateException midway, leaving earlier fields assigned and later ones
     * untouched.
     */
    public BlurEraserActivity_ViewBinding(final BlurEraserActivity target, View source) {
        this.target = target;

        View view;
        // The quoted description goes only into the exception message, for example "field
        // 'mainContainer'", so a failure names which binding was missing.
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
        target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
        target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchEventView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", MyImageView.class);
        target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
        target.tvToast = Utils.findRequiredViewAsType(source, R.id.tvToast, "field 'tvToast'", RepeatToast.class);
        target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
        target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
        target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.radiusSeekBar, "field 'radiusSeekBar'", SeekBar.class);
        // The field eraseBtn is filled from id ivErase. The click listener further down goes on a
        // different view, the one with id eraseBtn.
        target.eraseBtn = Utils.findRequiredViewAsType(source, R.id.ivErase, "field 'eraseBtn'", ImageView.class);
        target.eraseTextView = Utils.findRequiredViewAsType(source, R.id.eraseTextView, "field 'eraseTextView'", TextView.class);
        target.restoreBtn = Utils.findRequiredViewAsType(source, R.id.ivRestore, "field 'restoreBtn'", ImageView.class);
        target.restoreTextView = Utils.findRequiredViewAsType(source, R.id.restoreTextView, "field 'restoreTextView'", TextView.class);
        target.settingBtn = Utils.findRequiredViewAsType(source, R.id.ivSetting, "field 'settingBtn'", ImageView.class);
        target.settingTextView = Utils.findRequiredViewAsType(source, R.id.settingTextView, "field 'settingTextView'", TextView.class);
        // Uses findRequiredView without a type argument, so no cast is checked and any View
        // subclass is accepted for these two containers.
        target.llSeekBar1 = Utils.findRequiredView(source, R.id.llSeek1, "field 'llSeekBar1'");
        target.llSeekBar2 = Utils.findRequiredView(source, R.id.llSeek2, "field 'llSeekBar2'");
        // For views that are both fields and click sources, the view is found once and reused. The
        // cast and the listener therefore apply to the same instance.
        view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
        target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
        viewUndo = view;
        // A DebouncingOnClickListener ignores further clicks on any debounced view until the main
        // thread has handled the one it posted. Two fast taps therefore reach onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Every listener in this class forwards to the same target.onClick. That method
                // receives the clicked view as its only way to tell the buttons apart.
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
        target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
        viewRedo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.offsetSeekBar = Utils.findRequiredViewAsType(source, R.id.offsetSeekBar, "field 'offsetSeekBar'", SeekBar.class);
        target.hardnessSeekBar = Utils.findRequiredViewAsType(source, R.id.hardnessSeekBar, "field 'hardnessSeekBar'", SeekBar.class);
        target.opacitySeekBar = Utils.findRequiredViewAsType(source, R.id.opacitySeekBar, "field 'opacitySeekBar'", SeekBar.class);
        target.offsetBigView = Utils.findRequiredViewAsType(source, R.id.offsetBigView, "field 'offsetBigView'", CircleGradientColorView.class);
        target.offsetSmallView = Utils.findRequiredViewAsType(source, R.id.offsetSmallView, "field 'offsetSmallView'", CircleColorView.class);
        view = Utils.findRequiredView(source, R.id.ivReset, "field 'ivReset' and method 'onClick'");
        target.ivReset = Utils.castView(view, R.id.ivReset, "field 'ivReset'", ImageView.class);
        viewReset = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
        // This view is bound only for its click, so the activity holds no field for it and
        // viewHome is the only reference kept.
        view = Utils.findRequiredView(source, R.id.ivHome, "method 'onClick'");
        viewHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onClick'");
        viewTutorial = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onClick'");
        viewReDraw = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivSave, "method 'onClick'");
        viewSave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivBack, "method 'onClick'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // Here the id is eraseBtn, not ivErase. The tappable view and the eraseBtn field of the
        // activity are separate views, as are restoreBtn/ivRestore and settingBtn/ivSetting below.
        view = Utils.findRequiredView(source, R.id.eraseBtn, "method 'onClick'");
        viewEraseBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.restoreBtn, "method 'onClick'");
        viewRestoreBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.settingBtn, "method 'onClick'");
        viewSettingBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Works on a local copy so that this.target can be cleared before the activity's fields
        // are touched.
        BlurEraserActivity target = this.target;
        // A second unbind fails here, before any field or listener is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears each field the constructor assigned, so the activity keeps no views after unbind;
        // any later use of them by the activity meets null.
        target.mainContainer = null;
        target.container = null;
        target.tabContent = null;
        target.touchPointView = null;
        target.imageView = null;
        target.backImageView = null;
        target.tvToast = null;
        target.surfaceView = null;
        target.ivCompare = null;
        target.radiusSeekBar = null;
        target.eraseBtn = null;
        target.eraseTextView = null;
        target.restoreBtn = null;
        target.restoreTextView = null;
        target.settingBtn = null;
        target.settingTextView = null;
        target.llSeekBar1 = null;
        target.llSeekBar2 = null;
        target.ivUndo = null;
        target.ivRedo = null;
        target.offsetSeekBar = null;
        target.hardnessSeekBar = null;
        target.opacitySeekBar = null;
        target.offsetBigView = null;
        target.offsetSmallView = null;
        target.ivReset = null;
        target.topLayout = null;

        // Removes each listener, because every anonymous listener holds the activity and would
        // keep it reachable through its view.
        viewUndo.setOnClickListener(null);
        viewUndo = null;
        viewRedo.setOnClickListener(null);
        viewRedo = null;
        viewReset.setOnClickListener(null);
        viewReset = null;
        viewHome.setOnClickListener(null);
        viewHome = null;
        viewTutorial.setOnClickListener(null);
        viewTutorial = null;
        viewReDraw.setOnClickListener(null);
        viewReDraw = null;
        viewSave.setOnClickListener(null);
        viewSave = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewEraseBtn.setOnClickListener(null);
        viewEraseBtn = null;
        viewRestoreBtn.setOnClickListener(null);
        viewRestoreBtn = null;
        viewSettingBtn.setOnClickListener(null);
        viewSettingBtn = null;
    }
}
