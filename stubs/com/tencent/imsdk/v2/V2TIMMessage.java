// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a message routed by the in-process hub.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = 9;
    public static final int V2TIM_PRIORITY_DEFAULT = 0;

    // the first element; the others hang on it through getNextElem()
    final V2TIMElem elem;
    String msgID;
    String sender;
    String userID;
    boolean self;
    V2TIMOfflinePushInfo offlinePushInfo;

    V2TIMMessage(V2TIMElem elem) {
        this.elem = elem;
    }

    public int getElemType() {
        if (elem instanceof V2TIMCustomElem) {
            return V2TIM_ELEM_TYPE_CUSTOM;
        } else if (elem instanceof V2TIMImageElem) {
            return V2TIM_ELEM_TYPE_IMAGE;
        } else if (elem instanceof V2TIMGroupTipsElem) {
            return V2TIM_ELEM_TYPE_GROUP_TIPS;
        }
        return 0;
    }

    public V2TIMCustomElem getCustomElem() {
        return elem instanceof V2TIMCustomElem ? (V2TIMCustomElem) elem : null;
    }

    public V2TIMImageElem getImageElem() {
        return elem instanceof V2TIMImageElem ? (V2TIMImageElem) elem : null;
    }

    public V2TIMGroupTipsElem getGroupTipsElem() {
        return elem instanceof V2TIMGroupTipsElem ? (V2TIMGroupTipsElem) elem : null;
    }

    public String getMsgID() {
        return msgID;
    }

    /** The user who sent it. */
    public String getSender() {
        return sender;
    }

    /** The other side of the one-to-one conversation. */
    public String getUserID() {
        return userID;
    }

    public boolean isSelf() {
        return self;
    }

    public V2TIMOfflinePushInfo getOfflinePushInfo() {
        return offlinePushInfo;
    }
}
