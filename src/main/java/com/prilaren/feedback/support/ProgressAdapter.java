/*
 * Rows come from the adapter's own list, which setData refills and then redraws in full. The click
 * callback can be set or replaced at any time, because a tap reads it only when it happens.
 */
package com.prilaren.feedback.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.callback.ResultCallback;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.resources.Layouts;
import com.prilaren.resources.ViewIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists refund requests, one row each with the order, its progress and the date applied. A tap on
 * a row hands its refund to the click callback.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.Holder> {

    private final List<WechatRefund> data = new ArrayList<>();
    /**
     * Formats with the default locale and time zone, so applyTime shows as local time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private ResultCallback<WechatRefund> refundClickCallback;

    public void setRefundClickCallback(ResultCallback<WechatRefund> callback) {
        this.refundClickCallback = callback;
    }

    /**
     * Replaces the rows; null shows none.
     */
    public void setData(List<WechatRefund> refunds) {
        // The rows are copied into the adapter's own list, so later changes to the caller's list
        // do not show until setData is called again.
        data.clear();
        if (refunds != null) {
            data.addAll(refunds);
        }
        // Refreshes every row, with no per-item animations.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(Layouts.item_refund_progress, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final WechatRefund refund = data.get(position);
        holder.contentView.setText(refund.orderId + "  " + refund.status);
        holder.timeView.setText(dateFormat.format(new Date(refund.applyTime)));
        // The listener is set again on each bind because holders are reused for other positions;
        // it captures this position's refund.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at tap time, so one set after binding still applies; when
                // it is null the tap is ignored.
                if (refundClickCallback != null) {
                    refundClickCallback.onResult(refund);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView contentView;
        final TextView timeView;

        Holder(View itemView) {
            super(itemView);
            // The layout must contain both ids, or findViewById gives null and onBindViewHolder
            // throws.
            contentView = itemView.findViewById(ViewIds.tv_content);
            timeView = itemView.findViewById(ViewIds.tv_time);
        }
    }
}
