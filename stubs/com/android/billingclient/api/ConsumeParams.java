// Stand-in for the Play Billing client and the Play Store behind it, which no registry here serves:
// own code written from IapPlugin's calls.
package com.android.billingclient.api;

/** Its own builder. */
public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
