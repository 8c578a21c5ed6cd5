/*
 * Gives each cell offsets from its column so that every cell in a row loses the same width and
 * each gap between cells equals the spacing. Only a GridLayoutManager's span count is read; any
 * other layout manager counts as one column. The column is position % spanCount, which matches the
 * layout only when each item takes one span.
 */
package com.video.chat.baseui.pullToRefresh.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid.
 */
public class GridDecoration extends RecyclerView.ItemDecoration {
    private final int mSpacing;
    private final boolean mIncludeEdge;

    /**
     * @param spacing     space between cells, in pixels
     * @param includeEdge 1: the same space also along the grid's outer edges; 0: only between cells
     */
    public GridDecoration(int spacing, int includeEdge) {
        mSpacing = spacing;
        // Any value other than 1 means no spacing along the outer edges.
        mIncludeEdge = includeEdge == 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position keeps the offsets already in outRect.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        int column = position % spanCount;
        if (mIncludeEdge) {
            // Example, spacing 30 and 3 columns: lefts 30, 20, 10 and rights 10, 20, 30, so each
            // cell loses 40 and every gap is 10 + 20 = 30.
            outRect.left = mSpacing - column * mSpacing / spanCount;
            outRect.right = (column + 1) * mSpacing / spanCount;
            // Only the first row gets a top edge; every row gets bottom spacing, which is also the
            // gap to the next row.
            outRect.top = position < spanCount ? mSpacing : 0;
            outRect.bottom = mSpacing;
        } else {
            // Same 30 and 3 columns: lefts 0, 10, 20 and rights 20, 10, 0, so each cell loses 20
            // and the gaps are 30, with none at the edges.
            outRect.left = column * mSpacing / spanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / spanCount;
            // The gap between rows sits above every row except the first.
            outRect.top = position >= spanCount ? mSpacing : 0;
        }
    }
}
