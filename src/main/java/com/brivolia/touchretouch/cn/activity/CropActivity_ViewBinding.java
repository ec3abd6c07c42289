/*
 * Binds the crop screen's views from an inflated layout onto a CropActivity and sends all of its
 * button clicks to that activity's onClick. The constructor runs through the ids in a fixed order.
 * It assigns plain fields, assigns fields that are also click sources, and attaches listeners to
 * views that are click sources only. Each of the 21 clickable views is kept in a field here so
 * that unbind can remove its listener later. unbind clears the activity's 21 fields and those
 * listeners, and it may run at most once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.edmodo.cropper.CropImageView;

/**
 * The same instance is built for one activity and layout. Creating a second binding for the same
 * activity would overwrite its fields and add a second set of listeners, and unbinding either one
 * would clear the shared fields.
 */
public class CropActivity_ViewBinding implements Unbinder {
    /**
     * Non-null only while bound; unbind sets it to null and treats null as "already cleared".
     */
    private CropActivity target;

    /**
     * One field per view given a listener: undo/redo, the ten ivScale buttons, back, home,
     * tutorial, redraw, save and the four ivRotate views.
     */
    private View viewRedo;
    private View viewUndo;
    private View viewScaleFree;
    private View viewScale11;
    private View viewScale12;
    private View viewScale32;
    private View viewScale34;
    private View viewScale43;
    private View viewScale45;
    private View viewScale54;
    private View viewScale916;
    private View viewScale169;
    private View viewBtnBack;
    private View viewHome;
    private View viewTutorial;
    private View viewReDraw;
    private View viewSave;
    private View viewRotate1;
    private View viewRotate2;
    private View viewRotate3;
    private View viewRotate4;

