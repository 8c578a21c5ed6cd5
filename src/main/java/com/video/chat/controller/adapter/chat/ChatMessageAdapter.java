/*
 * Binds recent conversations to rows showing an avatar, nickname, last message, time and unread
 * badge. setData replaces the list. appendInTop, and moveToTop which calls it, move or insert one
 * conversation at row 0. update replaces a row in place. Rows are matched by the user's uid. Two
 * listeners are created once and shared by every row. They read the row's entry from tag_0, which
 * onBindViewHolder sets, and pass it to the IChatMessageListener given to the constructor.
 */
package com.video.chat.controller.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.image.ImageLoaderManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.module.im.chat.ChatRecentInfo;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.TimeFormat;
import com.yikt.tc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent conversations, newest first: one row per user with the last message and the unread
 * count. A tap opens the chat, a long press asks to delete it.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageHolder> {

    private final IChatMessageListener mListener;
    private final List<ChatRecentInfo> mData = new ArrayList<>();
    /**
     * Built once and shared by every row: a circle displayer with the round default image.
     */
    private final DisplayImageOptions mOptions;

    public ChatMessageAdapter(IChatMessageListener listener) {
        mListener = listener;
        mOptions = ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_default_round)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    /**
     * A null list clears every row.
     */
    public void setData(List<ChatRecentInfo> list) {
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void appendInTop(ChatRecentInfo info) {
        if (info == null) {
            return;
        }
        // With rows [A, B, C] and a new message for C, C is removed from index 2 and reinserted at
        // 0, giving [C, A, B]. An entry with no user matches nothing and is always inserted as a
        // new row.
        int position = indexOf(info);
        if (position >= 0) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
        mData.add(0, info);
        notifyItemInserted(0);
    }

    public void update(ChatRecentInfo info) {
        // An entry with no row yet is ignored, and its position is left as it is.
        int position = indexOf(info);
        if (position >= 0) {
            mData.set(position, info);
            notifyItemChanged(position);
        }
    }

    public void moveToTop(ChatRecentInfo info) {
        appendInTop(info);
    }

    /**
     * Rows are matched by the user's id, because each update brings a new copy of the entry.
     */
    private int indexOf(ChatRecentInfo info) {
        if (info == null || info.getUser() == null) {
            return -1;
        }
        for (int i = 0; i < mData.size(); i++) {
            ChatRecentInfo item = mData.get(i);
            // Only rows that have a user can match, so a row with a null user is never found by
            // indexOf.
            if (item.getUser() != null && item.getUser().getUid() == info.getUser().getUid()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public ChatMessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChatMessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMessageHolder holder, int position) {
        ChatRecentInfo info = mData.get(position);
        // The entry is stored under tag_0 so the shared listeners can find which conversation a
        // row shows.
        holder.itemView.setTag(R.id.tag_0, info);
        if (info.getUser() != null) {
            holder.tvNickname.setText(info.getUser().getNickname());
            ImageLoader.getInstance().displayImage(info.getUser().getAvatar(), holder.ivAvatar, mOptions);
        }
        holder.tvChatMessage.setText(info.getLastMsg());
        // The time is formatted against the current server time rather than the device clock
        // alone.
        holder.tvChatTime.setText(TimeFormat.getCommonFormatTime(info.getLastMsgTime(), ServerTime.getServerTimeMillisByLocal()));
        int unreadCount = info.getUnreadCount();
        // A count of 0 hides the badge, 5 shows "5" and 150 shows "99+".
        holder.tvUnreadCount.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        holder.tvUnreadCount.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
    }

    private final OnBaseClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            Object tag = v.getTag(R.id.tag_0);
            // A row without a tagged entry, or an adapter built with a null listener, ignores the
            // tap.
            if (tag instanceof ChatRecentInfo && mListener != null) {
                mListener.onItemClick((ChatRecentInfo) tag);
            }
        }
    };

    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag(R.id.tag_0);
            if (tag instanceof ChatRecentInfo && mListener != null) {
                mListener.onItemDelete((ChatRecentInfo) tag);
                // Returning true only when handled consumes the long press, so no normal click
                // follows it. Otherwise false passes it on.
                return true;
            }
            return false;
        }
    };

    class ChatMessageHolder extends RecyclerView.ViewHolder {
        private final ImageView ivAvatar;
        private final BaseTextView tvNickname;
        private final BaseTextView tvChatMessage;
        private final BaseTextView tvChatTime;
        private final BaseTextView tvUnreadCount;

        ChatMessageHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvNickname = itemView.findViewById(R.id.tvNickname);
            tvChatMessage = itemView.findViewById(R.id.tvChatMessage);
            tvChatTime = itemView.findViewById(R.id.tvChatTime);
            tvUnreadCount = itemView.findViewById(R.id.tvUnreadCount);
            // The listeners are attached once per holder, not on each bind. They take the entry
            // from the tag, so recycled holders report the right conversation.
            itemView.setOnClickListener(mClickListener);
            itemView.setOnLongClickListener(mLongClickListener);
        }
    }

    public interface IChatMessageListener {
        void onItemClick(ChatRecentInfo recentConversation);

        void onItemDelete(ChatRecentInfo recentConversation);
    }
}
