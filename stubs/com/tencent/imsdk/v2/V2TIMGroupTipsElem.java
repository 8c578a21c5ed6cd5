// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): group tips element (the hub routes one-to-one messages only).
package com.tencent.imsdk.v2;

public class V2TIMGroupTipsElem extends V2TIMElem {
    private String groupID;

    public String getGroupID() {
        return groupID;
    }
}