    /**
     * Requires every listed id to exist in source with the expected type. The first failure throws
     * IllegalStateException and stops the rest, so a partially bound activity results and no
     * listener after that point is attached.
     */
    public CropActivity_ViewBinding(final CropActivity target, View source) {
        this.target = target;

        View view;
        // ivBackImage is typed as a plain ImageView, while ivSource needs MyImageView. A layout
        // entry of the wrong class fails the cast check with the quoted field name in the message.
        target.ivBackImage = Utils.findRequiredViewAsType(source, R.id.ivBackImage, "field 'ivBackImage'", ImageView.class);
        target.ivSource = Utils.findRequiredViewAsType(source, R.id.ivSource, "field 'ivSource'", MyImageView.class);
        target.tabContent = Utils.findRequiredViewAsType(source, R.id.tabContent, "field 'tabContent'", RelativeLayout.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
        target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
        // CropImageView comes from the com.edmodo.cropper library rather than this app's own view
        // package.
        target.cropImageView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'cropImageView'", CropImageView.class);
        // The view is looked up once and then cast. The same instance becomes the activity's
        // ivRedo field, the viewRedo kept here, and the holder of the listener, so all three stay
        // consistent.
        view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onClick'");
        target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
        viewRedo = view;
        // A debounced listener drops any click that arrives before the previous debounced click
        // has finished on the main thread. Repeated taps on redo, or on any other button here, do
        // not stack up.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Like every listener in this class, this one only forwards to target.onClick.
                // What a click does is decided there from the view passed in.
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onClick'");
        target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
        viewUndo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.ivCompare = Utils.findRequiredViewAsType(source, R.id.ivCompare, "field 'ivCompare'", ImageView.class);
        // The ten ivScale views that follow each get the same treatment: a field on the activity,
        // a kept reference here, and a listener. Changing one id means changing its description
        // string, its castView call and its unbind lines together.
        view = Utils.findRequiredView(source, R.id.ivScaleFree, "field 'ivScaleFree' and method 'onClick'");
        target.ivScaleFree = Utils.castView(view, R.id.ivScaleFree, "field 'ivScaleFree'", ImageView.class);
        viewScaleFree = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale11, "field 'ivScale11' and method 'onClick'");
        target.ivScale11 = Utils.castView(view, R.id.ivScale11, "field 'ivScale11'", ImageView.class);
        viewScale11 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale12, "field 'ivScale12' and method 'onClick'");
        target.ivScale12 = Utils.castView(view, R.id.ivScale12, "field 'ivScale12'", ImageView.class);
        viewScale12 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale32, "field 'ivScale32' and method 'onClick'");
        target.ivScale32 = Utils.castView(view, R.id.ivScale32, "field 'ivScale32'", ImageView.class);
        viewScale32 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale34, "field 'ivScale34' and method 'onClick'");
        target.ivScale34 = Utils.castView(view, R.id.ivScale34, "field 'ivScale34'", ImageView.class);
        viewScale34 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale43, "field 'ivScale43' and method 'onClick'");
        target.ivScale43 = Utils.castView(view, R.id.ivScale43, "field 'ivScale43'", ImageView.class);
        viewScale43 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale45, "field 'ivScale45' and method 'onClick'");
        target.ivScale45 = Utils.castView(view, R.id.ivScale45, "field 'ivScale45'", ImageView.class);
        viewScale45 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale54, "field 'ivScale54' and method 'onClick'");
        target.ivScale54 = Utils.castView(view, R.id.ivScale54, "field 'ivScale54'", ImageView.class);
        viewScale54 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale916, "field 'ivScale916' and method 'onClick'");
        target.ivScale916 = Utils.castView(view, R.id.ivScale916, "field 'ivScale916'", ImageView.class);
        viewScale916 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivScale169, "field 'ivScale169' and method 'onClick'");
        target.ivScale169 = Utils.castView(view, R.id.ivScale169, "field 'ivScale169'", ImageView.class);
        viewScale169 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // tvCropSize is bound only as a field and gets no listener, so unbind clears its field but
        // has no listener to remove.
        target.tvCropSize = Utils.findRequiredViewAsType(source, R.id.tvCropSize, "field 'tvCropSize'", TextView.class);
        // btnBack and the views after it are click sources only. The activity receives no field
        // for them, so the references kept here are the only ones through which unbind can reach
        // them.
        view = Utils.findRequiredView(source, R.id.btnBack, "method 'onClick'");
        viewBtnBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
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
        // The four ivRotate views all send their clicks to the same onClick, so onClick must tell
        // them apart by the view it receives.
        view = Utils.findRequiredView(source, R.id.ivRotate1, "method 'onClick'");
        viewRotate1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivRotate2, "method 'onClick'");
        viewRotate2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivRotate3, "method 'onClick'");
        viewRotate3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivRotate4, "method 'onClick'");
        viewRotate4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy keeps the activity reachable while this.target is set to null first, so a
        // reentrant or repeated call hits the guard below.
        CropActivity target = this.target;
        // Calling unbind a second time throws instead of acting on views that were already
        // released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls exactly the 21 activity fields the constructor assigned. Views that were bound
        // only for clicks are handled below through this class's own fields.
        target.ivBackImage = null;
        target.ivSource = null;
        target.tabContent = null;
        target.container = null;
        target.topLayout = null;
        target.mainContainer = null;
        target.cropImageView = null;
        target.ivRedo = null;
        target.ivUndo = null;
        target.ivCompare = null;
        target.ivScaleFree = null;
        target.ivScale11 = null;
        target.ivScale12 = null;
        target.ivScale32 = null;
        target.ivScale34 = null;
        target.ivScale43 = null;
        target.ivScale45 = null;
        target.ivScale54 = null;
        target.ivScale916 = null;
        target.ivScale169 = null;
        target.tvCropSize = null;

        // Each listener is removed before its reference is dropped, because the listener holds the
        // activity and would otherwise keep it alive for as long as the view exists.
        viewRedo.setOnClickListener(null);
        viewRedo = null;
        viewUndo.setOnClickListener(null);
        viewUndo = null;
        viewScaleFree.setOnClickListener(null);
        viewScaleFree = null;
        viewScale11.setOnClickListener(null);
        viewScale11 = null;
        viewScale12.setOnClickListener(null);
        viewScale12 = null;
        viewScale32.setOnClickListener(null);
        viewScale32 = null;
        viewScale34.setOnClickListener(null);
        viewScale34 = null;
        viewScale43.setOnClickListener(null);
        viewScale43 = null;
        viewScale45.setOnClickListener(null);
        viewScale45 = null;
        viewScale54.setOnClickListener(null);
        viewScale54 = null;
        viewScale916.setOnClickListener(null);
        viewScale916 = null;
        viewScale169.setOnClickListener(null);
        viewScale169 = null;
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
        viewHome.setOnClickListener(null);
        viewHome = null;
        viewTutorial.setOnClickListener(null);
        viewTutorial = null;
        viewReDraw.setOnClickListener(null);
        viewReDraw = null;
        viewSave.setOnClickListener(null);
        viewSave = null;
        // The rotate views are released last, in the same order in which they were bound; every
        // kept view field must have a matching pair of lines here.
        viewRotate1.setOnClickListener(null);
        viewRotate1 = null;
        viewRotate2.setOnClickListener(null);
        viewRotate2 = null;
        viewRotate3.setOnClickListener(null);
        viewRotate3 = null;
        viewRotate4.setOnClickListener(null);
        viewRotate4 = null;
    }
}
