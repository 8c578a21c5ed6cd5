// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): receives the messages the in-process hub delivers.
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
