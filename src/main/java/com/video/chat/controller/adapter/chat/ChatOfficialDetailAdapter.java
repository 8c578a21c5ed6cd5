/*
 * Shows a list of messages as rows of send time and display text, with links in the text
 * clickable. The screen fills it with setData, prepends older pages with appendTop and adds new
 * arrivals with appendItem; all three change mData, which onBindViewHolder reads by position. Each
 * holder is wired once, when created, to pass a tapped non-empty link to the listener given to the
 * constructor, which may be null.
 */
package com.video.chat.controller.adapter.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.emoji.BaseEmojiTextView;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.TimeFormat;
import com.yikt.tc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * System (official) messages, oldest at the top; links in a message are handed to the listener.
 */
public class ChatOfficialDetailAdapter extends RecyclerView.Adapter<ChatOfficialDetailAdapter.OfficialHolder> {

    private final IChatOfficialListener mListener;
    /**
     * The adapter's own rows: the lists passed in are copied into it and not kept, so later
     * changes to the caller's list do not reach the adapter.
     */
    private final List<AbsConversationMessage> mData = new ArrayList<>();

    public ChatOfficialDetailAdapter(IChatOfficialListener listener) {
        mListener = listener;
    }

    /**
     * Replaces every row; a null list leaves the adapter empty.
     */
    public void setData(List<AbsConversationMessage> list) {
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void appendTop(List<AbsConversationMessage> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The whole page goes in at index 0 in the order given, so [m1, m2] placed above [m3]
        // gives [m1, m2, m3]; a full refresh follows because every later position has shifted.
        mData.addAll(0, list);
        notifyDataSetChanged();
    }

    public void appendItem(AbsConversationMessage message) {
        if (message != null) {
            mData.add(message);
            // Only the new last position is announced, so the existing rows are not rebound.
            notifyItemInserted(mData.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public OfficialHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OfficialHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_official, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OfficialHolder holder, int position) {
        AbsConversationMessage message = mData.get(position);
        // The time is formatted against the server clock as estimated locally, not against the
        // device clock alone.
        holder.tvChatTime.setText(TimeFormat.getCommonFormatTime(message.getSendTime(), ServerTime.getServerTimeMillisByLocal()));
        // A message that is not a private-chat message gets empty text, so a recycled row never
        // keeps the previous row's text.
        holder.tvChatMessage.setText(message instanceof PrivateAbstractMessage
                ? PrivateAbstractMessage.Utils.getMessageDisplayText((PrivateAbstractMessage) message) : "");
    }

    class OfficialHolder extends RecyclerView.ViewHolder {
        private final BaseTextView tvChatTime;
        private final BaseEmojiTextView tvChatMessage;

        OfficialHolder(View itemView) {
            super(itemView);
            tvChatTime = itemView.findViewById(R.id.tvChatTime);
            tvChatMessage = itemView.findViewById(R.id.tvChatMessage);
            tvChatMessage.setLinkClickable(true);
            tvChatMessage.setMovementMethod(new BaseEmojiTextView.LocalLinkMovementMethod());
            // Set once per holder; the inner class reaches mListener through the adapter, and
            // empty links or a null listener are ignored.
            tvChatMessage.setOnLinkClickListener(url -> {
                if (!TextUtils.isEmpty(url) && mListener != null) {
                    mListener.onItemLinkClick(url);
                }
            });
        }
    }

    public interface IChatOfficialListener {
        void onItemLinkClick(String link);
    }
}
