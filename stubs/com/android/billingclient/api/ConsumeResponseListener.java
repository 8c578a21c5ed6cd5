// Stand-in for Google Play Billing (com.android.billingclient.api): the app calls the pre-5 API that the served 7.1.1 lacks.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
