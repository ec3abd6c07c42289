/*
 * Binds LineRemovalActivity's views with Butter Knife: the constructor looks up each id under the
 * given source view, stores the views in the activity's fields, and gives nine views debouncing
 * click listeners that all forward to the activity's onViewClicked, which must tell them apart by
 * the clicked View. The nine clicked views are also kept here, so unbind can detach their
 * listeners even for views that have no field on the activity. unbind nulls the activity's fields
 * and removes those listeners; it may run once, and a second call throws.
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
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchEventView;

public class LineRemovalActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; a null value here marks the binding as already
     * released.
     */
    private LineRemovalActivity target;

    /**
     * Each clicked view is held in its own field so unbind can remove its listener later.
     */
    private View viewIvUndo;

    private View viewIvRedo;

    private View viewBtnLast;

    private View viewLineBtn;

    private View viewSegmentBtn;

    private View viewIvHome;

    private View viewIvTutorial;

    private View viewIvReDraw;

    private View viewIvSave;

    /**
     * Every lookup here is required: a missing id or a view of the wrong type makes the Utils call
     * throw with the quoted description, so the layout under source must contain every id used
     * below.
     */
    public LineRemovalActivity_ViewBinding(final LineRemovalActivity target, View source) {
        this.target = target;

        View view;
        target.backImageView = Utils.findRequiredViewAsType(source, R.id.backImageView, "field 'backImageView'", MyImageView.class);
        target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", VideoTextureView.class);
        target.touchPointView = Utils.findRequiredViewAsType(source, R.id.touchPointView, "field 'touchPointView'", TouchEventView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
        // For a view that is both a field and a click target, the view is found once, cast for the
        // activity's field, and the same reference kept for the listener and for unbind.
        view = Utils.findRequiredView(source, R.id.ivUndo, "field 'ivUndo' and method 'onViewClicked'");
        target.ivUndo = Utils.castView(view, R.id.ivUndo, "field 'ivUndo'", ImageView.class);
        viewIvUndo = view;
        // The debouncing listener drops further clicks until the main thread has run the post that
        // re-enables clicking, so a fast double tap runs onViewClicked once; the flag is shared by
        // all such listeners, so a tap on another bound view in that window is dropped too.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivRedo, "field 'ivRedo' and method 'onViewClicked'");
        target.ivRedo = Utils.castView(view, R.id.ivRedo, "field 'ivRedo'", ImageView.class);
        viewIvRedo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.ivContrast = Utils.findRequiredViewAsType(source, R.id.ivContrast, "field 'ivContrast'", ImageView.class);
        target.sizeSeekBar = Utils.findRequiredViewAsType(source, R.id.sizeSeekBar, "field 'sizeSeekBar'", SeekBar.class);
        view = Utils.findRequiredView(source, R.id.btnLast, "field 'btnLast' and method 'onViewClicked'");
        target.btnLast = Utils.castView(view, R.id.btnLast, "field 'btnLast'", RelativeLayout.class);
        viewBtnLast = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.lineTextView = Utils.findRequiredViewAsType(source, R.id.lineTextView, "field 'lineTextView'", TextView.class);
        target.btnLine = Utils.findRequiredViewAsType(source, R.id.btnLine, "field 'btnLine'", RelativeLayout.class);
        target.segmentTextView = Utils.findRequiredViewAsType(source, R.id.segmentTextView, "field 'segmentTextView'", TextView.class);
        target.btnSegment = Utils.findRequiredViewAsType(source, R.id.btnSegment, "field 'btnSegment'", RelativeLayout.class);
        target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
        target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", LinearLayout.class);
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
        // From here on the views only get a listener: this binding sets no activity field for
        // lineBtn, segmentBtn, ivHome, ivTutorial, ivReDraw or ivSave, so the activity sees them
        // only as the View passed to onViewClicked.
        view = Utils.findRequiredView(source, R.id.lineBtn, "method 'onViewClicked'");
        viewLineBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.segmentBtn, "method 'onViewClicked'");
        viewSegmentBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivHome, "method 'onViewClicked'");
        viewIvHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivTutorial, "method 'onViewClicked'");
        viewIvTutorial = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivReDraw, "method 'onViewClicked'");
        viewIvReDraw = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivSave, "method 'onViewClicked'");
        viewIvSave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    /**
     * Clearing the target first makes any later unbind call fail at the null check instead of
     * touching views twice.
     */
    @Override
    public void unbind() {
        LineRemovalActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's view fields drops its references to the view tree; activity code
        // that reads these fields after unbind gets null.
        target.backImageView = null;
        target.surfaceView = null;
        target.touchPointView = null;
        target.container = null;
        target.ivUndo = null;
        target.ivRedo = null;
        target.ivContrast = null;
        target.sizeSeekBar = null;
        target.btnLast = null;
        target.lineTextView = null;
        target.btnLine = null;
        target.segmentTextView = null;
        target.btnSegment = null;
        target.bottomLayout = null;
        target.topLayout = null;
        target.mainContainer = null;

        // Each anonymous listener captures the activity, so removing it breaks the link from the
        // view back to the activity before the view reference here is dropped.
        viewIvUndo.setOnClickListener(null);
        viewIvUndo = null;
        viewIvRedo.setOnClickListener(null);
        viewIvRedo = null;
        viewBtnLast.setOnClickListener(null);
        viewBtnLast = null;
        viewLineBtn.setOnClickListener(null);
        viewLineBtn = null;
        viewSegmentBtn.setOnClickListener(null);
        viewSegmentBtn = null;
        viewIvHome.setOnClickListener(null);
        viewIvHome = null;
        viewIvTutorial.setOnClickListener(null);
        viewIvTutorial = null;
        viewIvReDraw.setOnClickListener(null);
        viewIvReDraw = null;
        viewIvSave.setOnClickListener(null);
        viewIvSave = null;
    }
}
