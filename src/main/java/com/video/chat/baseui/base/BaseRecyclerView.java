/*
 * RecyclerView that can show one header view above and one footer view below the items of any
 * adapter. setAdapter wraps the given adapter in BaseRecyclerViewAdapter. The wrapper keeps
 * position 0 for the header and the last position for the footer, gives them two reserved view
 * types and hands every other position, shifted past the header, to the original adapter. It
 * subscribes to the original adapter only while the RecyclerView observes it, and forwards change
 * notifications with the header offset. The header and footer fields are read on every count and
 * position lookup.
 */
package com.video.chat.baseui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerView extends RecyclerView {
    //HeaderView
    private View mHeaderView;
    //FooterView
    private View mFooterView;
    /**
     * The wrapper last built by setAdapter; until a non-null adapter is set it is null, and
     * addHeaderView or addFooterView only store the view.
     */
    private BaseRecyclerViewAdapter mAdapter;


    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 插入一条数据到头部
     */
    public void addHeaderView(View headerView) {
        this.mHeaderView = headerView;
        //已经setLayoutManager
        // Before setAdapter there is no wrapper to tell; it counts the header once it is made.
        if (getLayoutManager() != null && mAdapter != null) {
            // Calling it a second time replaces the header but still reports an insertion.
            mAdapter.notifyItemInserted(0);
        }
    }

    /**
     * 获取HeaderView
     */
    public View getHeaderView(){
        return this.mHeaderView;
    }

    /**
     * 插入一条数据到尾部
     */
    public void addFooterView(View footerView) {
        this.mFooterView = footerView;
        //已经setLayoutManager
        if (getLayoutManager() != null && mAdapter != null) {
            // mFooterView is already set, so getItemCount counts the footer and count minus one is
            // its slot: header, 5 items and footer give 7, so the insertion is reported at 6.
            mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        
        if (adapter != null) {
            // A new wrapper per adapter, so the RecyclerView is handed the wrapper rather than the
            // original.
            mAdapter = new BaseRecyclerViewAdapter(adapter);
        }

        super.setAdapter(mAdapter);
    }

    /**
     * Adapter
     */
    public class BaseRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        //HeaderView和FooterView的类型取极小值，与原Adapter的类型区分开
        private int ITEM_TYPE_HEADER = Integer.MIN_VALUE;
        private int ITEM_TYPE_FOOTER = Integer.MIN_VALUE + 1;
        private final Adapter mOriginalAdapter;

        BaseRecyclerViewAdapter(Adapter originalAdapter) {
            mOriginalAdapter = originalAdapter;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Header and footer holders wrap the stored views directly. Every other viewType goes
            // to the original adapter, so an original type equal to either reserved value would be
            // taken for a header or footer.
            if (viewType == ITEM_TYPE_HEADER) {
                return new GloriousViewHolder(mHeaderView);
            } else if (viewType == ITEM_TYPE_FOOTER) {
                return new GloriousViewHolder(mFooterView);
            }

            return mOriginalAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Header and footer views come ready-made, so nothing is bound or forwarded for them.
            if (viewType == ITEM_TYPE_HEADER || viewType == ITEM_TYPE_FOOTER) {
                return;
            }
            int realItemPosition = getRealItemPosition(position);
            mOriginalAdapter.onBindViewHolder(holder, realItemPosition);
        }

        @Override
        public int getItemCount() {
            int ret = mOriginalAdapter.getItemCount();
            if (mHeaderView != null) {
                ret = ret + 1;
            }
            if (mFooterView != null) {
                ret = ret + 1;
            }
            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            if (mHeaderView != null && position == 0) {
                return ITEM_TYPE_HEADER;
            }
            // The footer check uses the wrapped count: with header, 3 items and footer the count
            // is 5, so position 4 is the footer and position 1 maps to original position 0.
            if (mFooterView != null && position == getItemCount() - 1) {
                return ITEM_TYPE_FOOTER;
            }

            int realItemPosition = getRealItemPosition(position);
            return mOriginalAdapter.getItemViewType(realItemPosition);
        }

        /**
         * 获取原生RecyclerView的Item位置
         */
        private int getRealItemPosition(int position) {
            // Only the header shifts positions; the footer sits after every original item and
            // needs no shift.
            if (mHeaderView != null) {
                position--;
            }
            return position;
        }

        private int headerOffset() {
            return mHeaderView != null ? 1 : 0;
        }

        /**
         * The original adapter's notify calls reach the RecyclerView through this wrapper, with
         * the header offset added to their positions.
         */
        private final AdapterDataObserver mOriginalObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + headerOffset(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerOffset(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerOffset(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Only the single item at fromPosition is moved; itemCount is not used.
                notifyItemMoved(fromPosition + headerOffset(), toPosition + headerOffset());
            }
        };

        @Override
        public void registerAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            // The wrapper hooks into the original adapter when its first observer arrives, so no
            // forwarding happens while nothing listens to the wrapper.
            if (!hasObservers()) {
                mOriginalAdapter.registerAdapterDataObserver(mOriginalObserver);
            }
            super.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            // super runs first so hasObservers already reflects this removal and the hook is
            // dropped exactly when the last observer leaves.
            if (!hasObservers()) {
                mOriginalAdapter.unregisterAdapterDataObserver(mOriginalObserver);
            }
        }

        /**
         * 自定义的 ViewHolder
         */
        class GloriousViewHolder extends ViewHolder {
            GloriousViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
