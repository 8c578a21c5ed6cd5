/*
 * Runs a Google Play Billing purchase from start to finish. pay connects the BillingClient, checks
 * the ids and queries SKU details, then a GooglePayResponse launches the billing flow, and the
 * results come back through onPurchasesUpdated. Each valid purchase is parsed into a PaymentEntity
 * and reported through mPayResultListener.onPayCallback. When the listener accepts it, an in-app
 * purchase is consumed and a subscription is acknowledged, and the outcome goes to onPaySuccess or
 * onPayFail. mLastBillingFlowParams links these callbacks to the flow now in progress. An
 * already-owned item is reported and consumed, and the launch is then retried 200 ms later through
 * the main-thread handler. destroy removes pending retries and ends the connection.
 */
package com.video.chat.module.pay.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/** 支付行为相关发起 */
 public class Payment extends GooglePayManager.PayCore implements PurchasesUpdatedListener {

    /**
     * Main-looper handler for the delayed relaunches queued by innerDelayPay. It acts only on
     * messages whose what is 100 and whose obj is a DelayPayPackage.
     */
    private final Handler mHandler;
    private final BillingClient billingClient;
    /**
     * Params of the last flow launched. It is set to null just before each launch and to the
     * params only when launchBillingFlow returns OK. Purchase callbacks compare SKUs against it,
     * and null means no flow can be matched.
     */
    private BillingParams mLastBillingFlowParams;

    public Payment(Context context, GooglePayManager.ResultListener listener) {
        super(context, listener);
        // Registers this object as the PurchasesUpdatedListener, so the result of every flow
        // launched on this client arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The handler is bound to the main looper, so a delayed relaunch calls launchBillingFlow
        // on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100 && msg.obj instanceof DelayPayPackage) {
                    ((DelayPayPackage) msg.obj).pay();
                }
            }
        };
    }

    @Override
    protected void pay(final String transactionId, final String productId, final String obfuscatedAccountId, final String obfuscatedProfileId, final String tokenSecurity) {
        // Each pay call starts a connection, and the purchase goes on only from the setup
        // callback, so nothing is queried before setup finishes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onPay(transactionId, productId, obfuscatedAccountId, obfuscatedProfileId, tokenSecurity);
                } else {
                    // A failed setup is reported as code 8 with no entity. A later disconnect is
                    // ignored.
                    mPayResultListener.onPayFail(8, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void onPay(String transactionId, String productId, final String obfuscatedAccountId, String obfuscatedProfileId, String tokenSecurity) {
        // The three ids must be non-empty and the profile id must pass validProfileId, which
        // checks its prefix and length. Otherwise code 3 is reported and nothing is queried.
        if (TextUtils.isEmpty(transactionId) || TextUtils.isEmpty(productId) || TextUtils.isEmpty(obfuscatedAccountId) || !PaymentEntity.validProfileId(obfuscatedProfileId)) {
            mPayResultListener.onPayFail(3, null);
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        // The profile id's prefix picks the SKU type. A "subscription" prefix queries SUBS, and
        // the only other prefix that passes validation, "consumption", queries INAPP.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(PaymentEntity.isSubscribe(obfuscatedProfileId) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                .build();
        // The response object builds the flow params and launches the flow. Its callback keeps
        // mLastBillingFlowParams in step with the result of the launch.
        billingClient.querySkuDetailsAsync(skuDetailsParams, new GooglePayResponse(this, obfuscatedAccountId, obfuscatedProfileId, tokenSecurity, new GooglePayResponseCallbackListener() {
            @Override
            public void onGooglePay(BillingParams params) {
                mLastBillingFlowParams = params;
            }
        }));
    }

    @Override
    protected void destroy() {
        // Drops any queued DelayPayPackage so that no relaunch runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // On OK, each purchase is processed against the current flow params. Response codes other
        // than those tested below cause no listener call.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(list, mLastBillingFlowParams);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Returned by the Google Play Store if a user has tried to purchase an item they already own.
            final BillingParams params = mLastBillingFlowParams;
            // With no flow params recorded, an owned item cannot be tied to a SKU, so code 12 is
            // reported.
            if (params != null) {
                // An owned subscription is reported as code 104 and is not relaunched.
                if (TextUtils.equals(params.getSkuType(), BillingClient.SkuType.SUBS)) {
                    mPayResultListener.onPayFail(104, null);
                } else if (TextUtils.equals(params.getSkuType(), BillingClient.SkuType.INAPP)) {
                    // 已购买过的内购产品，先到服务器查询并消耗，再重新发起支付
                    onInnerReporter(params.getSkuType(), params.getSku(), "payAfterOwned", new AsyncListener() {
                        // onInnerReporter calls this once for each consumed history record whose
                        // SKU equals the requested one. It never calls onFail.
                        @Override
                        public void onSuccess() {
                            // Copies the ids of the earlier params into a new response object, so
                            // its counter starts again at zero. The callback replaces
                            // mLastBillingFlowParams only when the value differs.
                            GooglePayResponse responseListener = new GooglePayResponse(Payment.this, params, new GooglePayResponseCallbackListener() {
                                @Override
                                public void onGooglePay(BillingParams billingParams) {
                                    if (mLastBillingFlowParams != billingParams) {
                                        mLastBillingFlowParams = billingParams;
                                    }
                                }
                            });
                            // The relaunch runs 200 ms later on the handler, after the consume has
                            // been requested.
                            innerDelayPay(responseListener, params);
                        }

                        @Override
                        public void onFail() {

                        }
                    });

                } else {
                    mPayResultListener.onPayFail(12, null);
                }
            } else {
                mPayResultListener.onPayFail(12, null);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Returned by the Google Play Store if a purchase flow has been cancelled by the user.
            mPayResultListener.onPayFail(10, null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR
        ) {
            // 其它错误信息
            mPayResultListener.onPayFail(13, null);
        }
    }

    /**
     * 已购买过的内购产品，且最后处理也未将数据消耗，适配到自己服务器进行查询验证
     * 用来处理用户在别的系统中支付成功，但未通知的订单相关
     */
    private void onInnerReporter(final String skuType, final String sku, final String reportType, final AsyncListener asyncListener) {
        // Reports every purchase-history record of skuType with reportType. When the listener
        // accepts a record, a subscription is acknowledged and an in-app purchase is consumed. The
        // caller's success fires only for records of the requested sku.
        billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK && list != null) {
                    for (PurchaseHistoryRecord purchase : list) {
                        // History records are not checked with valid(), so records without ids
                        // (OLD_UNKNOWN_TYPE) or with an unknown prefix (-1) are reported too.
                        final PaymentEntity entity = PaymentEntity.PaymentHistoryEntity.parse(purchase);
                        if (entity != null) {
                            mPayResultListener.onPayCallback(reportType, entity, new GooglePayManager.IPayCallbackResultListener() {
                                @Override
                                public void onPayCallbackResult(boolean success) {
                                    // A record the listener rejects is left unconsumed and
                                    // unacknowledged.
                                    if (!success) {
                                        return;
                                    }
                                    // The branch follows the queried skuType, not the entity's own
                                    // type.
                                    if (TextUtils.equals(skuType, BillingClient.SkuType.SUBS)) {
                                        acknowledgeAsync(entity, new AsyncListener() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFail() {

                                            }
                                        });
                                    } else if (TextUtils.equals(skuType, BillingClient.SkuType.INAPP)) {
                                        // Passing OLD_UNKNOWN_TYPE lets consumeAsync consume
                                        // entities typed INAPP or OLD_UNKNOWN_TYPE. For example, a
                                        // record with no account id is consumed here, while the
                                        // two-argument overload would skip it.
                                        consumeAsync(entity, new AsyncListener() {
                                            @Override
                                            public void onSuccess() {
                                                // Records of other SKUs are consumed only to clear
                                                // ownership, and the caller is not notified.
                                                if (TextUtils.equals(sku, entity.getSku())) {
                                                    asyncListener.onSuccess();
                                                }
                                            }

                                            @Override
                                            public void onFail() {

                                            }
                                        }, PaymentEntity.Type.OLD_UNKNOWN_TYPE);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps the Purchase it was built for. Its own callback does nothing; onHandleOwnedPurchase
     * subclasses it with an anonymous class that holds the real logic.
     */
    static class OwnedPurchasePayCallbackResult implements GooglePayManager.IPayCallbackResultListener {
        final Purchase mPurchase;

        OwnedPurchasePayCallbackResult(Purchase purchase) {
            mPurchase = purchase;
        }

        @Override
        public void onPayCallbackResult(boolean success) {
        }
    }

    /**
     * Only PURCHASED entities that pass valid() are reported. PENDING purchases are skipped, so
     * they are neither consumed nor acknowledged here.
     */
    private void onPurchasesUpdated(String reportType, final PaymentEntity entity, final BillingParams flowParams) {
        //PURCHASED (Google Play docs) : The user has completed the transaction.
        //PENDING (Google Play docs)   : The user has started the purchase process, but needs to take additional steps, such as completing cash payment at a nearby store.
        if (entity.getPurchaseState() == Purchase.PurchaseState.PURCHASED && entity.valid()) {
            mPayResultListener.onPayCallback(reportType, entity, new GooglePayManager.IPayCallbackResultListener() {
                @Override
                public void onPayCallbackResult(boolean success) {
                    if (!success) {
                        // A rejection is surfaced as code 9 only for the SKU of the current flow.
                        // Rejections for other SKUs produce no callback.
                        if (flowParams != null && entity.isSameSku(flowParams.getSku())) {
                            mPayResultListener.onPayFail(9, null);
                        }
                        return;
                    }
                    // Consumes or acknowledges purchase.
                    if (entity.getType() == PaymentEntity.Type.INAPP) {
                        // An INAPP entity is consumed so it can be bought again, and a SUBS entity
                        // is acknowledged. AsyncPurchasesUpdatedListener passes either outcome on
                        // to the result listener.
                        consumeAsync(entity, new AsyncPurchasesUpdatedListener(entity, flowParams, mPayResultListener) {
                            @Override
                            public void onFail() {
                                super.onFail();
                            }

                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                            }
                        });
                    } else if (entity.getType() == PaymentEntity.Type.SUBS) {
                        acknowledgeAsync(entity, new AsyncPurchasesUpdatedListener(entity, flowParams, mPayResultListener) {
                            @Override
                            public void onFail() {
                                super.onFail();
                            }

                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A null list does nothing. Null, unparsable and invalid purchases are skipped. For example,
     * with a flow for "A" and an update holding "A" and "B", "A" is reported as "payAfter" and "B"
     * with a null reportType.
     */
    private void onPurchasesUpdated(List<Purchase> purchases, final BillingParams flowParams) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            PaymentEntity entity = PaymentEntity.parse(purchase);
            if (entity != null && entity.valid()) {
                String reportType = null;
                if (flowParams != null && entity.isSameSku(flowParams.getSku())) {
                    reportType = "payAfter";
                }
                onPurchasesUpdated(reportType, entity, flowParams);
            }
        }
    }

    /**
     * Passes the result of a consume or acknowledge to the result listener, but only when the
     * entity's SKU equals the flow's SKU.
     */
    public static class AsyncPurchasesUpdatedListener implements Payment.AsyncListener {
        protected final PaymentEntity entity;
        protected final BillingParams billingFlowParams;
        protected final GooglePayManager.ResultListener mResultListener;

        public AsyncPurchasesUpdatedListener(PaymentEntity entity, BillingParams billingFlowParams, GooglePayManager.ResultListener resultListener) {
            this.entity = entity;
            this.billingFlowParams = billingFlowParams;
            mResultListener = resultListener;
        }

        /**
         * The code depends on the entity type and on the SKU match: INAPP gives 101, or 102 when
         * it matches; SUBS gives 11, or 103 when it matches; any other type gives -1. Because
         * onFail and onSuccess call it only on a match, a matching INAPP entity yields 102.
         * onPaySuccess receives the same value.
         */
        private int getFailType() {
            int returnCode = -1;
            if (entity.getType() == PaymentEntity.Type.INAPP) {
                returnCode = 101;
                if (billingFlowParams != null && entity.isSameSku(billingFlowParams.getSku())) {
                    returnCode = 102;
                }
            } else if (entity.getType() == PaymentEntity.Type.SUBS) {
                returnCode = 11;
                if (billingFlowParams != null && entity.isSameSku(billingFlowParams.getSku())) {
                    returnCode = 103;
                }
            }
            return returnCode;
        }

        @Override
        public void onFail() {
            // Entities of other SKUs, or a missing flow, produce no callback.
            if (billingFlowParams != null && entity != null && entity.isSameSku(billingFlowParams.getSku())) {
                mResultListener.onPayFail(getFailType(), entity);
            }
        }

        @Override
        public void onSuccess() {
            if (billingFlowParams != null && entity != null && entity.isSameSku(billingFlowParams.getSku())) {
                mResultListener.onPaySuccess(getFailType(), entity);
            }
        }
    }

    /**
     * GooglePayResponse calls this with null before each launch and with the params after a launch
     * that returns OK.
     */
    private interface GooglePayResponseCallbackListener {
        void onGooglePay(BillingParams params);
    }

    /**
     * Queues a relaunch of responseListener with params 200 ms later on the main thread. destroy
     * removes it.
     */
    private void innerDelayPay(GooglePayResponse responseListener, BillingParams params) {
        Message message = mHandler.obtainMessage(100);
        message.obj = new DelayPayPackage(responseListener, params);
        mHandler.sendMessageDelayed(message, 200L);
    }

    /**
     * Holds the ids for one pay request and launches the flow from the SKU details. When the item
     * is already owned, it consumes the owned purchases and launches again.
     */
    private static class GooglePayResponse implements SkuDetailsResponseListener, PurchaseHistoryResponseListener {
        interface ILocalOwnedPurchase{
            void onHandleLocalOwnedPurchaseSuccess();

            void onHandleLocalOwnedPurchaseFail();
        }

        private final GooglePayResponseCallbackListener mGooglePayResponseCallbackListener;
        private final String mAccountId;
        private final String mProfileId;
        private final String mTokenSecurity;
        private final Payment payCore;

        /**
         * Number of pay calls made on this instance. Once it reaches 2, a non-OK launch ends with
         * code 5 instead of a retry.
         */
        private int mCounter;

        /**
         * Takes its ids from earlier params, so a relaunch keeps the same account id, profile id
         * and token.
         */
        GooglePayResponse(Payment payment, BillingParams params, GooglePayResponseCallbackListener flowParams) {
            this(payment, params.getAccountId(), params.getProfileId(), params.getTokenSecurity(), flowParams);
        }

        GooglePayResponse(Payment payment, String obfuscatedAccountId, String oBfuscatedProfileId, String tokenSecurity, GooglePayResponseCallbackListener flowParams) {
            payCore = payment;
            mCounter = 0;
            mAccountId = obfuscatedAccountId;
            mProfileId = oBfuscatedProfileId;
            mTokenSecurity = tokenSecurity;
            mGooglePayResponseCallbackListener = flowParams;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull final BillingResult billingResult, @Nullable List<SkuDetails> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // One SKU was queried, so exactly one detail must come back. Zero or several
                // details give code 7, and a failed query gives code 6.
                if (list != null && list.size() == 1) {
                    SkuDetails details = list.get(0);
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .setObfuscatedAccountId(mAccountId)
                            .setObfuscatedProfileId(mProfileId)
                            .build();
                    // The token is not part of BillingFlowParams; it travels only inside
                    // BillingParams.
                    pay(new BillingParams(flowParams, mAccountId, mProfileId, mTokenSecurity));
                } else {
                    payCore.mPayResultListener.onPayFail(7, null);
                }
            } else {
                payCore.mPayResultListener.onPayFail(6, null);
            }
        }

        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

        }

        public void pay(final BillingParams params) {
            mCounter++;
            // Clears mLastBillingFlowParams first, so a failed launch leaves no stale params for
            // later callbacks to match.
            mGooglePayResponseCallbackListener.onGooglePay(null);
            // The context passed to the constructor must be an Activity; otherwise the cast
            // throws.
            BillingResult billingResult = payCore.billingClient.launchBillingFlow((Activity) payCore.mContext, params.getBillingFlowParams());
            //返回的Feedback末必就是支付结果，后面的逻辑一定要Response回调中处理后面的处理。
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mGooglePayResponseCallbackListener.onGooglePay(params);
            } else if (mCounter >= 2) {
                payCore.mPayResultListener.onPayFail(5, null);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // inapp 的进行查询处理
                Purchase.PurchasesResult purchasesResult = payCore.billingClient.queryPurchases(params.getSkuType());
                if (purchasesResult != null && purchasesResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    // The success and failure paths both relaunch after 200 ms. mCounter is
                    // already 1 then, so a second non-OK result ends with code 5.
                    onHandleOwnedPurchase(params.getSkuType(), params.getSku(), purchasesResult.getPurchasesList(), new ILocalOwnedPurchase() {
                        @Override
                        public void onHandleLocalOwnedPurchaseSuccess() {
                            payCore.innerDelayPay(GooglePayResponse.this, params);
                        }

                        @Override
                        public void onHandleLocalOwnedPurchaseFail() {
                            payCore.innerDelayPay(GooglePayResponse.this, params);
                        }
                    });
                } else {
                    // A failed or null cache query gives code 4, and nothing is relaunched.
                    payCore.mPayResultListener.onPayFail(4, null);
                }
            }
        }

        /**
         * Handles only INAPP. For other types neither callback runs, so nothing is relaunched. A
         * null list, an empty sku or an empty list goes straight to the fail callback.
         */
        private void onHandleOwnedPurchase(final String skuType, final String sku, List<Purchase> purchaseList, final ILocalOwnedPurchase listener) {
            if (!TextUtils.equals(BillingClient.SkuType.INAPP, skuType)) {
                return;
            }
            if (purchaseList == null || TextUtils.isEmpty(sku)) {
                listener.onHandleLocalOwnedPurchaseFail();
                return;
            }
            if (purchaseList.size() > 0) {
                onHandleOwnedPurchase(sku, purchaseList, 0, listener, false);
            } else {
                listener.onHandleLocalOwnedPurchaseFail();
            }
        }

        /**
         * Walks the list one purchase at a time. Each step waits for the listener's answer and for
         * any consume before moving on. reportFeedback turns true after the first consume of the
         * requested sku, so listener fires at most once. Example with [B, A] and sku A: B is
         * reported and consumed without waiting, then A is consumed, the success callback fires,
         * and the walk ends silently.
         */
        private void onHandleOwnedPurchase(final String sku, final List<Purchase> purchaseList, final int position, final ILocalOwnedPurchase listener, boolean reportFeedback) {
            if (position < purchaseList.size()) {
                final Purchase purchase = purchaseList.get(position);
                if (purchase == null) {
                    onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, reportFeedback);
                    return;
                }
                PaymentEntity entity = PaymentEntity.parse(purchase);
                if (entity != null && entity.valid()) {
                    // Each valid purchase is reported as "payAfterOwned", and invalid ones are
                    // skipped.
                    payCore.mPayResultListener.onPayCallback("payAfterOwned", entity, new OwnedPurchasePayCallbackResult(purchase) {
                        @Override
                        public void onPayCallbackResult(boolean success) {
                            if (TextUtils.equals(purchase.getSku(), sku)) {
                                // success 为是否走过服务器
                                if (success) {
                                    payCore.consumeAsync(entity, new AsyncListener() {
                                        @Override
                                        public void onSuccess() {
                                            if (!reportFeedback && listener != null) {
                                                listener.onHandleLocalOwnedPurchaseSuccess();
                                            }
                                            onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, true);
                                        }

                                        @Override
                                        public void onFail() {
                                            if (!reportFeedback && listener != null) {
                                                listener.onHandleLocalOwnedPurchaseFail();
                                            }
                                            onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, true);
                                        }
                                    });
                                } else {
                                    onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, reportFeedback);
                                }
                            } else {
                                // success 为是否走过服务器
                                if (success) {
                                    // Purchases of other SKUs are consumed without a listener, and
                                    // the walk does not wait for that consume.
                                    payCore.consumeAsync(entity, null);
                                }
                                onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, reportFeedback);
                            }
                        }
                    });
                } else {
                    onHandleOwnedPurchase(sku, purchaseList, position + 1, listener, reportFeedback);
                }
            } else {
                // The list ended with no consume of the requested sku, so the fail callback fires,
                // which the caller also turns into a relaunch.
                if (!reportFeedback && listener != null) {
                    listener.onHandleLocalOwnedPurchaseFail();
                }
            }
        }

    }

    /**
     * Carries a response object and its params in a handler message, so the delayed relaunch can
     * call pay.
     */
    private static class DelayPayPackage {
        private final GooglePayResponse listener;
        private final BillingParams params;

        DelayPayPackage(GooglePayResponse listener, BillingParams params) {
            this.listener = listener;
            this.params = params;
        }

        public void pay() {
            listener.pay(params);
        }
    }

    /**
     * Pairs the built BillingFlowParams with the ids and token used to build it. The SKU and its
     * type are read back from the flow params.
     */
    private static class BillingParams {
        private final BillingFlowParams mBillingFlowParams;
        private final String mAccountId;
        private final String mProfileId;
        private final String mTokenSecurity;

        public BillingParams(BillingFlowParams billingFlowParams, String accountId, String profileId, String tokenSecurity) {
            mBillingFlowParams = billingFlowParams;
            mAccountId = accountId;
            mProfileId = profileId;
            mTokenSecurity = tokenSecurity;
        }

        public BillingFlowParams getBillingFlowParams() {
            return mBillingFlowParams;
        }

        public String getSku() {
            return mBillingFlowParams.getSku();
        }

        @BillingClient.SkuType
        public String getSkuType() {
            return mBillingFlowParams.getSkuType();
        }

        public String getAccountId() {
            return mAccountId;
        }

        public String getProfileId() {
            return mProfileId;
        }

        public String getTokenSecurity() {
            return mTokenSecurity;
        }
    }

    public interface AsyncListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Acknowledges by purchase token. OK and ITEM_ALREADY_OWNED both count as success, and
     * listener may be null.
     */
    private void acknowledgeAsync(final PaymentEntity entity, AsyncListener listener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(entity.getPurchaseToken())
                .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                billingResult.getResponseCode();
                if (listener != null) {
                    listener.onFail();
                }
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Consumes only entities typed INAPP.
     */
    private void consumeAsync(final PaymentEntity entity, AsyncListener listener) {
        consumeAsync(entity, listener, PaymentEntity.Type.INAPP);
    }

    private void consumeAsync(final PaymentEntity entity, AsyncListener listener, @PaymentEntity.TypeDef int type) {
        // Consume the purchase asynchronously.
        if (entity.getType() != PaymentEntity.Type.INAPP && (type == PaymentEntity.Type.INAPP || entity.getType() != type)) {
            return;
        }
        // An empty token fails at once, without calling the billing library.
        if (TextUtils.isEmpty(entity.getPurchaseToken())) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(entity.getPurchaseToken())
                .build();
        // OK and ITEM_ALREADY_OWNED both count as success; every other code calls onFail.
        ConsumeResponseListener consumeListener = (billingResult, s) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                billingResult.getResponseCode();
                if (listener != null) {
                    listener.onFail();
                }
            }
        };
        billingClient.consumeAsync(consumeParams, consumeListener);
    }

}
