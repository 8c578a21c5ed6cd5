/*
 * Front end for one Google purchase: pay checks its inputs, builds a PayCore through GooglePayImpl
 * and hands it the order, and every outcome comes back through the caller's ResultListener as a
 * PayResultType code rather than a return value. PayCore holds the context and listener its
 * subclasses share, and its nested Report base class tells a GooglePayReporter.ReportListener of
 * completion only once per instance. Callers must call destroy when done, which forwards to the
 * most recently created PayCore.
 */
package com.video.chat.module.pay.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.video.chat.module.pay.abs.PayAbsEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Google支付管理类: 支付, 上报服务靠事件通知
 */
public final class GooglePayManager {

    /**
     * Receives every result; if null, pay fails its input check and returns without notifying
     * anyone.
     */
    private final ResultListener mGooglePayListener;
    /**
     * Replaced on each pay call that passes the checks, so destroy reaches only the latest core.
     */
    private PayCore mPayCore;

    /**
     * Source-only retention: the annotation marks which int codes a parameter expects, but at
     * runtime the values are plain ints with no check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PayResultType {
        int RequestParameterError = 1;
        int NoneCore = 2;
        int CreateOrder = 3;
        int Buy = 4;
        int BuyNoAutoTry = 5;
        int Query = 6;
        int QueryNotFound = 7;
        int GoogleConnectError = 8;
        int Callback = 9;
        int Cancel = 10;
        int Acknowledge = 11;
        int Owned = 12;
        int GoogleError = 13;
        int Unknown = -1;
        int AsyncConsume = 101;
        int AsyncConsumeWhileBuy = 102;
        int AcknowledgeWhileBuy = 103;
        int BuySubsOwned = 104;
    }

    /**
     * Strings naming what triggered a report, passed to Report.report;
     * GooglePayReporter.autoCheckReport uses SilentMain.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportType {
        String PayBeforeLocal = "payBeforeLocal";
        String PayBefore = "payBefore";
        String PayAfter = "payAfter";
        String PayAfterOwned = "payAfterOwned";
        String SilentMain = "silentMain";
        String SilentUser = "silentUser";
    }

    public static interface ResultListener {

        /**
         * 支付成功
         *
         * @param type             支付结果类型
         * @param addObject        额外对象
         */
        void onPaySuccess(@PayResultType int type, PayAbsEntity addObject);

        /**
         * 支付失败
         *
         * @param type             支付失败结果类型
         * @param addObject        额外对象
         */
        void onPayFail(@PayResultType int type, PayAbsEntity addObject);

        /**
         * 支付回调给后台
         *
         * @param googlePayTransactionId 标识Google Pay 支付单号
         * @param payAbsEntity              Google Pay 支付源数据
         * @param listener               标识后台确认处理结果
         */
        void onPayCallback(String googlePayTransactionId, PayAbsEntity payAbsEntity,
                           IPayCallbackResultListener listener);
    }

    /**
     * 标识后台确认处理结果
     */
    public static interface IPayCallbackResultListener {

        /**
         * 后台处理结果
         * @param isSuccess 是否处理成功
         */
        void onPayCallbackResult(boolean isSuccess);
    }

    /**
     * 注意: 务必在使用完毕时, 回收页面资源
     */
    public GooglePayManager(ResultListener googlePayResultListener) {
        this.mGooglePayListener = googlePayResultListener;
    }

    /**
     * @param activity 上下文
     * @param payTransactionId 支付单号 (不能为空字符串)
     * @param productId        商品id (不能为空字符串)
     * @param obfuscatedAccountId 账户id (不能为空字符串)
     * @param obfuscatedProfileId 用户id (不能为空字符串)
     */
    public void pay(final Activity activity, String payTransactionId, String productId,
                    String obfuscatedAccountId, String obfuscatedProfileId, String payTokenSecurity) {

        // All four ids must be non-empty and the activity alive; payTokenSecurity is not checked
        // and may be null or empty.
        if (activity == null || activity.isFinishing() ||
                TextUtils.isEmpty(payTransactionId) || TextUtils.isEmpty(productId) ||
                TextUtils.isEmpty(obfuscatedAccountId) || TextUtils.isEmpty(obfuscatedProfileId) ||
                mGooglePayListener == null) {
            // A null listener also fails the check above, so this guard avoids dereferencing it
            // when reporting the failure.
            if (mGooglePayListener != null) {
                mGooglePayListener.onPayFail(PayResultType.RequestParameterError, null);
            }
            return;
        }
        // A new core is created on every accepted call and replaces the stored one.
        mPayCore = GooglePayImpl.getPayCore(activity, mGooglePayListener);
        if (mPayCore != null) {
            mPayCore.pay(payTransactionId, productId, obfuscatedAccountId, obfuscatedProfileId, payTokenSecurity);
        } else {
            // NoneCore is reported when the factory yields no core.
            mGooglePayListener.onPayFail(PayResultType.NoneCore, null);
        }
    }

    /**
     * 注意: 必须要销毁当前对象
     */
    public void destroy() {
        // Does nothing if no pay call got past its input check.
        if (mPayCore != null) {
            mPayCore.destroy();
        }
    }

    /**
     * Base for a payment backend; subclasses implement pay and destroy and report through
     * mPayResultListener.
     */
    public static abstract class PayCore {

        protected final GooglePayManager.ResultListener mPayResultListener;
        protected final Context mContext;
        protected final boolean DEBUG = false;

        public PayCore(Context context, GooglePayManager.ResultListener listener) {
            // Stored as passed, which from pay is the Activity, whereas Report keeps the
            // application context.
            this.mContext = context;
            this.mPayResultListener = listener;
        }

        protected static void log(String s) {
        }

        /**
         * paySignData receives payTokenSecurity from GooglePayManager.pay.
         */
        protected abstract void pay(String payTransactionId, String productId,
                                    String obfuscatedAccountId, String obfuscatedProfileId, String paySignData);

        public abstract static class Report {

            protected final Context mContext;
            private final GooglePayReporter.ReportListener mReportListener;
            /**
             * Counts completion calls so the listener fires only on the first.
             */
            private final AtomicInteger mCallbackCompleteCount = new AtomicInteger(0);

            public Report(Context context,
                          GooglePayReporter.ReportListener reportListener) {
                this.mContext = context.getApplicationContext();
                this.mReportListener = reportListener;
            }

            protected void onCompleteReport(boolean hasSuccess) {

                // getAndIncrement returns the old count atomically: the first call sees 0 and
                // continues, and every later call, from any thread, sees 1 or more and returns.
                if (mCallbackCompleteCount.getAndIncrement() > 0) {
                    return;
                }

                // The listener may be null; the count still advances, so later calls stay silent.
                if (mReportListener != null) {
                    mReportListener.onComplete(hasSuccess);
                }
            }

            /**
             * from is a ReportType string naming the trigger.
             */
            public abstract void report(@ReportType String from);
        }

        protected abstract void destroy();
    }

}
