// Stand-in for Google Play Billing (com.android.billingclient.api): the app calls the pre-5 API that the served 7.1.1 lacks.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the library, this build does not reject a missing purchase token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
