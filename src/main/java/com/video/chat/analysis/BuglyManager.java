/*
 * Wraps Tencent Bugly crash reporting: static helpers tag reports with a user id and send caught
 * exceptions, and two instance methods set up reporting for the main process or a sub-process,
 * differing only in whether the current process uploads.
 */
package com.video.chat.analysis;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;
import com.video.chat.config.AppConfig;

public class BuglyManager {

    public static void updateUserConfig(String userId) {
        CrashReport.setUserId(userId);
    }

    public static void report(Exception e) {
        CrashReport.postCatchedException(e);
    }

    public void init(Context context, boolean debug) {
        initX(context, debug, true);
    }

    public void initSubProgress(Context context, boolean debug) {
        initX(context, debug, false);
    }

    private void initX(Context context, boolean debug, boolean uploadProgess) {
        // Setup happens only when debug is true and the context is non-null; otherwise the call
        // does nothing. The application context is used, and channel and version come from
        // AppConfig.
        if (debug) {
            if (context != null) {
                context = context.getApplicationContext();
                CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
                userStrategy.setUploadProcess(uploadProgess);
                userStrategy.setAppChannel(AppConfig.appChannel());
                userStrategy.setAppVersion(AppConfig.appVersionNameShow());
                userStrategy.setBuglyLogUpload(true);
                userStrategy.setEnableANRCrashMonitor(true);
                userStrategy.setEnableNativeCrashMonitor(true);
                CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, userStrategy);
            }
        }
    }
}
