/*
 * A RecyclerView that, when it has header or footer views, wraps any adapter given to setAdapter
 * in a HeaderFooterAdapter before installing it.
 */
package com.brivolia.touchretouch.cn.view.WrapRecycleView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class WrapRecyclerView extends RecyclerView {

    private Adapter currentAdapter;

    private ArrayList<View> headerViews = new ArrayList<>();
    private ArrayList<View> footerViews = new ArrayList<>();

    public WrapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return currentAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The given adapter is installed first and then replaced by the wrapper when there are
        // headers or footers.
        super.setAdapter(adapter);
        if (!headerViews.isEmpty() || !footerViews.isEmpty()) {
            // 使用Adapter包装类
            adapter = new HeaderFooterAdapter(headerViews, footerViews, adapter);
            // 将所有属性和方法都交给上面的HeaderFooterAdapter
            super.setAdapter(adapter);
        } else {
            super.setAdapter(adapter);
        }
        // getAdapter returns this field, so it returns the wrapper rather than the caller's
        // adapter whenever wrapping happened.
        currentAdapter = adapter;
    }
}
