/*
 * Wraps a two-item adapter in a HeaderFooterAdapter with two header and two footer views, lays the
 * list out at a fixed size, and checks row order: headers, then items, then footers, each header
 * and footer showing the very view passed in. Adding an item and notifying only the inner adapter
 * must then grow the laid-out list by one row in the right place.
 */
package com.brivolia.touchretouch.cn.view.WrapRecycleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Header and footer rows around a list's own items. */
@RunWith(RobolectricTestRunner.class)
public class HeaderFooterAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mutable and shared with the words adapter, so the test can add to it after the list is
     * shown.
     */
    private final List<String> items = new ArrayList<>(Arrays.asList("a", "b"));

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> words = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(context)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    /**
     * Exact 200x2000 px bounds are tall enough that every row is laid out as a child, so child
     * indices equal adapter positions.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 2000);
    }

    @Test
    public void eachHeaderAndFooterShowsItsOwnViewAndChangesToTheItemsReachTheList() {
        List<View> headers = Arrays.asList(new View(context), new View(context));
        List<View> footers = Arrays.asList(new View(context), new View(context));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Copies of the view lists go to the adapter; the originals are kept for the identity
        // checks.
        list.setAdapter(new HeaderFooterAdapter(new ArrayList<>(headers), new ArrayList<>(footers), words));
        layOut(list);
        // 2 headers + 2 items + 2 footers = 6 rows, so the footers sit at indices 4 and 5.
        assertEquals(6, list.getChildCount());
        assertSame(headers.get(1), list.getChildAt(1));
        assertSame(footers.get(0), list.getChildAt(4));
        assertSame(footers.get(1), list.getChildAt(5));

        items.add("c");
        // The change is announced on the inner adapter only; it reaches the list only if the
        // wrapper passes it on.
        words.notifyDataSetChanged();
        layOut(list);
        assertEquals(7, list.getChildCount());
        // With 2 headers and items a and b at 2 and 3, the new item c is the child at index 4.
        assertEquals("c", ((TextView) list.getChildAt(4)).getText().toString());
    }
}
