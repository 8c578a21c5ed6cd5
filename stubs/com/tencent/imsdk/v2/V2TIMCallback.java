// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2), which is not served on Maven Central and is native: result callback.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
