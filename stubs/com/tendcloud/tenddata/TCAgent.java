// Stand-in for the TalkingData analytics SDK (not served on Maven Central): accepts the start-up calls, sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;

public final class TCAgent {
    public static boolean LOG_ON = true;

    private static volatile boolean reportUncaughtExceptions;

    private TCAgent() {
    }

    public static void init(Context context, String appId, String channelId) {
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }
}
