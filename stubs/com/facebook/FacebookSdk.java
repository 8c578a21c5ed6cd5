// Stand-in for the Facebook SDK (facebook-core): the served one refuses to start without a Facebook app id, which
// the app does not have. Accepts the start-up calls and sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile boolean autoInitEnabled;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}
