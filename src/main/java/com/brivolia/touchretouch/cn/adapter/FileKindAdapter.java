/*
 * Built like the image grid. setKinds swaps the list reference without notifying, so the caller
 * must trigger a redraw. Each bind fills in the name, count and cover and replaces the row's click
 * listener with one that captures the current kind. The listener field is read when the row is
 * tapped, so it may be set before or after binding.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.FileKind;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder list of the album screen: cover (first image), name and image count of each kind.
 */
public class FileKindAdapter extends RecyclerView.Adapter<FileKindAdapter.KindHolder> {
    private List<FileKind> kinds = new ArrayList<>();
    private OnKindClickListener onKindClickListener;

    public void setKinds(List<FileKind> kinds) {
        this.kinds = kinds;
    }

    public void setOnKindClickListener(OnKindClickListener onKindClickListener) {
        this.onKindClickListener = onKindClickListener;
    }

    @Override
    public KindHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_kind, parent, false);
        return new KindHolder(view);
    }

    @Override
    public void onBindViewHolder(KindHolder holder, int position) {
        FileKind kind = kinds.get(position);
        holder.tvName.setText(kind.getKindName());
        // The count goes through String.valueOf because an int passed to setText would be taken as
        // a string resource id.
        holder.tvCount.setText(String.valueOf(kind.getSize()));
        // When the kind has no images the cover is cleared explicitly; otherwise a recycled row
        // would keep the cover of the kind it showed before. Otherwise Glide loads the first
        // item's file, center-cropped.
        if (kind.getSize() > 0) {
            Glide.with(holder.ivCover).load(new File(kind.getFileItems().get(0).getFilePath())).centerCrop().into(holder.ivCover);
        } else {
            holder.ivCover.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onKindClickListener != null) {
                onKindClickListener.onKindClick(kind);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return kinds == null ? 0 : kinds.size();
    }

    static class KindHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvName;
        TextView tvCount;

        KindHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.ivCover);
            tvName = itemView.findViewById(R.id.tvName);
            tvCount = itemView.findViewById(R.id.tvCount);
        }
    }

    public interface OnKindClickListener {
        void onKindClick(FileKind fileKind);
    }
}
