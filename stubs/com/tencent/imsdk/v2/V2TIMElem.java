// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): one element of a message, chained to the next.
package com.tencent.imsdk.v2;

public class V2TIMElem {
    private V2TIMElem next;

    public V2TIMElem getNextElem() {
        return next;
    }

    public void appendElem(V2TIMElem elem) {
        V2TIMElem last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = elem;
    }
}
