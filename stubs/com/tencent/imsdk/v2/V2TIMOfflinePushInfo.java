// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): push text and extra data sent along with a message.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
    private String desc;
    private byte[] ext;
    private boolean disabled;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void disablePush(boolean disable) {
        this.disabled = disable;
    }
}
