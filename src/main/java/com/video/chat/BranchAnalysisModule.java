/*
 * Sends user identity and purchase events to the Branch SDK through a lazily created singleton.
 * init must run first: it stores the channel and a weak reference to a context, and the other
 * methods read that reference, so calling them earlier fails on the null field. Each method that
 * needs the SDK first checks that the context is still alive, and does nothing if it has been
 * collected.
 */
package com.video.chat;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.lang.ref.WeakReference;

public final class BranchAnalysisModule {
    private static volatile BranchAnalysisModule instance;
    private WeakReference<Context> mInitialContextReference;
    private String mUserId;
    private String mChannel;

    /**
     * Double-checked locking; the volatile field makes the second check see a fully built
     * instance.
     */
    public static BranchAnalysisModule ins() {
        if (instance == null) {
            synchronized (BranchAnalysisModule.class) {
                if (instance == null) {
                    instance = new BranchAnalysisModule();
                }
            }
        }
        return instance;
    }

    public void init(boolean debug, Context initialContext, String channel) {
        // Debug mode turns on Branch logging and test mode before this class makes any other SDK
        // call.
        if (debug) {
            Branch.enableLogging();
            Branch.enableTestMode();
        }
        mInitialContextReference = new WeakReference<>(initialContext);
        mChannel = channel;
    }

    public void setUserId(String userId) {
        mUserId = userId;
        Context context = mInitialContextReference.get();
        if (context != null) {
            Branch.getAutoInstance(context).setIdentity(userId);
        }
    }

    public void logout() {
        mUserId = null;
        Context context = mInitialContextReference.get();
        if (context != null) {
            Branch.getAutoInstance(context).logout();
        }
    }

    /**
     * 事件统计：购买
     */
    public void eventBuy(String goodsName, double price, String transactionID, String productData, long startTime) {
        Context context = mInitialContextReference.get();
        if (context != null) {
            // Purchase event that carries channel and time from buildCommentEvent plus user,
            // product and transaction data; revenue is always recorded in USD, and a missing user
            // id is sent as an empty string.
            BranchEvent event = buildCommentEvent(BRANCH_STANDARD_EVENT.PURCHASE.getName(), startTime);
            event.addCustomDataProperty("userId", mUserId == null ? "" : mUserId);
            event.addCustomDataProperty("productName", goodsName);
            event.addCustomDataProperty("productPrice", String.valueOf(price));
            event.addCustomDataProperty("payTransactionId", transactionID);
            event.addCustomDataProperty("inAppPurchaseData", productData);
            event.setDescription(goodsName);
            event.setTransactionID(transactionID);
            event.setCurrency(CurrencyType.USD);//货币类型
            event.setRevenue(price);//价格
            event.logEvent(context);
        }
    }

    /**
     * Shared base for every event: a null channel is sent as an empty string, and startTime is
     * sent as its decimal text.
     */
    private BranchEvent buildCommentEvent(String branchEventStandardEvent, long startTime) {
        BranchEvent event = new BranchEvent(branchEventStandardEvent);
        event.addCustomDataProperty("channel", mChannel == null ? "" : mChannel);
        event.addCustomDataProperty("time", String.valueOf(startTime));
        return event;
    }
}
