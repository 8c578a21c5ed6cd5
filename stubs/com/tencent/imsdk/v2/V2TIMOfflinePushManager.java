// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): keeps this client's offline push config (the hub pushes nothing).
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushManager {
    private volatile V2TIMOfflinePushConfig config;

    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        this.config = config;
        V2TIMManager.succeed(callback);
    }

    /** Test hook: the device token of the config set last, or null. */
    public String getConfiguredToken() {
        return config == null ? null : config.token;
    }
}
