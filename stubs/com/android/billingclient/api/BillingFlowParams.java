// Stand-in for the Play Billing client and the Play Store behind it, which no registry here serves:
// own code written from IapPlugin's calls.
package com.android.billingclient.api;

/** Its own builder. */
public class BillingFlowParams {
    SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
