/*
 * Bridges Unity to Google Play Billing through one static instance that initBilling creates and
 * onActivityDestroy discards. The instance connects a BillingClient, asks for SKU details and
 * owned purchases, then sends each purchased item either to consumption (consumable IDs) or to
 * acknowledgement (all others). Every outcome becomes a JSON string sent to a Unity receiver
 * object as OnTransactionComplete, OnTransactionFailed, OnTransactionCancelled or
 * OnTransactionRestored. The maps and queue record purchases between a billing request and its
 * callback. currentStep decides whether an unacknowledged purchase may be acknowledged now.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is its own callback: it is passed as the purchases listener and as the listener for
 * SKU detail, consume and acknowledge requests, so every response arrives in one of the overrides
 * below.
 */
public class IapPlugin implements
        SkuDetailsResponseListener,
        PurchasesUpdatedListener,
        ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {

    /**
     * Unity GameObject that receives the transaction messages; the method names sent to it are
     * fixed strings in the onTransaction* helpers.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    private static final String TAG = "HCFramework";

    /**
     * Every static API method goes through this instance; it is null before initBilling and after
     * onActivityDestroy, and each static method checks for that or relies on isReady.
     */
    private static IapPlugin _instance = null;
    /**
     * Because this is true, a purchase that is already acknowledged goes straight into ownedItems
     * and is reported complete, without waiting on currentStep.
     */
    private static final boolean IS_AUTO_ACKNOWLEDGE_PURCHASE = true;

    private Activity unityActivity;
    private BillingClient billingClient;

    /**
     * Both lists come from splitting the comma-separated strings given to initBilling;
     * isConsumable reads the first list and the price loop reads the second.
     */
    private String[] consumableSkuList = new String[]{};
    private String[] nonConsumableSkuList = new String[]{};

    /**
     * Current processing step.
     */
    private StepEnum currentStep = StepEnum.Null;

    /**
     * Keyed by SKU and rebuilt on each successful details response; buyProduct refuses any product
     * that has no entry here.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Owned non-consumables keyed by product ID. acknowledgePurchase adds to it, queryPurchases
     * empties it, a successful consumption removes from it, and restore reads it.
     */
    private Map<String, Purchase> ownedItems = new HashMap<>();

    /**
     * Purchases whose acknowledge request has been sent. Each response takes the oldest one, so
     * pairing depends on responses arriving in request order.
     */
    private Queue<Purchase> acknowledgeQueueItems = new ArrayDeque<>();
    /**
     * Keyed by purchase token. The entry is made before consumeAsync is called and taken out when
     * the response arrives, which also blocks a second consume of the same token.
     */
    private Map<String, Purchase> consumeItems = new HashMap<>();

    /**
     * Key: productId
     * Value price
     */
    private Map<String, Long> localizedPrices = new HashMap<>();
    /**
     * Returned by getPriceCurrencyCode until a SKU details response overwrites currencyCode.
     */
    private static final String DEFAULT_CURRENCY_CODE = "USD";
    private String currencyCode = DEFAULT_CURRENCY_CODE;

    //region Unity APIs

    public static void initBilling(String consumables, String nonConsumables) {
        // Only the first call builds the instance; later calls, even with different lists, do
        // nothing until onActivityDestroy clears it.
        if (_instance == null) {
            _instance = new IapPlugin();
            // For example "gems_10,gems_50" gives two IDs, while an empty string gives a
            // one-element array holding "", which queryInventory checks for.
            String[] consumableSkuList = consumables.split(",");
            String[] nonConsumableSkuList = nonConsumables.split(",");
            _instance.initialize(consumableSkuList, nonConsumableSkuList);
        }
    }

    public static boolean isReady() {
        return _instance != null && _instance.billingClient != null &&
                _instance.billingClient.isReady();
    }

    /**
     * Buy by product Id.
     *
     * @param productId Product ID
     */
    public static void buyProduct(String productId) {
        // The guards run in order: client not connected, no SKU details yet, unknown product. Each
        // sends OnTransactionFailed with no purchase and only an Error text.
        if (!isReady()) {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + productId);
            onTransactionFailed(null, null, "Billing client not ready");
            return;
        }
        if (_instance.skuDetailsMap.size() == 0) {
            Log.e(TAG, "Buy product failed! SKU details not ready! productId=" + productId);
            onTransactionFailed(null, null, "SKU details not ready");
            return;
        }

        if (!_instance.skuDetailsMap.containsKey(productId)) {
            Log.e(TAG, "Buy product failed! Can not find product! productId=" + productId);
            onTransactionFailed(null, null, "Can not find product");
            return;
        }

        // A product already in ownedItems is reported as restored and no billing flow is started.
        if (restore(productId)) {
            return;
        }

        Log.d(TAG, "buyProduct: productId=" + productId);
        // Setting Buy lets acknowledgePurchase go ahead for the purchase this flow returns.
        _instance.currentStep = StepEnum.Buy;

        SkuDetails skuDetails = _instance.skuDetailsMap.get(productId);
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        _instance.billingClient.launchBillingFlow(_instance.unityActivity, params);
    }

    /**
     * Trigger onTransactionRestored event manually if product is already owned.
     *
     * @param productId Product ID
     * @return Whether dispatched onTransactionRestored event
     */
    public static boolean restore(String productId) {
        Log.d(TAG, "restore: productId=" + productId);
        // The billing result passed on is null, so the restored message has no Error entry.
        if (_instance != null && _instance.isProductOwned(productId)) {
            Log.d(TAG, "Product already owned: " + productId);
            _instance.onTransactionRestored(_instance.getOwnerPurchase(productId), null);
            return true;
        }

        return false;
    }

    /**
     * @param productId Product ID
     * @return Localized price, -1 if not exists.
     */
    public static double getLocalizedPrice(String productId) {
        if (_instance != null && _instance.localizedPrices.containsKey(productId)) {
            // Prices are kept in micros, so 1990000 becomes 1.99.
            return _instance.localizedPrices.get(productId) / 1000000d;
        }

        return -1;
    }

    public static String getPriceCurrencyCode() {
        return _instance != null ? _instance.currencyCode : DEFAULT_CURRENCY_CODE;
    }

    /**
     * Resume purchase flow.
     */
    public static void onResume() {
        if (_instance != null) {
            // Only an idle step is switched to CheckConsume, which permits queryPurchases to
            // acknowledge; a step that is already Buy or AcknowledgePurchase is left as it is.
            if (_instance.currentStep == StepEnum.Null) {
                _instance.currentStep = StepEnum.CheckConsume;
            }
            _instance.queryPurchases();
        }
    }

    /**
     * It is very important! Call it when the activity is destroyed.
     */
    public static void onActivityDestroy() {
        if (_instance == null) {
            return;
        }

        // The client is ended whether connected or not, and _instance is cleared, so the next
        // initBilling builds a new one.
        if (_instance.billingClient != null) {
            _instance.billingClient.endConnection();
            _instance.billingClient = null;
        }
        _instance = null;
    }

    public static void consumeOwnerItem(String productId) {
        // Both the key check and the null check must pass before a consume request starts;
        // ownedItems only holds purchases that went through acknowledgePurchase.
        if (_instance != null && _instance.ownedItems.containsKey(productId)) {
            Purchase ownerPurchase = _instance.ownedItems.get(productId);
            if (ownerPurchase != null) {
                _instance.consumeAsync(ownerPurchase);
            }
        }
    }

    public static void consumeOwnerItems() {
        if (_instance == null) {
            return;
        }
        // Each call only starts an asynchronous consume; removal from ownedItems happens later, in
        // onConsumeResponse.
        for (String productId : _instance.ownedItems.keySet()) {
            consumeOwnerItem(productId);
        }
    }

    //endregion

    //region OnEventDispatcher

    private void initialize(String[] consumableSkuList, String[] nonConsumableSkuList) {
        this.consumableSkuList = consumableSkuList;
        this.nonConsumableSkuList = nonConsumableSkuList;
        Log.i(TAG, "Initialize consumable: " + consumableSkuList.length);
        Log.i(TAG, "Initialize non consumable: " + nonConsumableSkuList.length);

        // If no activity is available, no client is built, billingClient stays null and isReady
        // keeps returning false.
        unityActivity = Utilities.getInstance().getUnityActivity();

        // May be null.
        if (unityActivity != null) {
            // For a new client startConnection returns false, because isReady is false, so the
            // first queries normally run from onBillingSetupFinished rather than from the branch
            // below.
            billingClient = BillingClient.newBuilder(unityActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            // Start connection
            if (startConnection()) {
                // Start query
                queryInventory();
                queryPurchases();
            }
        }
    }

    /**
     * Returns true only when already connected. Otherwise it starts an asynchronous connection and
     * returns false, and callers leave the work to the setup callback.
     */
    private boolean startConnection() {
        if (isReady()) {
            return true;
        }

        Log.d(TAG, "IAP start connection...");
        // Any step in progress is dropped when reconnecting.
        currentStep = StepEnum.Null;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "IAP connection finished.");
                int responseCode = billingResult.getResponseCode();
                // A failed setup is only logged; no retry is scheduled from this path.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    // Oh noes, there was a problem.
                    complain("Problem connection in-app billing: " + billingResult.getDebugMessage());
                    return;
                }

                // The client may have been released by onActivityDestroy while setup was running.
                if (billingClient == null) {
                    return;
                }

                // The BillingClient is ready. You can query purchases here.
                queryInventory();

                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // In case you want to try again, retry connection here.
                Timer reconnectTimer = new Timer();
                // Retries once after 20000 ms (20 s), unless onActivityDestroy released the client,
                // and the timer is cancelled after the attempt so its thread ends. Another
                // disconnect schedules a new timer.
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (billingClient != null) {
                            startConnection();
                        }
                        reconnectTimer.cancel();
                    }
                }, 20000);
            }
        });

        // False tells the caller that the connection is still pending.
        return false;
    }


    /**
     * Query all product inventory details associated with the SKUs.
     */
    private void queryInventory() {
        // The query is wrapped so that it runs only when startConnection reports an existing
        // connection.
        Runnable queryToExecute = () -> {
            if (billingClient == null) {
                return;
            }
            List<String> skuList = new ArrayList<>();
            // The check on the first element skips the one-element array produced by splitting an
            // empty string.
            if (consumableSkuList.length > 0 && !consumableSkuList[0].isEmpty()) {
                skuList.addAll(Arrays.asList(consumableSkuList));
            }
            if (nonConsumableSkuList.length > 0 && !nonConsumableSkuList[0].isEmpty()) {
                skuList.addAll(Arrays.asList(nonConsumableSkuList));
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Every ID, consumable or not, is queried as the INAPP type.
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            // The result arrives in onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(params.build(), this);
        };
        if (startConnection()) {
            queryToExecute.run();
        }

    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "Query sku details finished.");

        if (billingClient == null) {
            return;
        }
        // Is it a failure?
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            complain("Failed to query all sku details: " + billingResult.getDebugMessage());
            return;
        }

        // The map is replaced as a whole, so SKUs missing from the latest response can no longer
        // be bought.
        skuDetailsMap.clear();
        for (SkuDetails skuDetails : skuDetailsList) {
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        }

        localizedPrices.clear();
        // Prices are stored only for non-consumable IDs, and currencyCode ends up as the currency
        // of the last such SKU found.
        for (String sku : nonConsumableSkuList) {
            if (skuDetailsMap.containsKey(sku)) {
                SkuDetails skuDetails = skuDetailsMap.get(sku);
                localizedPrices.put(sku, skuDetails.getPriceAmountMicros());
                currencyCode = skuDetails.getPriceCurrencyCode();
            }
        }
    }

    private void queryPurchases() {
        if (billingClient == null) {
            return;
        }
        // When not connected, a reconnect is started and this call returns; the setup callback
        // then calls queryPurchases again.
        if (!billingClient.isReady()) {
            startConnection();
            return;
        }
        // Owned items are rebuilt from scratch and come back only through acknowledgePurchase, so
        // every call sends OnTransactionComplete again for each acknowledged non-consumable. If the
        // query fails, the map stays empty. Consumptions still running are kept in consumeItems.
        ownedItems.clear();

        // This library call returns its answer directly rather than through a listener.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return;
        }

        List<Purchase> purchases = result.getPurchasesList();

        for (Purchase purchase : purchases) {

            // Only PURCHASED items are handled here; pending ones are skipped until a later query.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (isConsumable(purchase.getSku())) {
                    consumeAsync(purchase);
                } else {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }

    //endregion

    //region PurchasesUpdatedListener

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // A successful update carrying purchases goes through handlePurchase; any other code or a
        // null list is treated as an error.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
        // Handle an error caused by a user cancelling the purchase flow.
        else {
            // Something failed.
            complain("Error purchasing [" + responseCode + "]:" + result.getDebugMessage());
            Purchase purchase = null;
            // Only the first purchase, if any, is attached to the error event.
            if (purchases != null && purchases.size() > 0) {
                purchase = purchases.get(0);
            }

            // USER_CANCELED becomes a cancel event, ITEM_ALREADY_OWNED a restore event, and every
            // other code a failure event.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                onTransactionCancelled(purchase, result);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                onTransactionRestored(purchase, result);
            } else {
                onTransactionFailed(purchase, result);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (isConsumable(purchase.getSku())) {
                consumeAsync(purchase);
            } else {
                acknowledgePurchase(purchase);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            // Pending purchases are only logged; they are handled once a later queryPurchases
            // finds them PURCHASED.
            Log.w(TAG, "Purchase pending: sku=" + purchase.getSku());
        }
    }

    //endregion

    //region Consume

    private void consumeAsync(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        String productId = purchase.getSku();
        String token = purchase.getPurchaseToken();
        // A purchase that is already being consumed is not consumed twice.
        if (consumeItems.containsKey(token)) {
            return;
        }
        // The token is stored before the request so the response can find its purchase.
        consumeItems.put(token, purchase);
        Log.d(TAG, "Consume async start: productId=" + productId);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.consumeAsync(consumeParams, this);
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        Log.d(TAG, "Consumption finished. purchaseToken=" + purchaseToken + ",result=" + result.getDebugMessage());

        if (billingClient == null) {
            return;
        }

        // Any step is reset when a consume response arrives, whether it succeeded or not.
        currentStep = StepEnum.Null;
        // A token that is not in consumeItems gives a null purchase and an empty productId, and
        // the event is still sent.
        Purchase purchase = getConsumePurchase(purchaseToken);
        String productId = "";
        if (purchase != null) {
            productId = purchase.getSku();
        }

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Consumption successful. productId=" + productId);
            // Removed by product ID, so a consumed item can no longer be restored.
            ownedItems.remove(productId);
            onTransactionComplete(purchase, result);
        } else {
            complain("Error while consuming: productId=" + productId + ",result=" + result.getDebugMessage());
            onTransactionFailed(purchase, result);
        }

        Log.d(TAG, "End consumption flow.");
    }


    //endregion


    //region Acknowledge

    private void acknowledgePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        String productId = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();

        // Already acknowledged purchases are reported complete right away and need no step check.
        if (IS_AUTO_ACKNOWLEDGE_PURCHASE && purchase.isAcknowledged()) {
            ownedItems.put(productId, purchase);
            onTransactionComplete(purchase, null);
            return;
        }

        // Acknowledging moves the step to AcknowledgePurchase, so a second unacknowledged purchase
        // in the same loop is skipped until the step is reset to Null and a later onResume sets
        // CheckConsume again.
        if (currentStep == StepEnum.Buy || currentStep == StepEnum.CheckConsume) {
            Log.d(TAG, "Acknowledge purchase start: productId=" + productId);
            currentStep = StepEnum.AcknowledgePurchase;

            acknowledgeQueueItems.offer(purchase);

            AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(ackPurchase, this);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.d(TAG, "Acknowledge finished. result=" + result.getDebugMessage());

        if (billingClient == null) {
            return;
        }

        currentStep = StepEnum.Null;

        // The oldest pending purchase is taken as the one this response belongs to.
        Purchase purchase = acknowledgeQueueItems.poll();
        String productId = "";
        if (purchase != null) {
            productId = purchase.getSku();
        }
        // On success the purchase becomes owned and is reported complete; otherwise only a failure
        // event is sent.
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Acknowledge successful. productId=" + productId);
            ownedItems.put(productId, purchase);
            onTransactionComplete(purchase, result);
        } else {
            complain("Error while acknowledge: responseCode=" + responseCode + ",productId=" + productId + ",result=" + result.getDebugMessage());
            onTransactionFailed(purchase, result);
        }

        Log.d(TAG, "End acknowledge flow.");
    }
    //endregion

    //region Private Methods

    private boolean isConsumable(String productId) {
        // Exact, case-sensitive match against the consumable IDs; any ID not in that list is
        // acknowledged instead of consumed.
        for (String s : consumableSkuList) {
            if (s.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isProductOwned(String productId) {
        return ownedItems.containsKey(productId);
    }

    private Purchase getOwnerPurchase(String productId) {
        if (ownedItems.containsKey(productId)) {
            return ownedItems.get(productId);
        }
        return null;
    }

    /**
     * The entry is removed as it is read, so each consume response takes its purchase only once.
     */
    private Purchase getConsumePurchase(String purchaseToken) {
        if (consumeItems.containsKey(purchaseToken)) {
            final Purchase target = consumeItems.get(purchaseToken);
            consumeItems.remove(purchaseToken);
            return target;
        }

        return null;
    }

    /**
     * Warnings are only logged; callers send any Unity event themselves.
     */
    void complain(String message) {
        Log.w(TAG, message);
    }

    //endregion

    private void onTransactionRestored(Purchase purchase, BillingResult billingResult) {

        String message = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", message);
        Log.d(TAG, "IAB VERIFY: " + message);
    }

    private void onTransactionCancelled(Purchase purchase, BillingResult billingResult) {

        String message = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", message);
        Log.d(TAG, "IAB CANCELLED: " + message);
    }

    private void onTransactionFailed(Purchase purchase, BillingResult billingResult) {
        onTransactionFailed(purchase, billingResult, null);
    }

    /**
     * Static so that buyProduct, a static method, can report failures before any purchase exists.
     */
    private static void onTransactionFailed(Purchase purchase, BillingResult billingResult, String errorMsg) {

        String message = getResponseFromPurchase(purchase, billingResult, errorMsg);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", message);
        Log.d(TAG, "IAB FAILED: " + message);
    }

    private void onTransactionComplete(Purchase purchase, BillingResult billingResult) {

        String message = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", message);
        Log.d(TAG, "IAB COMPLETE: " + message);
    }

    private String getResponseFromPurchase(Purchase purchase, BillingResult billingResult) {
        return getResponseFromPurchase(purchase, billingResult, null);
    }

    /**
     * Purchase fields are added only when a purchase is given, and price fields only when a
     * localized price exists for its SKU; a JSONException leaves whatever was already added.
     */
    private static String getResponseFromPurchase(Purchase purchase, BillingResult billingResult, String errorMsg) {
        JSONObject defaultResponse = new JSONObject();
        try {

            if (purchase != null) {
                defaultResponse.put("OrderID", purchase.getOrderId());
                defaultResponse.put("PackageName", purchase.getPackageName());
                defaultResponse.put("SkuID", purchase.getSku());
                defaultResponse.put("PurchaseTime", purchase.getPurchaseTime());
                defaultResponse.put("PurchaseState", purchase.getPurchaseState());
                defaultResponse.put("DeveloperPayload", purchase.getDeveloperPayload());
                defaultResponse.put("Signature", purchase.getSignature());
                defaultResponse.put("PurchaseToken", purchase.getPurchaseToken());
                defaultResponse.put("Receipt", purchase.getOriginalJson());

                if (_instance.localizedPrices.containsKey(purchase.getSku())) {
                    defaultResponse.put("PriceLocalized", getLocalizedPrice(purchase.getSku()));
                    defaultResponse.put("PriceCurrencyCode", getPriceCurrencyCode());
                }
            }

            // OK and ITEM_ALREADY_OWNED results add no Error entry.
            if (billingResult != null) {
                int responseCode = billingResult.getResponseCode();
                // OK and ITEM_ALREADY_OWNED results carry no Error entry.
                if (responseCode != BillingClient.BillingResponseCode.OK
                        && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    defaultResponse.put("Error", billingResult.getDebugMessage());
                }
            }
            // An explicit message replaces any Error taken from the billing result, because put
            // overwrites the key.
            if (errorMsg != null) {
                defaultResponse.put("Error", errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultResponse.toString();
    }

    /**
     * Current billing flow
     */
    enum StepEnum {
        /**
         * Null is the idle state set after each response or reconnect; acknowledgePurchase sends a
         * request only in Buy or CheckConsume.
         */
        Null,
        Buy,
        AcknowledgePurchase,
        CheckConsume,
    }

}
