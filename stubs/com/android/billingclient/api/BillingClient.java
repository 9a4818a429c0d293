// Stand-in for the Play Billing client and the Play Store behind it, which no registry here serves:
// own code written from IapPlugin's calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A client of the {@link PlayStore}; every listener is called later, on the main thread. */
public class BillingClient {
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK once the looper runs and never calls onBillingServiceDisconnected, unlike
     * the real client, which can fail or lose the service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Works without checking ready, as launchBillingFlow does too; the real client answers
     * SERVICE_DISCONNECTED when not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (PlayStore.products.containsKey(sku)) {
                details.add(PlayStore.products.get(sku));
            }
        }
        post(() -> detailsListener.onSkuDetailsResponse(OK, details));
    }

    /**
     * skuType is ignored here, and every owned purchase is returned.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(OK, new ArrayList<>(PlayStore.owned));
    }

    /**
     * Shows no screen and always returns OK, whereas the real client opens the purchase screen and
     * can return errors.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (PlayStore.owns(sku)) {
            BillingResult owned = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            post(() -> listener.onPurchasesUpdated(owned, null));
        } else if (PlayStore.nextFlowPaid) {
            PlayStore.nextFlowPaid = false;
            Purchase purchase = PlayStore.purchase(activity.getApplicationContext().getPackageName(), sku, false);
            PlayStore.owned.add(purchase);
            post(() -> listener.onPurchasesUpdated(OK, Collections.singletonList(purchase)));
        } else {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            post(() -> listener.onPurchasesUpdated(canceled, null));
        }
        return OK;
    }

    /** The purchase stays owned until the consumption finishes, when the listener is called. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        post(() -> {
            Purchase purchase = PlayStore.ownedWith(params.purchaseToken);
            if (purchase != null) {
                PlayStore.owned.remove(purchase);
            }
            consumeListener.onConsumeResponse(answer(purchase), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = PlayStore.ownedWith(params.purchaseToken);
        if (purchase != null) {
            PlayStore.acknowledge(purchase);
        }
        BillingResult result = answer(purchase);
        post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult answer(Purchase owned) {
        return owned != null ? OK : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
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

        /** This store makes no pending purchases, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
