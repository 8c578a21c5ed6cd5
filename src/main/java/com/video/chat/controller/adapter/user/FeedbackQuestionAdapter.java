/*
 * Shows feedback questions as a single-choice list in which the first row starts out selected.
 * Each bind stores the row's position and item as tags on its root view. The shared click listener
 * reads those tags, moves the highlight by rebinding the previous and new rows, and reports the
 * choice to the listener. setData copies the given items into a list the adapter owns.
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

public class FeedbackQuestionAdapter extends RecyclerView.Adapter<FeedbackQuestionAdapter.QuestionHolder> {

    /**
     * Owned list; setData clears it and adds the new items, so later edits to the caller's list
     * are not seen.
     */
    private final List<ConfigInfo> mData;
    private final IQuestionListener mQuestionListener;
    /**
     * Starts at 0, so the first question is highlighted before any tap; setData leaves it
     * unchanged.
     */
    private int selectPosition = 0;

    public FeedbackQuestionAdapter(IQuestionListener mQuestionListener) {
        this.mQuestionListener = mQuestionListener;
        mData = new ArrayList<>();
    }

    /**
     * Notifies only when the contents changed: clearing two old items for a null list notifies,
     * while an empty list replaced by an empty list does not.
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
    public QuestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QuestionHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback_question_layout, parent, false), mOnBaseClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionHolder holder, int position) {
        holder.onBindView(position, selectPosition, getItem(position));
    }

    private ConfigInfo getItem(int position) {
        // Out-of-range positions give null, which onBindView treats as nothing to draw.
        return (position < 0 || position >= mData.size()) ? null : mData.get(position);
    }

    protected static class QuestionHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final BaseTextView tvQuestion;

        private QuestionHolder(@NonNull View itemView, OnBaseClickListener onBaseClickListener) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            tvQuestion = itemView.findViewById(R.id.tvQuestion);
            rootView.setOnClickListener(onBaseClickListener);
        }

        protected void onBindView(int position, int selectPosition, ConfigInfo data) {
            if (data == null) return;
            // Read back by mOnBaseClickListener; this is the position at bind time.
            rootView.setTag(R.id.tag_0, position);
            rootView.setTag(R.id.tag_1, data);
            tvQuestion.setText(data.getName());
            if (selectPosition == position) {
                rootView.setBackgroundResource(R.drawable.shape_solid_ffcc32_radius_5dp);
                tvQuestion.setTextColor(ContextCompat.getColor(tvQuestion.getContext(), R.color.black));
            } else {
                rootView.setBackgroundResource(R.drawable.shape_solid_f4f4f4_radius_5dp);
                tvQuestion.setTextColor(ContextCompat.getColor(tvQuestion.getContext(), R.color.yc_black_70));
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
                // For example, with row 0 selected, tapping row 3 sets selectPosition to 3 and
                // rebinds rows 3 and 0. Tapping the selected row again rebinds nothing but still
                // reports it.
                if (selectPosition != position) {
                    int temp = selectPosition;
                    selectPosition = position;
                    notifyItemChanged(position);
                    notifyItemChanged(temp);
                }
                if (mQuestionListener != null) {
                    mQuestionListener.onSelectQuestion(data);
                }
            }
        }
    };

    /**
     * Receives the item behind each tapped row, including repeat taps on the row already selected.
     */
    public interface IQuestionListener {

        void onSelectQuestion(ConfigInfo data);

    }

}
