/*
 * Holds one entry of a recent-chat list: the other user, the last message's text, id, time, tag
 * and status, the unread count and an extra JSON string. LastUpdateTimeDesSortComparator orders
 * entries newest first. update merges in another entry only when it is for the same user id and
 * has a strictly newer time. copy duplicates an entry but shares its user object.
 */
package com.video.chat.module.im.chat;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.PrivateAbstractMessage;

import java.util.Comparator;

import org.json.JSONObject;

public class ChatRecentInfo {

    public static final int CONVERSATION_TYPE_NORMAL = 1;
    public static final int CONVERSATION_TYPE_SYSTEM = 2;

    private BaseUserEntity user;
    /**
     * Sort key for the comparator and the freshness test in update. It stays 0 until set, so any
     * positive incoming time counts as newer.
     */
    private long lastMsgTime = 0;
    private String lastMsg = null;
    private int lastMsgId = 0;
    /**
     * Meant to hold CONVERSATION_TYPE_NORMAL or CONVERSATION_TYPE_SYSTEM, though the setter
     * accepts any int.
     */
    private int conversationType = CONVERSATION_TYPE_NORMAL;//conversation type
    private PrivateAbstractMessage.SysTag lastMsgSysTag = PrivateAbstractMessage.SysTag.USER;
    private PrivateAbstractMessage.Status lastMsgStatus = PrivateAbstractMessage.Status.UNKNOWN;
    private int mUnreadCount = 0;
    /**
     * update and copy carry this flag across, but nothing in this class reads it to change
     * mUnreadCount.
     */
    private boolean isNeedAutoIncreaseUnreadCount = true;
    private String extra;

    public ChatRecentInfo() {
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastUpdateTime) {
        this.lastMsgTime = lastUpdateTime;
    }

    public int getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(int lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public void setUser(BaseUserEntity user) {
        this.user = user;
    }

    public BaseUserEntity getUser() {
        return user;
    }

    /**
     * A null object leaves the previous extra string in place instead of clearing it, unlike the
     * String overload below, which stores null as given.
     */
    public void setExtra(JSONObject jsonObject) {
        if(jsonObject != null){
            this.extra = jsonObject.toString();
        }
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String jsonObject) {
        this.extra = jsonObject;
    }

    public String getLastMsg() {
        // A null is replaced by an empty string and kept, so callers never get null, and later
        // calls to update or copy pass the empty string along.
        if (lastMsg == null) {
            lastMsg = "";
        }
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int mUnReadCount) {
        this.mUnreadCount = mUnReadCount;
    }

    public void setLastMsgStatus(PrivateAbstractMessage.Status state) {
        lastMsgStatus = state;
    }

    public PrivateAbstractMessage.Status getLastMsgStatus() {
        return lastMsgStatus;
    }

    public boolean isNeedAutoIncreaseUnreadCount() {
        return isNeedAutoIncreaseUnreadCount;
    }

    public void setNeedAutoIncreaseUnreadCount(boolean isNeedAutoIncreaseUnreadCount) {
        this.isNeedAutoIncreaseUnreadCount = isNeedAutoIncreaseUnreadCount;
    }

    public final void setLastMsgSysTag(PrivateAbstractMessage.SysTag lastMsgSysTag) {
        this.lastMsgSysTag = lastMsgSysTag;
    }

    public final PrivateAbstractMessage.SysTag getLastMsgSysTag() {
        return lastMsgSysTag;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    /**
     * Sorts newest first: comparing times 500 and 300 returns -1, so 500 comes ahead. Null entries
     * go after every non-null one, and two nulls compare equal.
     */
    public static class LastUpdateTimeDesSortComparator implements Comparator<ChatRecentInfo> {

        @Override
        public int compare(ChatRecentInfo lhs, ChatRecentInfo rhs) {
            if (lhs == null || rhs == null) {
                if (lhs == null && rhs != null) {
                    return 1;
                } else if (lhs != null && rhs == null) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                if (lhs.getLastMsgTime() > rhs.getLastMsgTime()) {
                    return -1;
                } else if (lhs.getLastMsgTime() >= rhs.getLastMsgTime()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Returns true only when every field was overwritten from another. On false, this entry is
     * unchanged.
     */
    public boolean update(ChatRecentInfo another) {
        if (another == null) {
            return false;
        }

        BaseUserEntity otherUser = another.user;
        // Both entries must have a user with the same uid. A null user on either side rejects the
        // merge.
        if (otherUser == null || user == null || otherUser.getUid() != user.getUid()) {
            return false;
        }

        // Equal times are rejected too, so applying the same snapshot twice changes nothing. For
        // example, with a stored time of 1000, an incoming 1000 returns false, while 1001
        // overwrites all fields, including the unread count.
        long anotherLastModified = another.lastMsgTime;
        // 更新的时间戳小于等于本实例
        if (anotherLastModified <= this.lastMsgTime) {
            return false;
        }

        this.user = another.user;
        this.lastMsgTime = anotherLastModified;
        this.lastMsg = another.lastMsg;
        this.lastMsgId = another.lastMsgId;
        this.conversationType = another.conversationType;
        this.lastMsgSysTag = another.lastMsgSysTag;
        this.lastMsgStatus = another.lastMsgStatus;

        this.mUnreadCount = another.mUnreadCount;
        this.isNeedAutoIncreaseUnreadCount = another.isNeedAutoIncreaseUnreadCount;
        this.extra = another.extra;

        return true;
    }

    /**
     * Shallow copy: the BaseUserEntity reference is shared, so changes made through the copy's
     * user object are seen by this entry as well.
     */
    public ChatRecentInfo copy() {
        ChatRecentInfo info = new ChatRecentInfo();
        info.user = this.user;
        info.lastMsgTime = this.lastMsgTime;
        info.lastMsg = this.lastMsg;
        info.lastMsgId = lastMsgId;
        info.conversationType = this.conversationType;
        info.lastMsgSysTag = this.lastMsgSysTag;
        info.lastMsgStatus = this.lastMsgStatus;

        info.mUnreadCount = this.mUnreadCount;
        info.isNeedAutoIncreaseUnreadCount = this.isNeedAutoIncreaseUnreadCount;
        info.extra = this.extra;

        return info;
    }
}
