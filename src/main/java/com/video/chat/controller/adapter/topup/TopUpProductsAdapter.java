/*
 * Displays top-up products in a RecyclerView, where a row whose discount is still running shows a
 * discount line that refreshes once a second while the row is attached to the window. refresh
 * swaps in a new list and rebinds every row. bind fills the name and price texts, and attach and
 * detach start and stop a per-row countdown on a main-looper Handler. Clicks on the price view
 * reach the shared listener through the holder stored as that view's tag, which carries the
 * product it last bound.
 */
package com.video.chat.controller.adapter.topup;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.TimeFormat;
import com.yikt.tc.R;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressWarnings("All")
public final class TopUpProductsAdapter extends RecyclerView.Adapter<TopUpProductsAdapter.InnerHolder> {

    /**
     * Held by reference rather than copied; null counts as an empty list in getItemCount and
     * getItem.
     */
    private List<ProductEntity> mProducts;

    private final Resources mResources;
    private final View.OnClickListener mClickListener;
    private final TopUpProductsAdapterListener mAdapterListener;

    public TopUpProductsAdapter(final Resources mResources, final TopUpProductsAdapterListener mAdapterListener) {
        this.mResources = mResources;
        this.mAdapterListener = mAdapterListener;
        // A single listener serves every row; it locates the row through the price view's tag set
        // in InnerHolder's constructor, so the product it reports is whatever that holder last
        // bound.
        mClickListener = new OnBaseClickListener() {
            @Override
            public void onBaseClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof InnerHolder)) {
                    return;
                }
                InnerHolder holder = (InnerHolder) tag;
                ProductEntity product = holder.mProduct;
                // product is null until the holder has been bound at least once.
                if (mAdapterListener != null && product != null) {
                    mAdapterListener.onProductClicked(product);
                }
            }
        };
    }

    @NonNull
    @Override
    public InnerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new InnerHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_up_product, parent, false),
                mResources, mClickListener
        );
    }

    @Override
    public void onBindViewHolder(@NonNull InnerHolder holder, int position) {
        holder.bind(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return mProducts == null ? 0 : mProducts.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull InnerHolder holder) {
        // Starting on attach and stopping on detach keeps the once-a-second updates limited to
        // rows currently in the window.
        holder.startDiscountTimeCountdown();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull InnerHolder holder) {
        holder.stopDiscountTimeCountdown();
    }

    public ProductEntity getItem(int position) {
        // Out-of-range positions and a null list both yield null instead of throwing.
        if (position < 0 || mProducts == null || position >= mProducts.size()) {
            return null;
        }
        return mProducts.get(position);
    }

    /**
     * Attached rows keep their running countdown; since each tick reads the holder's current
     * product, a rebound row shows its new discount state on the next tick or attach.
     */
    public void refresh(List<ProductEntity> products) {
        mProducts = products;
        notifyDataSetChanged();
    }

    protected static final class InnerHolder extends RecyclerView.ViewHolder {

        /**
         * Written by bind and read by both the click listener and each countdown tick.
         */
        private ProductEntity mProduct;
        private final Resources mResources;
        private final TimeCountdownHandler mTimeCountdownHandler;

        private final TextView topUpProductAdapter_tv_productName;
        private final TextView topUpProductAdapter_tv_discountDesc;
        private final TextView topUpProductAdapter_tv_discountProductName;
        private final TextView topUpProductAdapter_tv_price;
        private final ImageView topUpProductAdapter_iv_price_icon;

        private InnerHolder(View itemView, Resources resources, View.OnClickListener priceClickListener) {
            super(itemView);
            this.mResources = resources;
            topUpProductAdapter_tv_productName = itemView.findViewById(R.id.topUpProductAdapter_tv_productName);
            topUpProductAdapter_tv_discountDesc = itemView.findViewById(R.id.topUpProductAdapter_tv_discountDesc);
            topUpProductAdapter_tv_discountProductName = itemView.findViewById(R.id.topUpProductAdapter_tv_discountProductName);
            topUpProductAdapter_tv_price = itemView.findViewById(R.id.topUpProductAdapter_tv_price);
            topUpProductAdapter_iv_price_icon = itemView.findViewById(R.id.topUpProductAdapter_iv_price_icon);
            // Lets the shared click listener get back from the clicked view to this holder and its
            // product.
            topUpProductAdapter_tv_price.setTag(this);
            topUpProductAdapter_tv_price.setOnClickListener(priceClickListener);
            // One handler per holder, reused across every bind and every attach and detach cycle.
            mTimeCountdownHandler = new TimeCountdownHandler(this);
        }

        /**
         * Discount text and the visibility of the name and discount views are left alone here;
         * updateDiscountTimeCountdown sets them on attach and on each tick.
         */
        private void bind(int position, ProductEntity product) {
            mProduct = product;
            topUpProductAdapter_tv_productName.setText(product.getName());
            topUpProductAdapter_tv_discountProductName.setText(product.getSafeDiscountName());
            topUpProductAdapter_tv_price.setText(mResources.getString(R.string.top_up_price, product.getAmountDisplayText()));
        }

        private void startDiscountTimeCountdown() {
            // Ticks are scheduled only when a discount is still running; otherwise the update has
            // already hidden the discount views.
            if (updateDiscountTimeCountdown()) {
                mTimeCountdownHandler.startTimeCountdown();
            }
        }

        /**
         * Returns true when the product has a discount whose expiry lies after the server-adjusted
         * current time. For example, expiry 2 hours ahead gives duration 7,200,000 ms, so the
         * under-72-hours text is used with the count and the formatted duration; expiry 100 hours
         * ahead gives 360,000,000 ms and the longer text with the count only.
         */
        private boolean updateDiscountTimeCountdown() {
            boolean canCountdown = false;
            ProductEntity entity = mProduct;
            if (entity != null && entity.hasDiscount()) {
                long duration;
                long discountExpireTime = entity.getDiscountExpireTime();
                long nowTimeMillis = ServerTime.getServerTimeMillisByLocal();
                if (discountExpireTime > nowTimeMillis) {
                    canCountdown = true;
                    duration = discountExpireTime - nowTimeMillis;
                    // 72 hours is 259,200,000 ms, which still fits in an int, so this int product
                    // does not overflow before being compared with the long duration.
                    if (duration >= (72 * 60 * 60 * 1000)) {
                        topUpProductAdapter_tv_discountDesc.setText(mResources.getString(
                                R.string.top_up_discount_desc_more_than_72_hours,
                                entity.getDiscountCount()
                        ));
                    } else {
                        topUpProductAdapter_tv_discountDesc.setText(mResources.getString(
                                R.string.top_up_discount_desc_less_than_72_hours,
                                entity.getDiscountCount(),
                                TimeFormat.formatDurationMillisWithHour(duration)
                        ));
                    }
                }
            }
            // With no running discount the plain product name shows; otherwise the discount views
            // replace it.
            if (!canCountdown) {
                topUpProductAdapter_tv_discountDesc.setVisibility(View.GONE);
                topUpProductAdapter_tv_discountProductName.setVisibility(View.GONE);
                topUpProductAdapter_iv_price_icon.setVisibility(View.GONE);
                topUpProductAdapter_tv_productName.setVisibility(View.VISIBLE);
            } else {
                topUpProductAdapter_tv_discountDesc.setVisibility(View.VISIBLE);
                topUpProductAdapter_tv_discountProductName.setVisibility(View.VISIBLE);
                topUpProductAdapter_iv_price_icon.setVisibility(View.VISIBLE);
                topUpProductAdapter_tv_productName.setVisibility(View.GONE);
            }
            return canCountdown;
        }

        private void stopDiscountTimeCountdown() {
            mTimeCountdownHandler.stopTimeCountdown();
        }

    }

    /**
     * Static, holding the row only through a WeakReference, so messages queued on the main looper
     * do not keep the holder strongly reachable.
     */
    private static class TimeCountdownHandler extends Handler {

        /**
         * Cleared by stopTimeCountdown so that handleMessage ignores a message that arrives after
         * stopping.
         */
        private boolean isStarted;

        private final long INTERVAL = 1000;
        private final WeakReference<InnerHolder> mHolderWeakReference;

        private TimeCountdownHandler(InnerHolder holder) {
            // Bound to the main looper so each tick updates the views on the UI thread.
            super(Looper.getMainLooper());
            mHolderWeakReference = new WeakReference<>(holder);
        }

        private void startTimeCountdown() {
            isStarted = true;
            // The first tick waits one interval; startDiscountTimeCountdown has already updated
            // the text once.
            sendEmptyMessageDelayed(-1, INTERVAL);
        }

        private void stopTimeCountdown() {
            isStarted = false;
            // A null token removes every pending message and callback on this handler.
            removeCallbacksAndMessages(null);
        }

        /**
         * Each tick refreshes the text and queues the next one; the chain ends when the discount
         * expires, the countdown is stopped, or the holder has been garbage-collected.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isStarted) {
                return;
            }
            InnerHolder innerHolder = mHolderWeakReference.get();
            if (innerHolder != null) {
                boolean canCountdown = innerHolder.updateDiscountTimeCountdown();
                if (canCountdown && isStarted) {
                    // 如果当前时间还能倒计时展示
                    sendEmptyMessageDelayed(-1, INTERVAL);
                }
            }
        }

    }

    public interface TopUpProductsAdapterListener {

        void onProductClicked(ProductEntity productEntity);

    }

}
