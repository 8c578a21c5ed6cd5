// Stand-in for Google Play Billing (com.android.billingclient.api): the app calls the pre-5 API that the served 7.1.1 lacks.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;
    String obfuscatedProfileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    @BillingClient.SkuType
    public String getSkuType() {
        return skuDetails == null ? null : skuDetails.getType();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            params.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /**
         * Checks nothing, so getSku() and getSkuType() give null without details; the real build()
         * throws when no SkuDetails were set.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
