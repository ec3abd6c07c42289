/*
 * Shows one round swatch per HSLColorIcon and keeps a single selected position. A tap rings the
 * tapped swatch through selectColorAt, then passes that row's icon to the listener. The list and
 * selectedIndex are the only state, and every selection change rebinds all items so the old ring
 * disappears.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.HSLColorIcon;
import com.brivolia.touchretouch.cn.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour row of the HSL menu: one round swatch per colour band, the selected one ringed.
 */
public class HslColorAdapter extends RecyclerView.Adapter<HslColorAdapter.ColorHolder> {
    private List<HSLColorIcon> colors = new ArrayList<>();
    /**
     * Starts at 0, so the first swatch is ringed before any tap; setColors leaves it unchanged.
     */
    private int selectedIndex = 0;
    private OnColorSelectListener onColorSelectListener;

    public void setColors(List<HSLColorIcon> colors) {
        // Keeps the caller's list itself, not a copy; null is allowed and shows no items.
        this.colors = colors;
        notifyDataSetChanged();
    }

    public void setOnColorSelectListener(OnColorSelectListener onColorSelectListener) {
        this.onColorSelectListener = onColorSelectListener;
    }

    /**
     * Marks the swatch only; the listener is not called.
     */
    public void selectColorAt(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hsl_color, parent, false);
        return new ColorHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        HSLColorIcon icon = colors.get(position);
        // A fresh drawable on every bind, so a recycled holder never keeps the ring of the item it
        // showed before.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException on a string it cannot read.
        swatch.setColor(Color.parseColor(icon.color));
        if (position == selectedIndex) {
            swatch.setStroke(DisplayUtils.dpToPx(3), Color.WHITE);
        }
        holder.vColor.setBackground(swatch);
        holder.itemView.setOnClickListener(v -> {
            // Uses the holder's position at tap time, not the bound position; a holder no longer
            // in the adapter gives -1, and then no swatch is ringed.
            selectColorAt(holder.getAdapterPosition());
            if (onColorSelectListener != null) {
                onColorSelectListener.onColorSelect(icon);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.size();
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        View vColor;

        ColorHolder(View itemView) {
            super(itemView);
            vColor = itemView.findViewById(R.id.vColor);
        }
    }

    public interface OnColorSelectListener {
        void onColorSelect(HSLColorIcon icon);
    }
}
