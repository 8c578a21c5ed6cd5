// Stand-in for Google Play Billing (com.android.billingclient.api): the app calls the pre-5 API (queryPurchases(String),
// Purchase.PurchasesResult, SkuDetails) that the served 7.1.1 lacks. An in-process store on this device: it answers
// unpaid, so every purchase flow ends USER_CANCELED, unless a test's own call to letNextPurchaseSucceed() made the next
// one pay. Bought in-app items stay owned until consumed. Callbacks run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    // purchases not yet consumed and every purchase made, by sku type
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();
    private static final Map<String, List<Purchase>> HISTORY = new HashMap<>();
    private static boolean nextPurchaseSucceeds;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the real client binds to the Play Store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next purchase flow on this device pays instead of being cancelled. */
    public static synchronized void letNextPurchaseSucceed() {
        nextPurchaseSucceeds = true;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Ready at once, and setup always reports OK; the real client is ready only after the Play
        // service binds, and onBillingServiceDisconnected is never called here.
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** The store sells whatever product the app asks for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        post(() -> responseListener.onSkuDetailsResponse(result(), ready ? list : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result();
        }
        final BillingResult outcome;
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(params.getSkuType()) && find(owned(SkuType.INAPP), params.getSku(), null) != null) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else if (nextPurchaseSucceeds) {
                nextPurchaseSucceeds = false;
                Purchase purchase = buy(params);
                owned(params.getSkuType()).add(purchase);
                list(HISTORY, params.getSkuType()).add(purchase);
                bought.add(purchase);
                outcome = new BillingResult(BillingResponseCode.OK);
            } else {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED);
            }
        }
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(), ready ? new ArrayList<>(owned(skuType)) : null);
        }
    }

    public void queryPurchaseHistoryAsync(@SkuType String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : list(HISTORY, skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        post(() -> responseListener.onPurchaseHistoryResponse(result(), ready ? records : null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            Purchase purchase = find(owned(SkuType.INAPP), null, params.purchaseToken);
            consumed = ready && purchase != null && owned(SkuType.INAPP).remove(purchase);
        }
        BillingResult billingResult = consumed ? new BillingResult(BillingResponseCode.OK)
                : ready ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED) : result();
        post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = find(owned(SkuType.SUBS), null, params.purchaseToken);
            if (purchase == null) {
                purchase = find(owned(SkuType.INAPP), null, params.purchaseToken);
            }
            if (ready && purchase != null) {
                purchase.acknowledged = true;
            }
        }
        BillingResult billingResult = purchase != null && ready ? new BillingResult(BillingResponseCode.OK)
                : ready ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED) : result();
        post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static Purchase buy(BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "order-" + UUID.randomUUID());
            json.put("productId", params.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            json.put("acknowledged", false);
            // The signature is empty; the real store signs each purchase JSON.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Purchase> owned(String skuType) {
        return list(OWNED, skuType);
    }

    private static List<Purchase> list(Map<String, List<Purchase>> map, String skuType) {
        List<Purchase> list = map.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            map.put(skuType, list);
        }
        return list;
    }

    private static Purchase find(List<Purchase> list, String sku, String token) {
        for (Purchase purchase : list) {
            if ((sku != null && sku.equals(purchase.getSku())) || (token != null && token.equals(purchase.getPurchaseToken()))) {
                return purchase;
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing; the real build() throws when no listener was set or
         * enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
