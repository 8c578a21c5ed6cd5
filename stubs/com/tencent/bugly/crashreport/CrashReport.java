// Stand-in for Bugly crash reporting (crashreport): the served one contacts its server as it starts and replaces the
// app's own uncaught-exception handler. Accepts the calls and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private static volatile String userId;

    private CrashReport() {
    }

    /**
     * Empty in this stub, so the app id, debug flag and strategy are all ignored, while the real
     * call applies them to its crash reporting.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void postCatchedException(Throwable thr) {
    }

    public static class UserStrategy {
        private boolean uploadProcess;
        private String appChannel;
        private String appVersion;
        private boolean buglyLogUpload;
        private boolean anrCrashMonitor;
        private boolean nativeCrashMonitor;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setBuglyLogUpload(boolean buglyLogUpload) {
            this.buglyLogUpload = buglyLogUpload;
        }

        public void setEnableANRCrashMonitor(boolean enable) {
            this.anrCrashMonitor = enable;
        }

        public void setEnableNativeCrashMonitor(boolean enable) {
            this.nativeCrashMonitor = enable;
        }
    }
}
