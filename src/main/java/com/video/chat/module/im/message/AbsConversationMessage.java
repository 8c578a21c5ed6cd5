/*
 * Adds a creation time to conversation messages, separate from the base send time. A builder-made
 * message starts with the builder's send time. A JSON-parsed one starts at 0, so getCreateTime
 * falls back to getSendTime until setCreateTime stores a positive value.
 */
package com.video.chat.module.im.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PackageName : com.video.chat.module.im.message
 */
public abstract class AbsConversationMessage extends AbstractMessage {
    /**
     * 会话消息创建时间
     * */
    private volatile long mCreateTime = 0L;

    public AbsConversationMessage(int minIMVersion, JSONObject jsonObject)throws JSONException {
        super(minIMVersion, jsonObject);
    }

    public AbsConversationMessage(Builder builder, String action, int minIMVersion) {
        super(builder, action, minIMVersion);
        mCreateTime = builder.sendTime;
    }

    public long getCreateTime(){
        return mCreateTime > 0 ? mCreateTime : getSendTime();
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    @Override
    protected void cloneTo(AbstractMessage cloneMessage) {
        super.cloneTo(cloneMessage);
        // A target of any other type receives only the base fields.
        if(cloneMessage instanceof AbsConversationMessage){
            AbsConversationMessage message = (AbsConversationMessage)cloneMessage;
            message.mCreateTime = mCreateTime;
        }
    }
}
