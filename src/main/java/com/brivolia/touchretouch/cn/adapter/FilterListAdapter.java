/*
 * A tap takes one of two paths. If the filter is not the none entry (id -1) and its state is not
 * SUCCESS, download starts. Otherwise the tapped filter is marked and passed to the listener.
 * download records the tapped filter as pending, skips starting a second download for the same
 * filter, and applies the final state on the main thread. The finished filter is selected only if
 * it is still the pending one. selectIndex and selectFilter only move the highlight and never call
 * the listener.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.download.DownloadHelper;
import com.brivolia.touchretouch.download.DownloadState;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter list: thumbnail and name of each filter, a lock on those that need VIP access and a
 * download mark on those whose lookup image is not on the device yet. Tapping such a filter
 * downloads its image first; the filter is chosen once the image is there.
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterHolder> {
    /**
     * A width applied to every inflated item in onCreateViewHolder, overriding the width the item
     * layout declares.
     */
    private final int itemWidth;
    private List<Filter> filters = new ArrayList<>();
    /**
     * Position in filters of the highlighted item; -1 highlights none.
     */
    private int selectedIndex = 0;
    private FilterSelectListener onFilterSelectListener;
    /**
     * The filter tapped last while its image was missing; it is chosen when that download ends.
     */
    private Filter pendingFilter;

    public FilterListAdapter(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        notifyDataSetChanged();
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setOnFilterSelectListener(FilterSelectListener onFilterSelectListener) {
        this.onFilterSelectListener = onFilterSelectListener;
    }

    /**
     * Marks the item only; the listener is not called. -1 marks none.
     */
    public void selectIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void selectFilter(Filter filter) {
        selectIndex(filters.indexOf(filter));
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        view.setLayoutParams(params);
        return new FilterHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        Filter filter = filters.get(position);
        // id -1 is the none entry. It gets a fixed label, no thumbnail and no download mark, and a
        // tap on it always selects at once.
        if (filter.id == -1) {
            holder.tvName.setText(R.string.Filter_none);
            holder.ivThumb.setImageDrawable(null);
        } else {
            holder.tvName.setText(filter.tag);
            Glide.with(holder.ivThumb).load(filter.getThumbnailPath()).centerCrop().into(holder.ivThumb);
        }
        holder.itemView.setSelected(position == selectedIndex);
        // Only a show state of 1 draws the lock. The tap handler below does not check it, so a
        // locked filter is still selected or downloaded.
        holder.ivLock.setVisibility(filter.getShowState() == 1 ? View.VISIBLE : View.GONE);
        holder.ivDownload.setVisibility(filter.id != -1 && filter.downloadState != DownloadState.SUCCESS
                ? View.VISIBLE : View.GONE);
        // The activated state marks a download in progress, so the same icon can look different
        // from one not yet started.
        holder.ivDownload.setActivated(filter.downloadState == DownloadState.ING);
        holder.itemView.setOnClickListener(v -> {
            if (filter.id != -1 && filter.downloadState != DownloadState.SUCCESS) {
                download(filter);
                return;
            }
            // A tap on a ready filter cancels any pending choice. An earlier download still
            // finishes and updates its row, but it no longer selects its filter.
            pendingFilter = null;
            selectIndex(holder.getAdapterPosition());
            if (onFilterSelectListener != null) {
                onFilterSelectListener.onFilterSelected(filter);
            }
        });
    }

    /**
     * Fetches the filter's lookup image from the file server into its image path. The new state
     * goes to the filter and, through ConfigManager, to every copy of it, on the main thread.
     */
    private void download(Filter filter) {
        // Set before the ING check, so tapping a filter that is already downloading still makes it
        // the pending choice without starting a second download.
        pendingFilter = filter;
        if (filter.downloadState == DownloadState.ING) {
            return;
        }
        filter.downloadState = DownloadState.ING;
        notifyItemChanged(filters.indexOf(filter));
        DownloadHelper.getInstance().download(filter.lutImage, filter.getImageUrl(), filter.getImagePath(),
                (name, current, total, state) -> {
                    // Progress reports are dropped; only a final state reaches the UI.
                    if (state == DownloadState.ING) {
                        return;
                    }
                    // The state change and all view updates are posted to the main thread,
                    // whatever thread delivers the callback.
                    TaskRunner.runOnMainThread(() -> {
                        filter.downloadState = state;
                        ConfigManager.getInstance().updateFilterState(filter);
                        notifyItemChanged(filters.indexOf(filter));
                        // A failed download shows a toast. The row keeps its download mark and the
                        // state is not ING, so a later tap calls download again.
                        if (state != DownloadState.SUCCESS) {
                            ToastUtils.showToastRes(R.string.Something_went_wrong);
                        } else if (filter == pendingFilter) {
                            pendingFilter = null;
                            selectFilter(filter);
                            if (onFilterSelectListener != null) {
                                onFilterSelectListener.onFilterSelected(filter);
                            }
                        }
                    });
                });
    }

    @Override
    public int getItemCount() {
        return filters == null ? 0 : filters.size();
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvName;
        ImageView ivLock;
        ImageView ivDownload;

        FilterHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            tvName = itemView.findViewById(R.id.tvName);
            ivLock = itemView.findViewById(R.id.ivLock);
            ivDownload = itemView.findViewById(R.id.ivDownload);
        }
    }

    public interface FilterSelectListener {
        void onFilterSelected(Filter filter);
    }
}
