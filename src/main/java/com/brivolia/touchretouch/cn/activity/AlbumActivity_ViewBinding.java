/*
 * Connects AlbumActivity's ButterKnife-annotated fields and click handlers to the views of an
 * inflated layout, and undoes that on unbind. The constructor looks up five views into the
 * activity's fields and attaches debounced click listeners to three more views, which call onBack,
 * onClickNullView and onChooseFileKind. unbind clears those fields and listeners and can run only
 * once.
 */
package com.brivolia.touchretouch.cn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.view.WrapRecycleView.WrapRecyclerView;

public class AlbumActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which also serves as the sign that the bindings are already cleared.
     */
    private AlbumActivity target;

    /**
     * The three clickable views are kept here so that unbind can remove their listeners.
     */
    private View view2;
    private View view3;
    private View view4;

    /**
     * Each required lookup throws if the id is missing or the view has the wrong type, and the
     * quoted field or method name appears in the error.
     */
    public AlbumActivity_ViewBinding(final AlbumActivity target, View source) {
        this.target = target;

        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
        target.rvFileItem = Utils.findRequiredViewAsType(source, R.id.rvFileItem, "field 'rvFileItem'", WrapRecyclerView.class);
        target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tvEmpty, "field 'tvEmpty'", TextView.class);
        target.rvFileKind = Utils.findRequiredViewAsType(source, R.id.rvFileKind, "field 'rvFileKind'", RecyclerView.class);
        target.fileKindView = Utils.findRequiredViewAsType(source, R.id.fileKindView, "field 'fileKindView'", FrameLayout.class);
        view2 = Utils.findRequiredView(source, R.id.ivBack, "method 'onBack'");
        // ButterKnife's debouncing listener drops a repeat click that arrives before the previous
        // click has been handled.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
        view3 = Utils.findRequiredView(source, R.id.nullView, "method 'onClickNullView'");
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNullView();
            }
        });
        view4 = Utils.findRequiredView(source, R.id.titleView, "method 'onChooseFileKind'");
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChooseFileKind();
            }
        });
    }

    @Override
    public void unbind() {
        AlbumActivity target = this.target;
        // A second call to unbind fails here, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBar = null;
        target.rvFileItem = null;
        target.tvEmpty = null;
        target.rvFileKind = null;
        target.fileKindView = null;

        // Removing the listeners drops their references to the activity, as well as clearing the
        // stored views.
        view2.setOnClickListener(null);
        view2 = null;
        view3.setOnClickListener(null);
        view3 = null;
        view4.setOnClickListener(null);
        view4 = null;
    }
}
