/*
 * Shows logout reasons as a single-choice list in which the first row starts out selected. Every
 * row stores its position and item as view tags. The shared click listener reads those tags, moves
 * the highlight by rebinding the old and new rows, and passes the chosen item to the listener.
 * setData copies the incoming items into the adapter's own list.
 */
package com.video.chat.controller.adapter.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.module.config.ConfigInfo;
import com.video.chat.util.CollectionUtil;
import com.yikt.tc.R;

import java.util.ArrayList;
import java.util.List;

public class AccountLogoutReasonAdapter extends RecyclerView.Adapter<AccountLogoutReasonAdapter.ReasonHolder> {

    /**
     * Owned list; setData clears it and adds the new items, so later changes to the caller's list
     * do not reach it.
     */
    private final List<ConfigInfo> mData;
    private final IReasonListener mReasonListener;
    /**
     * Starts at 0, so the first row is highlighted before any tap; setData does not reset it.
     */
    private int selectPosition = 0;

    public AccountLogoutReasonAdapter(IReasonListener mReasonListener) {
        this.mReasonListener = mReasonListener;
        mData = new ArrayList<>();
    }

    /**
     * Notifies only when something changed: three old items and a null list clears and notifies,
     * while an empty list replaced by an empty list skips the notify.
     */
    public void setData(List<ConfigInfo> list) {
        boolean isChange = false;
        if (mData.size() > 0) {
            mData.clear();
            isChange = true;
        }
        if (!CollectionUtil.isEmpty(list)) {
            mData.addAll(list);
            isChange = true;
        }
        if (isChange) notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public ReasonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReasonHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_account_logout_reason_layout, parent, false), mOnBaseClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ReasonHolder holder, int position) {
        holder.onBindView(position, selectPosition, getItem(position));
    }

    private ConfigInfo getItem(int position) {
        // Out-of-range positions give null, which onBindView treats as nothing to draw.
        return (position < 0 || position >= mData.size()) ? null : mData.get(position);
    }

    protected static class ReasonHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final BaseTextView tvReason;

        private ReasonHolder(@NonNull View itemView, OnBaseClickListener onBaseClickListener) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            tvReason = itemView.findViewById(R.id.tvReason);
            rootView.setOnClickListener(onBaseClickListener);
        }

        protected void onBindView(int position, int selectPosition, ConfigInfo data) {
            if (data == null) return;
            // Read back by mOnBaseClickListener; this is the position at bind time.
            rootView.setTag(R.id.tag_0, position);
            rootView.setTag(R.id.tag_1, data);
            tvReason.setText(data.getName());
            if (selectPosition == position) {
                rootView.setBackgroundResource(R.drawable.shape_solid_ffcc32_radius_5dp);
                tvReason.setTextColor(ContextCompat.getColor(tvReason.getContext(), R.color.black));
            } else {
                rootView.setBackgroundResource(R.drawable.shape_solid_f4f4f4_radius_5dp);
                tvReason.setTextColor(ContextCompat.getColor(tvReason.getContext(), R.color.yc_black_70));
            }
        }

    }

    /**
     * A field initializer, assigned before the constructor body runs and so ready when
     * onCreateViewHolder passes it to each holder.
     */
    private final OnBaseClickListener mOnBaseClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            if (v == null) return;
            int id = v.getId();
            if (id == R.id.rootView) {
                int position = (int) v.getTag(R.id.tag_0);
                ConfigInfo data = (ConfigInfo) v.getTag(R.id.tag_1);
                // For example, with row 0 selected, tapping row 2 sets selectPosition to 2 and
                // rebinds rows 2 and 0. Tapping the selected row again rebinds nothing but still
                // reports it.
                if (selectPosition != position) {
                    int temp = selectPosition;
                    selectPosition = position;
                    notifyItemChanged(position);
                    notifyItemChanged(temp);
                }
                if (mReasonListener != null) {
                    mReasonListener.onSelectReason(data);
                }
            }
        }
    };

    /**
     * Receives the item behind each tapped row, including repeat taps on the row already selected.
     */
    public interface IReasonListener {

        void onSelectReason(ConfigInfo data);

    }

}
