/*
 * Robolectric tests of IapPlugin, checked by reading the lines that UnityPlayer.UnitySendMessage
 * prints. setUp builds a fresh activity and resets PlayStore, which then sells "coins" for 990000
 * micros USD and "noads" for 2990000 micros EUR. setUp also redirects System.out into a buffer.
 * Billing callbacks are posted to the main looper, so a test must call idle, or runOneTask, before
 * the game hears of them. Failures found before anything is posted are reported at once, with no
 * idle. received parses and empties the buffer, and single expects exactly one message for a
 * method and returns its JSON body.
 */
package com.alvolor.hcframework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store sells the consumable "coins" and the non-consumable "noads"; tests read what reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * This is Robolectric's default application package. PlayStore writes it into each purchase,
     * and the plugin echoes it as PackageName.
     */
    private static final String PACKAGE = "org.robolectric.default";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream standardOutput;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStore.reset();
        PlayStore.sell("coins", 990000, "USD");
        PlayStore.sell("noads", 2990000, "EUR");
        standardOutput = System.out;
        // Autoflush pushes every println into the buffer at once, so received sees it.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void tearDown() {
        // The plugin's state is static; ending it here leaves the next test not ready and without
        // prices.
        IapPlugin.onActivityDestroy();
        System.setOut(standardOutput);
    }

    private static void start() {
        // The first list names the consumables and the second the non-consumables,
        // comma-separated, as "noads,vip" shows further down.
        IapPlugin.initBilling("coins", "noads");
        // Delivers the posted connection and SKU-details callbacks, after which isReady is true.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages the game received since the last call, each as "Method {json}". */
    private List<String> received() {
        List<String> messages = new ArrayList<>();
        for (String line : output.toString().split("\n")) {
            // Keeps only messages to the HCFrameworkReceiver object and strips that prefix,
            // leaving "Method {json}".
            if (line.startsWith("UnitySendMessage HCFrameworkReceiver ")) {
                messages.add(line.substring("UnitySendMessage HCFrameworkReceiver ".length()));
            }
        }
        // Emptying the buffer makes the next call see only newer messages.
        output.reset();
        return messages;
    }

    private JSONObject single(String method) throws Exception {
        List<String> messages = received();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(method + " "));
        // Adding 1 to the method length skips the space, leaving only the JSON body.
        return new JSONObject(messages.get(0).substring(method.length() + 1));
    }

    @Test
    public void initBillingReportsOwnedNonConsumablesAndConsumesOwnedConsumables() throws Exception {
        PlayStore.own(PACKAGE, "noads", true);
        PlayStore.own(PACKAGE, "coins", false);
        start();
        List<String> messages = received();
        assertEquals(2, messages.size());
        // The owned, acknowledged noads is reported directly, and the owned coins is reported as
        // it is consumed, in that order.
        assertTrue(messages.get(0).startsWith("OnTransactionComplete ") && messages.get(0).contains("\"SkuID\":\"noads\""));
        assertTrue(messages.get(1).startsWith("OnTransactionComplete ") && messages.get(1).contains("\"SkuID\":\"coins\""));

        // coins was consumed by initBilling, so the store no longer owns it; the unpaid flow ends
        // as cancelled and carries the store's debug message.
        IapPlugin.buyProduct("coins");
        idle();
        assertEquals("User canceled", single("OnTransactionCancelled").getString("Error"));
    }

    @Test
    public void isReadyOnceConnected() {
        assertFalse(IapPlugin.isReady());
        IapPlugin.initBilling("coins", "noads");
        // Still false after initBilling, because the connection callback only runs when the looper
        // idles.
        assertFalse(IapPlugin.isReady());
        idle();
        assertTrue(IapPlugin.isReady());
    }

    @Test
    public void pricesAreGivenForNonConsumablesOnly() {
        // Before any details load the code is USD; after start it is EUR, the currency of noads.
        assertEquals("USD", IapPlugin.getPriceCurrencyCode());
        start();
        // 2990000 micros divided by 1000000 is 2.99; the consumable coins gives -1.
        assertEquals(2.99, IapPlugin.getLocalizedPrice("noads"), 0);
        assertEquals(-1, IapPlugin.getLocalizedPrice("coins"), 0);
        assertEquals("EUR", IapPlugin.getPriceCurrencyCode());
    }

    @Test
    public void buyProductFailsWhenNotReadyOrUnknown() throws Exception {
        IapPlugin.buyProduct("coins");
        // Before initBilling, and again before the looper idles, the failure is reported at once.
        assertEquals("Billing client not ready", single("OnTransactionFailed").getString("Error"));
        IapPlugin.initBilling("coins", "noads");
        IapPlugin.buyProduct("coins");
        assertEquals("Billing client not ready", single("OnTransactionFailed").getString("Error"));
        IapPlugin.onActivityDestroy();

        // The store does not sell "gems", so the details list stays empty and the plugin reports
        // that details are not ready.
        IapPlugin.initBilling("gems", "");
        idle();
        IapPlugin.buyProduct("gems");
        assertEquals("SKU details not ready", single("OnTransactionFailed").getString("Error"));
        IapPlugin.onActivityDestroy();

        start();
        IapPlugin.buyProduct("gems");
        // With details loaded, an unknown SKU gets its own error.
        assertEquals("Can not find product", single("OnTransactionFailed").getString("Error"));
    }

    @Test
    public void unpaidFlowIsCancelledAndOwnedOneRestored() throws Exception {
        start();
        IapPlugin.buyProduct("noads");
        idle();
        assertEquals("User canceled", single("OnTransactionCancelled").getString("Error"));

        // An owned, unacknowledged noads makes the flow answer ITEM_ALREADY_OWNED, which reaches
        // the game as a restore with an empty body.
        PlayStore.own(PACKAGE, "noads", false);
        IapPlugin.buyProduct("noads");
        idle();
        assertEquals("{}", single("OnTransactionRestored").toString());
    }

    @Test
    public void paidConsumableIsConsumed() throws Exception {
        start();
        // Only the next flow is paid; PlayStore clears the flag once that flow runs.
        PlayStore.payNextFlow();
        IapPlugin.buyProduct("coins");
        idle();
        JSONObject message = single("OnTransactionComplete");
        assertEquals("coins", message.getString("SkuID"));
        assertEquals(PACKAGE, message.getString("PackageName"));
        // 1 is Purchase.PurchaseState.PURCHASED.
        assertEquals(1, message.getInt("PurchaseState"));
        // Receipt is the purchase's original JSON, so it holds the same purchaseToken.
        assertEquals(message.getString("PurchaseToken"), new JSONObject(message.getString("Receipt")).getString("purchaseToken"));
        // Consumables are sent without price fields.
        assertFalse(message.has("PriceLocalized"));

        // The consumed coins is no longer owned, so an unpaid flow follows and is cancelled.
        IapPlugin.buyProduct("coins");
        idle();
        single("OnTransactionCancelled");

        // The activity resumes from the billing screen while the purchase is being consumed.
        PlayStore.payNextFlow();
        IapPlugin.buyProduct("coins");
        // runOneTask delivers only the purchases-updated callback. The consumption stays queued,
        // so onResume runs while coins is still owned, and the game must still get exactly one
        // completion.
        shadowOf(Looper.getMainLooper()).runOneTask();
        IapPlugin.onResume();
        idle();
        assertEquals("coins", single("OnTransactionComplete").getString("SkuID"));
    }

    @Test
    public void paidNonConsumableIsAcknowledgedAndOwned() throws Exception {
        start();
        PlayStore.payNextFlow();
        IapPlugin.buyProduct("noads");
        idle();
        JSONObject message = single("OnTransactionComplete");
        assertEquals("noads", message.getString("SkuID"));
        // Non-consumables carry their price: 2990000 micros EUR gives 2.99.
        assertEquals(2.99, message.getDouble("PriceLocalized"), 0);
        assertEquals("EUR", message.getString("PriceCurrencyCode"));

        // No idle is needed: the owned noads is restored at once, with the OrderID of the paid
        // purchase.
        IapPlugin.buyProduct("noads");
        assertEquals(message.getString("OrderID"), single("OnTransactionRestored").getString("OrderID"));
    }

    @Test
    public void restoreReportsOwnedProductsOnly() throws Exception {
        PlayStore.own(PACKAGE, "noads", true);
        // Before initBilling, restore finds nothing even though the store owns noads.
        assertFalse(IapPlugin.restore("noads"));
        start();
        // Discards the completion that initBilling sent for noads.
        received();
        assertTrue(IapPlugin.restore("noads"));
        assertEquals("noads", single("OnTransactionRestored").getString("SkuID"));
        // An unowned product gives false and sends nothing.
        assertFalse(IapPlugin.restore("coins"));
        assertTrue(received().isEmpty());
    }

    @Test
    public void onResumeAcknowledgesWhatInitBillingLeft() throws Exception {
        PlayStore.own(PACKAGE, "noads", false);
        start();
        // initBilling leaves the unacknowledged noads unreported.
        assertTrue(received().isEmpty());

        // onResume acknowledges it and reports completion, after which restore finds it.
        IapPlugin.onResume();
        idle();
        assertEquals("noads", single("OnTransactionComplete").getString("SkuID"));
        assertTrue(IapPlugin.restore("noads"));
    }

    @Test
    public void initBillingStartsAnewAfterActivityDestroy() {
        start();
        IapPlugin.onActivityDestroy();
        assertFalse(IapPlugin.isReady());
        // After onActivityDestroy the prices are gone too, not only readiness.
        assertEquals(-1, IapPlugin.getLocalizedPrice("noads"), 0);

        start();
        assertTrue(IapPlugin.isReady());
        assertEquals(2.99, IapPlugin.getLocalizedPrice("noads"), 0);
    }

    @Test
    public void consumeOwnerItemsConsumesEveryOwnedItem() throws Exception {
        PlayStore.sell("vip", 4990000, "EUR");
        PlayStore.own(PACKAGE, "noads", true);
        PlayStore.own(PACKAGE, "vip", true);
        // These calls come before initBilling; the later calls still find both noads and vip to
        // consume.
        IapPlugin.consumeOwnerItem("noads");
        IapPlugin.consumeOwnerItems();
        IapPlugin.initBilling("coins", "noads,vip");
        idle();
        received();

        IapPlugin.consumeOwnerItem("noads");
        idle();
        assertEquals("noads", single("OnTransactionComplete").getString("SkuID"));
        // noads is already consumed, so only vip is reported.
        IapPlugin.consumeOwnerItems();
        idle();
        assertEquals("vip", single("OnTransactionComplete").getString("SkuID"));
        // Once consumed, neither item can be restored.
        assertFalse(IapPlugin.restore("noads"));
        assertFalse(IapPlugin.restore("vip"));
    }
}
