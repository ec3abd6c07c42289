/*
 * Binds ResultActivity's views and click handlers with ButterKnife. The constructor looks up each
 * view in the source hierarchy and stores some of them in the activity's fields. It keeps every
 * clickable view in a private field and attaches a debouncing click listener that forwards to an
 * activity method. unbind() reverses this: it clears the activity fields, detaches and drops every
 * listener, and may run only once per instance. Both watermark image views route to the same
 * clickWatermarkDelete handler.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class ResultActivity_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled. unbind() sets it to null, and that null is how a
     * second unbind() call is detected.
     */
    private ResultActivity target;

    /**
     * Clickable views are held here, apart from the activity fields, so unbind() can remove their
     * listeners. This covers ivHome, btnShare, btnIns, ivBack and btnRestore, which the activity
     * never stores.
     */
    private View ivWatermarkView;

    private View ivWatermarkDeleteView;

    private View btnRemoveWatermarkView;

    private View btnSaveView;

    private View ivHomeView;

    private View btnShareView;

    private View btnInsView;

    private View ivBackView;

    private View btnRestoreView;

    /**
     * Every lookup is required. A missing id or a view of the wrong class throws at bind time,
     * with the quoted description naming the field or method that needed it, so the layout must
     * contain all of these ids.
     */
    public ResultActivity_ViewBinding(final ResultActivity target, View source) {
        this.target = target;

        View view;
        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
        target.tabContent = Utils.findRequiredView(source, R.id.tabContent, "field 'tabContent'");
        target.container = Utils.findRequiredView(source, R.id.container, "field 'container'");
        target.ivResult = Utils.findRequiredViewAsType(source, R.id.ivResult, "field 'ivResult'", ImageView.class);
        // One view fills two roles: it is cast into the ivWatermark field and is also wired to
        // clickWatermarkDelete, so the cast check and the listener share the same looked-up
        // instance.
        view = Utils.findRequiredView(source, R.id.ivWatermark, "field 'ivWatermark' and method 'clickWatermarkDelete'");
        target.ivWatermark = Utils.castView(view, R.id.ivWatermark, "field 'ivWatermark'", ImageView.class);
        ivWatermarkView = view;
        // DebouncingOnClickListener drops further clicks until it re-enables itself on the main
        // thread, so a rapid double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickWatermarkDelete(p0);
            }
        });
        // Same handler as ivWatermark. The activity receives the clicked view as p0 and can tell
        // the two views apart by it.
        view = Utils.findRequiredView(source, R.id.ivWatermarkDelete, "field 'ivWatermarkDelete' and method 'clickWatermarkDelete'");
        target.ivWatermarkDelete = Utils.castView(view, R.id.ivWatermarkDelete, "field 'ivWatermarkDelete'", ImageView.class);
        ivWatermarkDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickWatermarkDelete(p0);
            }
        });
        // Stored as a plain View, so no cast is done and any view class with this id passes.
        view = Utils.findRequiredView(source, R.id.btnRemoveWatermark, "field 'btnRemoveWatermark' and method 'clickRemoveWatermark'");
        target.btnRemoveWatermark = view;
        btnRemoveWatermarkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRemoveWatermark(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'clickSave'");
        target.btnSave = view;
        btnSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Handlers such as clickSave take no argument, so the clicked view is discarded
                // here.
                target.clickSave();
            }
        });
        // Listener-only bindings. These views are not written to any activity field, so the
        // private reference is the only place they are kept.
        view = Utils.findRequiredView(source, R.id.ivHome, "method 'clickHome'");
        ivHomeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickHome();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnShare, "method 'clickShare'");
        btnShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnIns, "method 'clickIns'");
        btnInsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickIns(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivBack, "method 'clickBack'");
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRestore, "method 'clickRestore'");
        btnRestoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRestore();
            }
        });
    }

    @Override
    public void unbind() {
        ResultActivity target = this.target;
        // A second call finds target already null and throws, so each binding can be unbound
        // exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBar = null;
        target.tabContent = null;
        target.container = null;
        target.ivResult = null;
        target.ivWatermark = null;
        target.ivWatermarkDelete = null;
        target.btnRemoveWatermark = null;
        target.btnSave = null;

        // The listeners hold the activity through target. Removing them stops the views from
        // keeping the activity reachable after unbind.
        ivWatermarkView.setOnClickListener(null);
        ivWatermarkView = null;
        ivWatermarkDeleteView.setOnClickListener(null);
        ivWatermarkDeleteView = null;
        btnRemoveWatermarkView.setOnClickListener(null);
        btnRemoveWatermarkView = null;
        btnSaveView.setOnClickListener(null);
        btnSaveView = null;
        ivHomeView.setOnClickListener(null);
        ivHomeView = null;
        btnShareView.setOnClickListener(null);
        btnShareView = null;
        btnInsView.setOnClickListener(null);
        btnInsView = null;
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        btnRestoreView.setOnClickListener(null);
        btnRestoreView = null;
    }
}
