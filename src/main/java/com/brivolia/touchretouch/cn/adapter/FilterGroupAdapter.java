/*
 * selectedPosition is the single highlighted tab. It changes either through a tap on a tab or
 * through selectByFilterIndex, and both paths redraw every tab with notifyDataSetChanged. A tap
 * also reports the group to the listener, while selectByFilterIndex never does. A caller can
 * therefore move the highlight to follow the filter list without setting off its own group
 * handler. setGroups redraws right away, but it leaves selectedPosition as it was.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.FilterGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Group tabs above the filter list. The filter list holds every group's filters one after another,
 * so a filter index names the group it falls in.
 */
public class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.GroupHolder> {
    private List<FilterGroup> groups = new ArrayList<>();
    /**
     * Starts at 0, so the first tab is highlighted before any selection is made.
     */
    private int selectedPosition = 0;
    private OnGroupClickListener onGroupClickListener;

    public void setGroups(List<FilterGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        this.onGroupClickListener = onGroupClickListener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selects the group holding the filter at filterIndex, e.g. with group sizes 5 and 8 index 6
     * selects the second group. An index out of range (-1 for none) changes nothing.
     */
    public void selectByFilterIndex(int filterIndex) {
        // start is the filter index at which group i begins: the running sum of the sizes of the
        // groups before it.
        int start = 0;
        for (int i = 0; i < groups.size(); i++) {
            int size = groups.get(i).filters.size();
            if (filterIndex >= start && filterIndex < start + size) {
                // Redraws only when the group actually changes, so repeated calls within one group
                // cost nothing.
                if (selectedPosition != i) {
                    selectedPosition = i;
                    notifyDataSetChanged();
                }
                return;
            }
            start += size;
        }
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_group, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        FilterGroup group = groups.get(position);
        holder.tvName.setText(group.getLocalizedName());
        holder.tvName.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            // Uses the holder's adapter position at tap time rather than the position captured at
            // bind, which may no longer be current.
            selectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            if (onGroupClickListener != null) {
                onGroupClickListener.onGroupClick(group);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        GroupHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }

    public interface OnGroupClickListener {
        void onGroupClick(FilterGroup group);
    }
}
