/*
 * setItems only swaps the list reference and does not notify, so the caller must call a notify
 * method afterwards for the grid to redraw. Each bind loads the item's file path through Glide,
 * center-cropped, and installs a click listener that captures the item bound at that moment.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.FileItem;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image grid of the album screen: one thumbnail per file item. A tap hands the item to the listener.
 */
public class FileItemAdapter extends RecyclerView.Adapter<FileItemAdapter.ItemHolder> {
    /**
     * Starts empty, so getItemCount is 0 until setItems. A null list set later also counts as 0.
     */
    private List<FileItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        FileItem item = items.get(position);
        Glide.with(holder.ivImage).load(new File(item.getFilePath())).centerCrop().into(holder.ivImage);
        // The listener is replaced on every bind, so a recycled holder reports the item it shows
        // now. onItemClickListener is read at tap time, so a listener set after binding still
        // works.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;

        ItemHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FileItem item);
    }
}
