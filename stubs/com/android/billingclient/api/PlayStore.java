// Stand-in for the Play Billing client and the Play Store behind it, which no registry here serves:
// own code written from IapPlugin's calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Store, shared by every client: the products it sells, set by whoever plays the store,
 * and the purchases the account owns. It answers unpaid; only a test's own call pays.
 */
public final class PlayStore {
    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean nextFlowPaid;
    private static int orders;

    private PlayStore() {
    }

    public static void sell(String sku, long priceAmountMicros, String priceCurrencyCode) {
        products.put(sku, new SkuDetails(sku, priceAmountMicros, priceCurrencyCode));
    }

    /** For tests only: the next billing flow is paid. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** For tests only: the account owns the product, as if paid elsewhere. */
    public static void own(String packageName, String sku, boolean acknowledged) {
        owned.add(purchase(packageName, sku, acknowledged));
    }

    /** Sells nothing; the account owns nothing and the next flow is unpaid. */
    public static void reset() {
        products.clear();
        owned.clear();
        nextFlowPaid = false;
    }

    static Purchase purchase(String packageName, String sku, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orders))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", acknowledged);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Purchase ownedWith(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    static void acknowledge(Purchase purchase) {
        try {
            String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
            owned.set(owned.indexOf(purchase), new Purchase(json, purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
