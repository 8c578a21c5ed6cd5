/*
 * Package-private factory that gives GooglePayManager its PayCore and GooglePayReporter its
 * Report, passing each the caller's listener.
 */
package com.video.chat.module.pay.google;

import android.app.Activity;
import android.content.Context;

final class GooglePayImpl {

    public static GooglePayManager.PayCore getPayCore(Activity activity,
                                                      GooglePayManager.ResultListener listener) {
        return new Payment(activity, listener);
    }


    public static GooglePayManager.PayCore.Report getReporter(Context context,
                                                              GooglePayReporter.ReportListener reportListener) {
        // Report's constructor keeps only the application context of whatever context is passed
        // here.
        return new Reporter(context, reportListener);
    }

}
