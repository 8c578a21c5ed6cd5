// Stand-in for Google Play Billing (com.android.billingclient.api): the app calls the pre-5 API that the served 7.1.1 lacks.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return responseCode;
    }
}
