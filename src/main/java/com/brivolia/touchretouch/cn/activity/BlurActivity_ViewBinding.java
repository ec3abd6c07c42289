/*
 * Binds BlurActivity's view fields and handlers to an inflated layout, and detaches them again on
 * unbind. The constructor looks up each field by id and fails if a required view is missing or has
 * the wrong type. Twelve views get debounced click listeners that all call onClick with the tapped
 * view, and one view gets a touch listener that calls touchContrast. It also builds two matching
 * lists of icon and label views. unbind nulls every field, then removes each listener, and it can
 * run only once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchEventView;

public class BlurActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which also marks the bindings as cleared so that a second unbind
     * throws.
     */
    private BlurActivity target;

    /**
     * view2 through view13 hold the views given click listeners and view14 holds the one given a
     * touch listener, so unbind can detach each of them.
     */
    private View view2;
    private View view3;
    private View view4;
    private View view5;
    private View view6;
    private View view7;
    private View view8;
    private View view9;
    private View view10;
    private View view11;
    private View view12;
    private View view13;
    private View view14;

    /**
     * Suppresses the lint check that is raised when a touch listener is set, here on view14,
     * without a performClick call.
     */
    @SuppressLint("ClickableViewAccessibility")
    public BlurActivity_ViewBinding(final BlurActivity target, View source) {
        this.target = target;

        target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
        target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", FrameLayout.class);
        target.portraitView = Utils.findRequiredViewAsType(source, R.id.portraitView, "field 'portraitView'", MyImageView.class);
        target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchEventView.class);
        target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
        target.intensitySeekBar = Utils.findRequiredViewAsType(source, R.id.intensitySeekBar, "field 'intensitySeekBar'", SeekBar.class);
        target.smoothSeekBar = Utils.findRequiredViewAsType(source, R.id.smoothSeekBar, "field 'smoothSeekBar'", SeekBar.class);
        target.blurMenu = Utils.findRequiredView(source, R.id.blurMenu, "field 'blurMenu'");
        target.blurSmoothMenu = Utils.findRequiredView(source, R.id.blurSmoothMenu, "field 'blurSmoothMenu'");
        target.tabReverse = Utils.findRequiredView(source, R.id.tabReverse, "field 'tabReverse'");
        // This view is both a field and a click target: the untyped view is kept for the listener,
        // while castView checks that it is a Switch before storing it.
        view2 = Utils.findRequiredView(source, R.id.swReverse, "field 'swReverse' and method 'onClick'");
        target.swReverse = Utils.castView(view2, R.id.swReverse, "field 'swReverse'", Switch.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view3 = Utils.findRequiredView(source, R.id.btnErase, "field 'btnErase' and method 'onClick'");
        // btnErase is stored as a plain View, with no type check.
        target.btnErase = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // eraseTextView and eraseBtn are also placed in tvList and ivList below, so the same views
        // can be reached in two ways.
        target.tvErase = Utils.findRequiredView(source, R.id.eraseTextView, "field 'tvErase'");
        target.eraseBtn = Utils.findRequiredView(source, R.id.eraseBtn, "field 'eraseBtn'");
        // The names cross over: field btnShape comes from id shapeBtn as an ImageView, while the
        // next lookup binds id btnShape to field btnShapeView.
        target.btnShape = Utils.findRequiredViewAsType(source, R.id.shapeBtn, "field 'btnShape'", ImageView.class);
        view4 = Utils.findRequiredView(source, R.id.btnShape, "field 'btnShapeView' and method 'onClick'");
        target.btnShapeView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view5 = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
        target.ivRedo = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view6 = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
        target.ivUndo = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.topLayout = Utils.findRequiredView(source, R.id.topLayout, "field 'topLayout'");
        // From here on the click targets are bound for their handler only and are not stored in
        // any activity field.
        view7 = Utils.findRequiredView(source, R.id.btnLast, "method 'onClick'");
        view7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view8 = Utils.findRequiredView(source, R.id.btnBlur, "method 'onClick'");
        view8.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view9 = Utils.findRequiredView(source, R.id.btnSmart, "method 'onClick'");
        view9.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view10 = Utils.findRequiredView(source, R.id.ivHome, "method 'onClick'");
        view10.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view11 = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onClick'");
        view11.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view12 = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onClick'");
        view12.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view13 = Utils.findRequiredView(source, R.id.ivSave, "method 'onClick'");
        view13.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // This is a raw touch listener and is not debounced; the boolean returned by touchContrast
        // decides whether the touch event is consumed.
        view14 = Utils.findRequiredView(source, R.id.ivContrast, "method 'touchContrast'");
        view14.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.touchContrast(p0, p1);
            }
        });
        // Both lists use the same order (blur, shape, smart, erase), so index i in ivList and
        // tvList gives the icon and label of the same tool. Because each required lookup throws
        // instead of returning null, the null filtering leaves four entries in each list.
        target.ivList = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.blurBtn, "field 'ivList'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.shapeBtn, "field 'ivList'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.smartBtn, "field 'ivList'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.eraseBtn, "field 'ivList'", ImageView.class));
        target.tvList = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.blurTextView, "field 'tvList'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.shapeTextView, "field 'tvList'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.smartTextView, "field 'tvList'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.eraseTextView, "field 'tvList'", TextView.class));
    }

    @Override
    public void unbind() {
        BlurActivity target = this.target;
        // Reading target into a local variable and clearing the field first means a repeated call
        // reaches this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are nulled before the listeners are removed; the view references held in view2 to
        // view14 are still valid for the steps that follow.
        target.surfaceView = null;
        target.container = null;
        target.mainContainer = null;
        target.tabContent = null;
        target.portraitView = null;
        target.touchPointView = null;
        target.backImageView = null;
        target.intensitySeekBar = null;
        target.smoothSeekBar = null;
        target.blurMenu = null;
        target.blurSmoothMenu = null;
        target.tabReverse = null;
        target.swReverse = null;
        target.btnErase = null;
        target.tvErase = null;
        target.eraseBtn = null;
        target.btnShape = null;
        target.btnShapeView = null;
        target.ivRedo = null;
        target.ivUndo = null;
        target.topLayout = null;
        target.ivList = null;
        target.tvList = null;


        // Each stored view has its listener removed so that it no longer points back to the
        // activity.
        view2.setOnClickListener(null);
        view2 = null;
        view3.setOnClickListener(null);
        view3 = null;
        view4.setOnClickListener(null);
        view4 = null;
        view5.setOnClickListener(null);
        view5 = null;
        view6.setOnClickListener(null);
        view6 = null;
        view7.setOnClickListener(null);
        view7 = null;
        view8.setOnClickListener(null);
        view8 = null;
        view9.setOnClickListener(null);
        view9 = null;
        view10.setOnClickListener(null);
        view10 = null;
        view11.setOnClickListener(null);
        view11 = null;
        view12.setOnClickListener(null);
        view12 = null;
        view13.setOnClickListener(null);
        view13 = null;
        // view14 had a touch listener rather than a click listener, so that is the listener
        // cleared here.
        view14.setOnTouchListener(null);
        view14 = null;
    }
}
