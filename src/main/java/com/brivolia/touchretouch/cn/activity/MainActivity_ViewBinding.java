/*
 * Binds MainActivity's views with Butter Knife: the constructor finds each id under the source
 * view, fills the activity's fields and attaches debouncing click listeners that forward to
 * onClick, plus a long-click listener on tvTest that calls consume. The clicked views are kept
 * here so unbind can detach those listeners; unbind then clears every field it set and throws if
 * called a second time.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind, which treats a null value as bindings already
     * cleared.
     */
    private MainActivity target;

    private View viewBtnAlbum;

    private View viewBtnCamera;

    private View viewTvTest;

    private View viewIvSetting;

    private View viewIvTutorial;

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.btnAlbum, "field 'btnAlbum' and method 'onClick'");
        // btnAlbum and btnCamera are stored as plain View, so no cast is needed and any view type
        // in the layout works.
        target.btnAlbum = view;
        viewBtnAlbum = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCamera, "field 'btnCamera' and method 'onClick'");
        target.btnCamera = view;
        viewBtnCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.rlProject = Utils.findRequiredViewAsType(source, R.id.rlProject, "field 'rlProject'", RelativeLayout.class);
        target.rvProject = Utils.findRequiredViewAsType(source, R.id.rvProject, "field 'rvProject'", RecyclerView.class);
        // tvTest is the one view with two listeners, so it is found once and used for its field,
        // the click listener and the long-click listener.
        view = Utils.findRequiredView(source, R.id.tvTest, "field 'tvTest', method 'onClick', and method 'consume'");
        target.tvTest = Utils.castView(view, R.id.tvTest, "field 'tvTest'", TextView.class);
        viewTvTest = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                target.consume();
                // Returning true consumes the long press, so releasing the finger afterwards does
                // not also deliver a click to onClick.
                return true;
            }
        });
        // ivHelper and mainLayout are untyped View fields, so only presence of the id is required.
        target.ivHelper = Utils.findRequiredView(source, R.id.ivHelper, "field 'ivHelper'");
        target.mainLayout = Utils.findRequiredView(source, R.id.mainLayout, "field 'mainLayout'");
        // ivSetting and ivTutorial get a click listener but no activity field; onClick tells them
        // apart by id.
        view = Utils.findRequiredView(source, R.id.ivSetting, "method 'onClick'");
        viewIvSetting = view;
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
    }

    /**
     * Must run at most once: the target is cleared first, so a second call fails at the null
     * check.
     */
    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBar = null;
        target.btnAlbum = null;
        target.btnCamera = null;
        target.rlProject = null;
        target.rvProject = null;
        target.tvTest = null;
        target.ivHelper = null;
        target.mainLayout = null;

        viewBtnAlbum.setOnClickListener(null);
        viewBtnAlbum = null;
        viewBtnCamera.setOnClickListener(null);
        viewBtnCamera = null;
        viewTvTest.setOnClickListener(null);
        // tvTest needs both listeners removed, since each captures the activity.
        viewTvTest.setOnLongClickListener(null);
        viewTvTest = null;
        viewIvSetting.setOnClickListener(null);
        viewIvSetting = null;
        viewIvTutorial.setOnClickListener(null);
        viewIvTutorial = null;
    }
}
