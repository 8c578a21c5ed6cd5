/*
 * Lays out adapter views in wrapping rows. Setting the adapter or calling its notifyDataSetChanged
 * runs fill, which returns every current child to the pool, removes them all, and asks the adapter
 * for each position with a pooled view to reuse. onMeasure and onLayout walk the children with the
 * same wrapping rule, so the rows that are measured match the rows that are placed.
 */
package com.video.chat.baseui.base.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the views of its adapter left to right, wrapping to a new row when one is full.
 * All views are of one type, so those of a previous fill are reused through a
 * {@link SingleTypeViewRecyclePool}.
 */
public class SingleTypeFlowLayout extends ViewGroup {

    /**
     * Hands the flow layout its views; call {@link #notifyDataSetChanged()} when the data change.
     */
    public abstract static class BaseFlowItemAdapter {
        /**
         * Back-reference set by setAdapter; while it is null, notifyDataSetChanged does nothing.
         */
        private SingleTypeFlowLayout mLayout;

        public abstract int getCount();

        /**
         * @param convertView a recycled view to fill, or null
         */
        public abstract View getView(int position, View convertView, ViewGroup parent);

        public void notifyDataSetChanged() {
            if (mLayout != null) {
                mLayout.fill();
            }
        }
    }

    private final SingleTypeViewRecyclePool mPool = new SingleTypeViewRecyclePool();
    private BaseFlowItemAdapter mAdapter;

    public SingleTypeFlowLayout(Context context) {
        super(context);
    }

    public SingleTypeFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleTypeFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(BaseFlowItemAdapter adapter) {
        // Detaches the old adapter so that its later notifyDataSetChanged no longer refills this
        // layout.
        if (mAdapter != null) {
            mAdapter.mLayout = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mLayout = this;
        }
        // Also runs for a null adapter, which leaves the layout empty.
        fill();
    }

    private void fill() {
        // Each child goes to the pool before removal, so the getView calls below can receive it
        // again as convertView.
        for (int i = 0; i < getChildCount(); i++) {
            mPool.recycle(getChildAt(i));
        }
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null result from getView skips that position, so there can be fewer children than
            // getCount.
            View view = mAdapter.getView(i, mPool.obtain(), this);
            if (view != null) {
                addView(view);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, rows never wrap; otherwise the usable width leaves out the
        // horizontal padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // No used width is passed, so any child may measure as wide as the whole layout.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test puts a child wider than maxWidth alone on its row instead of leaving
            // an empty row before it. Example, maxWidth 300 and children 120 wide: x goes 120,
            // 240, then 240 + 120 = 360 > 300, so the third starts a new row.
            if (x > 0 && x + childWidth > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += childWidth;
            // Width becomes the widest row; height sums the finished rows, and the last row is
            // added after the loop.
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, childHeight);
        }
        height += rowHeight;
        // resolveSize lets an exact spec override the content size and an at-most spec cap it.
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in this view's own coordinates, in which the children are placed.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // The same wrap rule as onMeasure, shifted by the left padding, so a child starts a
            // new row at the same point as it did when measured.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            // Row height includes vertical margins, so the next row starts below the tallest
            // margin box.
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Used when fill adds a view without params: wrap content, with zero margins.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * When this returns false, addView converts the params through generateLayoutParams(p), so the
     * casts to MarginLayoutParams in onMeasure and onLayout hold.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
