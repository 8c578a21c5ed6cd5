/*
 * Runs silent purchase-report passes throttled by static state shared across instances:
 * autoCheckReport skips if a pass is running or the last one finished too recently, otherwise
 * starts a Report, and its completion callback clears the flag, records the time and sets the next
 * wait to 300 seconds after success or 20 after failure.
 */
package com.video.chat.module.pay.google;

import android.app.Activity;
import android.content.Context;

import com.video.chat.util.LogUtil;

/**
 * 支付校验上报服务
 */
public class GooglePayReporter {

    public interface ReportListener {

        /**
         * @param hasSuccess 是否上报成功
         */
        void onComplete(boolean hasSuccess);
    }

    // 最大时间范围值
    private static final int DIFF_MAX = 300;

    // 最小时间范围值
    private static final int DIFF_MIN = 20;

    // 是否正在上报
    private static volatile boolean report = false;

    // 上一次在线支付数据的时间
    private static volatile long gLastOnlineGooglePayDataTime = 0;

    /**
     * Current wait in seconds, starting at DIFF_MAX.
     */
    private static volatile int gDiff = DIFF_MAX;

    /**
     * 间隔时间到达后静默上报支付数据
     */
    public static void autoCheckReport(final Activity activity) {

        if (activity == null || activity.isFinishing()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Seconds since the last finished pass; for example 25 seconds after a failed pass gives
        // 25 > 20, so a new pass starts, while after a success it waits until more than 300 have
        // passed.
        long diff = (currentTime - gLastOnlineGooglePayDataTime) / 1000L;

        // A zero timestamp means no pass has finished yet, so the first call with a live activity
        // proceeds unless a pass is running.
        if (report || (gLastOnlineGooglePayDataTime != 0 && diff <= gDiff)) {
            return;
        }
        report = true;

        new GooglePayReporter().report(activity,
                isSuccess -> {
                    LogUtil.d("GooglePayManager", "Report Finish");
                    report = false;
                    gDiff = isSuccess ? DIFF_MAX : DIFF_MIN;
                    gLastOnlineGooglePayDataTime = System.currentTimeMillis();
                },
                GooglePayManager.ReportType.SilentMain);
    }

    // 上报服务对象
    private GooglePayManager.PayCore.Report mPayReporter;

    private void report(Context context,
                        ReportListener reportListener,
                        @GooglePayManager.ReportType String from) {

        mPayReporter = GooglePayImpl.getReporter(context, reportListener);
        if (mPayReporter != null) {
            mPayReporter.report(from);
        }
    }

}
