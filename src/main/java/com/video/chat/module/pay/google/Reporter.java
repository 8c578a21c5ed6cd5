/*
 * Settles purchases the Google Play account already holds, with no purchase flow. It connects a
 * BillingClient, passes each owned in-app purchase to PayData and consumes it, then passes each
 * subscription and acknowledges it. Control runs from report through onBillingSetupFinished and
 * query to queryPurchases(INAPP), then the consumeAsync chain, then queryPurchases(SUBS), then the
 * acknowledgeAsync chain, and ends in onCompleteReport. Each async chain recurses one list index
 * per callback and carries a running success count forward. A non-OK setup or query response ends
 * the run with onCompleteReport(false), and onCompleteReport also closes the billing connection.
 */
package com.video.chat.module.pay.google;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class Reporter extends GooglePayManager.PayCore.Report implements PurchasesUpdatedListener {
    private final BillingClient mClient;
    /**
     * Receives each purchase through onGooglePayCallback; only its success callback leads to
     * consuming or acknowledging that purchase.
     */
    private final PayData mPayData;


    public Reporter(Context context, GooglePayReporter.ReportListener listener) {
        super(context, listener);
        // The client registers this object as its purchase listener, but purchases are only read
        // through queryPurchases, so onPurchasesUpdated has no work to do.
        mClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        mPayData = new PayData();
    }

    @Override
    public void report(String orderId) {
        // The orderId argument is not read; every owned purchase is processed. Both outcomes end
        // the report with false: setup finishing with a non-OK code, and the service
        // disconnecting.
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(checkBillingResult(billingResult)) {
                    query();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                onCompleteReport(false);
            }
        });
    }

    /**
     * Returns true only for a non-null result whose response code is OK. On any other result it
     * has already called onCompleteReport(false), so callers just stop when it returns false.
     */
    private boolean checkBillingResult(BillingResult billingResult) {
        boolean checked = billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if(!checked) {
            onCompleteReport(false);
        }
        return checked;
    }

    /**
     * Same rule as the BillingResult overload, applied to the result of the purchase query.
     */
    private boolean checkBillingResult(Purchase.PurchasesResult purchasesResult) {
        boolean checked = purchasesResult != null && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if(!checked) {
            onCompleteReport(false);
        }
        return checked;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    private void query() {
        // Starts the chain with in-app purchases and zero counts; subscriptions follow from the
        // in-app completion callback.
        queryPurchases(BillingClient.SkuType.INAPP, 0, 0);
    }

    /**
     * Queries one purchase type and hands its list to the matching async walk. inputTotal and
     * inputCompleteCount carry totals from the in-app step into the subscription step, and the
     * acknowledge walk starts counting from inputCompleteCount.
     */
    private void queryPurchases(final String type, int inputTotal, int inputCompleteCount) {
        // This overload of queryPurchases returns its result at once rather than through a
        // listener.
        Purchase.PurchasesResult purchasesResult = mClient.queryPurchases(type);
        if(checkBillingResult(purchasesResult)) {
            if(TextUtils.equals(type, BillingClient.SkuType.INAPP)) {
                // The in-app walk starts at index 0 with inputCompleteCount, which is 0 here. When
                // it finishes, its success count becomes the starting count of the subscription
                // walk.
                consumeAsync(purchasesResult.getPurchasesList(), 0, inputCompleteCount, (totalCount, successCount) -> {
                    queryPurchases(BillingClient.SkuType.SUBS, inputTotal + totalCount, successCount);
                });
            } else if(TextUtils.equals(type, BillingClient.SkuType.SUBS)) {
                acknowledgeAsync(purchasesResult.getPurchasesList(), 0, inputCompleteCount, (total, completeCount) -> {
                    // total is the size of the subscription list, and completeCount includes the
                    // in-app successes carried over. Example: no subscriptions gives total 0 and a
                    // true report; two subscriptions, both acknowledged, with no in-app successes
                    // give 2 == 2 and true; one acknowledged out of two gives false.
                    if((completeCount >  0 && completeCount == total) || total == 0) {
                        onCompleteReport(true);
                    } else {
                        onCompleteReport(false);
                    }
                });
            } else {
                // Only INAPP and SUBS are handled; any other type reports failure.
                onCompleteReport(false);
            }
        }
    }

    private void queryHistoryAsync(final String type) {
        mClient.queryPurchaseHistoryAsync(type, (billingResult, list) -> {
            if(checkBillingResult(billingResult)) {
                if(BillingClient.SkuType.INAPP.equals(type)) {
                    queryHistoryAsync(BillingClient.SkuType.SUBS);
                } else {
                    onCompleteReport(true);
                }
            }
        });
    }

    /**
     * Walks the list one purchase per callback: index is the next item and completeCount the
     * consumes that have succeeded so far. Each parsed purchase goes to PayData first, and only on
     * its success is it consumed; OK and ITEM_ALREADY_OWNED both count as done. A PayData failure
     * moves on to the next item without consuming. The listener gets the list size (0 for a null
     * list) and the final count.
     */
    private void consumeAsync(final List<Purchase> list, int index, int completeCount, final IAsyncListener listener) {
        // Set only when a callback chain was started for this index. Otherwise the walk reports at
        // once: for a null list, for an index past the end, or for a purchase that
        // PaymentEntity.parse returns null for.
        boolean hasNext = false;
        int listSize = list == null ? 0 : list.size();
        if(list != null && index >= 0 && index < list.size()) {
            final PaymentEntity entity = PaymentEntity.parse(list.get(index));
            if(entity != null) {
                hasNext = true;
                final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(entity.getPurchaseToken())
                        .build();
                mPayData.onGooglePayCallback(mContext, "silentUser", entity, new PayData.IPayCallbackListener() {
                    @Override
                    public void onPayCallbackSuccess() {
                        // The recursive call runs from the consume callback, so each purchase is
                        // consumed only after the previous one has finished.
                        mClient.consumeAsync(consumeParams, (billingResult, s) -> consumeAsync(list, index + 1,
                                billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                                        ? completeCount + 1 : completeCount, listener));
                    }

                    @Override
                    public void onPayCallbackFail() {
                        consumeAsync(list, index + 1, completeCount, listener);
                    }
                });
            }
        }

        // A step that started a callback chain leaves reporting to a later step, so the listener
        // hears from the step that runs out of items.
        if(!hasNext) {
            listener.onComplete(listSize, completeCount);
        }
    }

    /**
     * Same walk as consumeAsync, for subscriptions, using acknowledgePurchase instead of consume;
     * OK and ITEM_ALREADY_OWNED each add one to completeCount.
     */
    private void acknowledgeAsync(final List<Purchase> list, int index, int completeCount, final IAsyncListener listener) {
        boolean hasNext = false;
        int listSize = list == null ? 0 : list.size();
        if(list != null && index >= 0 && index < list.size()) {
            final PaymentEntity entity = PaymentEntity.parse(list.get(index));
            if(entity != null) {
                hasNext = true;
                if(entity.isAcknowledged()) {
                    listener.onComplete(listSize, completeCount + 1);
                    return;
                }
                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(entity.getPurchaseToken())
                        .build();
                mPayData.onGooglePayCallback(mContext, "silentUser", entity, new PayData.IPayCallbackListener() {
                    @Override
                    public void onPayCallbackSuccess() {
                        mClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            acknowledgeAsync(list, index + 1,
                                    billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                                            ? completeCount + 1 : completeCount, listener);
                        });
                    }

                    @Override
                    public void onPayCallbackFail() {
                        acknowledgeAsync(list, index + 1, completeCount, listener);
                    }
                });
            }
        }

        if(!hasNext) {
            listener.onComplete(listSize, completeCount);
        }
    }

    @Override
    protected void onCompleteReport(boolean result) {
        super.onCompleteReport(result);
        if(mClient.isReady()) {
            mClient.endConnection();
        }
    }

    /**
     * Completion callback of a walk: total is the list size, and completeCount is the purchases
     * handled successfully plus any starting count.
     */
    interface IAsyncListener {
        void onComplete(int total, int completeCount);
    }
}
