/*
 * Wraps another RecyclerView adapter so that a list of header views comes before its items and a
 * list of footer views comes after them. Positions are split into three ranges by the header
 * count, the wrapped item count and the footer count. getItemViewType gives each header or footer
 * row its own negative type, and onCreateViewHolder decodes that type back to the matching view.
 * Change notifications from the wrapped adapter are passed on with their positions shifted past
 * the headers. When the list uses a GridLayoutManager, each header and footer takes a full row.
 */
package com.brivolia.touchretouch.cn.view.WrapRecycleView;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HeaderFooterAdapter extends RecyclerView.Adapter {

    private RecyclerView.Adapter wrappedAdapter;
    private ArrayList<View> headers;
    private ArrayList<View> footers;


    /**
     * One empty list is shared by every instance that was given null headers or footers, so its
     * contents affect all of them.
     */
    static final ArrayList<View> EMPTY_VIEWS = new ArrayList();


    /**
     * The given lists are kept as they are, not copied, so views the caller adds to them later
     * change the counts and positions. Null lists become the shared empty list, so the count
     * methods never see null.
     */
    public HeaderFooterAdapter(ArrayList<View> headers, ArrayList<View> footers, RecyclerView.Adapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        if (headers == null) {
            this.headers = HeaderFooterAdapter.EMPTY_VIEWS;
        } else {
            this.headers = headers;
        }
        if (footers == null) {
            this.footers = HeaderFooterAdapter.EMPTY_VIEWS;
        } else {
            this.footers = footers;
        }
        // Changes the caller notifies on its own adapter reach the list, shifted past the headers.
        if (wrappedAdapter != null) {
            wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With no wrapped adapter, only the header and footer rows are counted.
        if (wrappedAdapter != null) {
            return getHeaderCount() + getFooterCount() + wrappedAdapter.getItemCount();
        } else {
            return getHeaderCount() + getFooterCount();
        }
    }

    /**
     * Only rows inside the wrapped range have ids, taken from the wrapped adapter; for example,
     * with 2 headers, position 5 asks the wrapped adapter for item 3. Header and footer rows get
     * NO_ID.
     */
    @Override
    public long getItemId(int position) {
        // 头部个数
        int numHeaders = getHeaderCount();
        // 不是头部的位置
        if (wrappedAdapter != null && position >= numHeaders) {
            // 得到正确的位置
            int adjPosition = position - numHeaders;
            // 得到最大值
            int adapterCount = wrappedAdapter.getItemCount();
            if (adjPosition < adapterCount) {
                return wrappedAdapter.getItemId(adjPosition);
            }
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        int numHeaders = getHeaderCount();
        if (position < numHeaders) {
            // Negative types are reserved for header and footer rows, one per view: -1, -3, ... for
            // the headers and -2, -4, ... for the footers. The wrapped adapter's own view types
            // must not be negative.
            return -1 - 2 * position;
        }
        // 得到正确的位置
        int adjPosition = position - numHeaders;
        if (wrappedAdapter != null) {
            int adapterCount = wrappedAdapter.getItemCount();
            if (adjPosition < adapterCount) {
                return wrappedAdapter.getItemViewType(adjPosition);
            }
        }
        // position - getItemCount() + getFooterCount() is the footer's index. With 2 headers, 5
        // items and 2 footers there are 9 rows, so position 8 is footer 1 and gets type -2 - 2 =
        // -4.
        return -2 - 2 * (position - getItemCount() + getFooterCount());
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // 获得布局管理器
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // 只处理了网格布局
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The lookup is installed only if the layout manager is already set when the adapter
            // is attached, and it replaces any lookup set before.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 头部或尾部 占满一整行
                    return isHeaderPosition(position) || isFooterPosition(position) ?
                            gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 头部直接返回
        int numHeaders = getHeaderCount();
        // Header and footer views are shown as they are and have nothing to bind. Footer positions
        // fall past the wrapped range and are skipped by the check below.
        if (position < numHeaders) {
            return;
        }
        // 正确的 位置
        int adjPosition = position - numHeaders;
        int adapterCount;
        if (wrappedAdapter != null) {
            adapterCount = wrappedAdapter.getItemCount();
            if (adjPosition < adapterCount) {
                wrappedAdapter.onBindViewHolder(holder, adjPosition);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // 只为头部设置ViewHolder 尾部也是
        if (viewType < 0 && viewType % 2 != 0) {
            // Each header's holder is built from its own view, as a view can have one parent only.
            return new HeaderFooterViewHolder(headers.get((-1 - viewType) / 2));
        }
        // Even negative types are footers, so -4 gives index (-2 + 4) / 2 = 1.
        if (viewType < 0) {
            return new HeaderFooterViewHolder(footers.get((-2 - viewType) / 2));
        }
        // Non-negative types belong to the wrapped adapter, which builds its own holders.
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }


    // 获得footer的个数
    public int getFooterCount() {
        return footers.size();
    }

    // 得到headerView的个数
    public int getHeaderCount() {
        return headers.size();
    }

    // 判断是否是尾部位置
    public boolean isFooterPosition(int position) {
        // The footers are the last footers.size() rows. With 9 rows and 2 footers, positions 7 and
        // 8 qualify.
        return position < getItemCount()
                && position >= getItemCount() - footers.size();
    }

    // 判断是否是头部位置
    public boolean isHeaderPosition(int position) {
        return position >= 0
                && position < headers.size();
    }


    // 静态内部类，用于头部和尾部的ViewHolder
    private static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }


}
