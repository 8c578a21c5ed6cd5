/*
 * Checks that BaseRecyclerView wraps a plain adapter so that one header and one footer surround
 * its rows when both views are added before setAdapter, and that change and insert notices from
 * the inner adapter reach the list shifted past the header.
 */
package com.video.chat.baseui.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewTest {

    @Test
    public void headerAndFooterAddedBeforeTheAdapterAndItemChangesLandPastTheHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseRecyclerView list = new BaseRecyclerView(activity);
        activity.setContentView(list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Header and footer go in before the adapter is set, which is the order under test.
        list.addHeaderView(new TextView(activity));
        list.addFooterView(new TextView(activity));
        List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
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
        list.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        // A change to inner item 1 maps to list row 2 and the insert at 0 to row 1; after the
        // insert, B sits at row 3.
        items.set(1, "B");
        adapter.notifyItemChanged(1);
        items.add(0, "new");
        adapter.notifyItemInserted(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("new", "a", "B"), Arrays.asList(row(list, 1), row(list, 2), row(list, 3)));
        // Five rows: the header, three items and the footer.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    /**
     * Reads the text of a bound row; positions count the header as row 0.
     */
    private static String row(RecyclerView list, int position) {
        View view = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) view).getText().toString();
    }
}
