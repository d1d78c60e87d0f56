/*
 * Tests BillingPlugin end to end. Calls come from a single-thread executor that plays Unity's
 * script thread, and a PlayStore with two products is bound as the device's billing service.
 * Results are read from the messages the plug-in sent to the Fennelia object. script makes a call
 * and then drains the main looper and the serial AsyncTask queue, so every answer is logged before
 * a test asserts on it. Purchases go through BillingProxyActivity, whose buy screen the store
 * answers or pays.
 */
package com.fennelia.inapppurchase;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.vending.billing.PlayStore;
import com.fennelia.Host;
import com.fennelia.common.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Unity's script thread, which makes the calls. */
    private final ExecutorService unity = Executors.newSingleThreadExecutor();
    private PlayStore store;

    /**
     * Products and the binding are set up before any test calls StartInAppBilling, so the
     * plug-in's bind finds this store.
     */
    @Before
    public void launch() throws Exception {
        Host.launch();
        store = new PlayStore(app);
        store.addProduct("gems", "Gems", "A bag of gems", "0,99 €");
        store.addProduct("no_ads", "No ads", "Plays without ads", "2,99 €");
        Host.bindBillingService(store);
    }

    @After
    public void stop() throws Exception {
        // Stopping here clears the static billing service, so the next test starts without one.
        script(BillingPlugin::StopInAppBilling);
        unity.shutdown();
    }

    private void script(Runnable call) throws Exception {
        // get waits for the call to finish and rethrows its failure; only then are the main thread
        // and the AsyncTasks run to completion.
        unity.submit(call).get();
        Host.finishAsyncTasks();
    }

    private void start(String key) throws Exception {
        script(() -> BillingPlugin.StartInAppBilling(key));
    }

    /**
     * Asserts that exactly count messages were sent so far, printing them on failure, and parses
     * the newest one as JSON.
     */
    private Map<?, ?> sent(String method, int count) {
        List<String> sent = Host.sent("Fennelia", method);
        assertEquals(sent.toString(), count, sent.size());
        return Json.fromJson(sent.get(count - 1), Map.class);
    }

    /** The script buys sku; the proxy's buy screen gets the store's answer, or is paid. */
    private BillingProxyActivity buy(String sku, boolean pay) throws Exception {
        script(() -> BillingPlugin.PurchaseProduct(sku));
        BillingProxyActivity proxy = Robolectric.buildActivity(BillingProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // No request means the proxy started no buy screen, as in the repeated no_ads purchase
        // that ends in error.
        ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        if (request != null) {
            Intent screen = Host.buyScreen(request.intentSender);
            // pay completes the purchase from the screen's intent; answer returns the store's
            // reply without paying, which the plug-in reports as cancel in the test below.
            Instrumentation.ActivityResult result = pay ? store.pay(screen) : store.answer(screen);
            proxy.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
        }
        Host.finishAsyncTasks();
        return proxy;
    }

    /**
     * Repeated starts reuse one service. dispose unbinds one connection but keeps the service, and
     * only StopInAppBilling drops it, so the next start makes a new one.
     */
    @Test
    public void startsOnceUntilStoppedAndDisposeUnbinds() throws Exception {
        start(store.getPublicKey());
        BillingPluginService service = BillingPlugin.getBillingService();
        assertNotNull(service);
        start(store.getPublicKey());
        assertSame(service, BillingPlugin.getBillingService());

        BillingPlugin.dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        start(store.getPublicKey());
        assertSame(service, BillingPlugin.getBillingService());

        script(BillingPlugin::StopInAppBilling);
        assertNull(BillingPlugin.getBillingService());
        start(store.getPublicKey());
        assertNotSame(service, BillingPlugin.getBillingService());
    }

    @Test
    public void requestsProductsAfterTheStartUpQuery() throws Exception {
        // A task waiting on this latch holds AsyncTask's serial queue, so any AsyncTask the
        // plug-in starts, such as its start-up query, waits behind it. Host.finishAsyncTasks would
        // block on that queue, which is why the calls are submitted and the main looper idled by
        // hand until the latch is released.
        CountDownLatch queryMayRun = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try { queryMayRun.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        unity.submit(() -> BillingPlugin.StartInAppBilling(store.getPublicKey())).get();
        Host.idle();
        assertTrue(BillingPlugin.getBillingService().isOperationInProgress());
        unity.submit(() -> BillingPlugin.RequestProducts(new String[]{"gems", "unknown"})).get();
        Host.idle();
        // A RequestProducts call made while the start-up operation is in progress gets no answer
        // yet; it is answered once the query has run.
        assertTrue(Host.sent("Fennelia", "ProductsRequested").isEmpty());
        queryMayRun.countDown();
        Host.finishAsyncTasks();
        Map<?, ?> answer = sent("ProductsRequested", 1);
        assertEquals(true, answer.get("success"));
        List<?> products = (List<?>) answer.get("products");
        // Only gems comes back: the unknown sku is left out of the list while the request still
        // reports success.
        assertEquals(1, products.size());
        Map<?, ?> gems = (Map<?, ?>) products.get(0);
        assertEquals("gems", gems.get("identifier"));
        assertEquals("A bag of gems", gems.get("description"));
        assertEquals("0,99 €", gems.get("priceLocale"));
    }

    @Test
    public void purchasesConsumablesAndNonConsumables() throws Exception {
        start(store.getPublicKey());
        // Without pay, the store's answer is reported as cancel, still naming the sku.
        buy("gems", false);
        assertEquals("cancel", sent("ProductPurchased", 1).get("status"));
        assertEquals("gems", sent("ProductPurchased", 1).get("identifier"));

        buy("gems", true);
        Map<?, ?> gems = sent("ProductPurchased", 2);
        assertEquals("success", gems.get("status"));
        assertNotNull(gems.get("transactionId"));
        Map<?, ?> receipt = Json.fromJson((String) gems.get("receipt"), Map.class);
        assertEquals(store.getPublicKey(), receipt.get("base64PublicKey"));
        // gems is not in the no-consumable list, so the plug-in consumes it after a successful
        // purchase and the store no longer owns it.
        assertFalse(store.owns("gems"));

        // Listing no_ads as no-consumable keeps it owned after purchase; buying it again ends with
        // the proxy finishing and an error status.
        script(() -> BillingPlugin.SetNoConsumableProducts(new String[]{"no_ads"}));
        buy("no_ads", true);
        assertEquals("success", sent("ProductPurchased", 3).get("status"));
        assertTrue(store.owns("no_ads"));

        assertTrue(buy("no_ads", true).isFinishing());
        assertEquals("error", sent("ProductPurchased", 4).get("status"));
    }

    @Test
    public void reportsPurchasesThatDoNotMatchAsErrors() throws Exception {
        // Each result is checked against the purchase in flight. Data paid for the first,
        // cancelled screen is handed to the second purchase, and a gems result with a replaced
        // signature is handed to a no_ads purchase; both are reported as error.
        start(store.getPublicKey());
        script(() -> BillingPlugin.PurchaseProduct("gems"));
        BillingProxyActivity first = Robolectric.buildActivity(BillingProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent firstScreen = Host.buyScreen(shadowOf(first).getLastIntentSenderRequest().intentSender);
        first.onActivityResult(10001, Activity.RESULT_CANCELED, null);

        script(() -> BillingPlugin.PurchaseProduct("gems"));
        BillingProxyActivity second = Robolectric.buildActivity(BillingProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        second.onActivityResult(10001, Activity.RESULT_OK, store.pay(firstScreen).getResultData());
        assertEquals("error", sent("ProductPurchased", 2).get("status"));

        Intent paid = Host.buyScreen(shadowOf(second).getLastIntentSenderRequest().intentSender);
        Intent forged = store.pay(paid).getResultData().putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk");
        script(() -> BillingPlugin.PurchaseProduct("no_ads"));
        BillingProxyActivity third = Robolectric.buildActivity(BillingProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        third.onActivityResult(10001, Activity.RESULT_OK, forged);
        assertEquals("error", sent("ProductPurchased", 3).get("status"));
    }

    @Test
    public void consumesTheOwnedPurchasesNotListed() throws Exception {
        store.addProduct("coins", "Coins", "A pile of coins", "0,49 €");
        // The three purchases are made straight through the store's buy intent before the plug-in
        // starts, so it finds them already owned.
        for (String sku : new String[]{"gems", "no_ads", "coins"})
            store.pay(Host.buyScreen(store.getBuyIntent(3, app.getPackageName(), sku, "inapp", "")
                    .<PendingIntent>getParcelable("BUY_INTENT").getIntentSender()));
        // Under a key from a different PlayStore the owned purchases' signatures do not verify,
        // and no ProductPurchased is sent for them.
        start(new PlayStore(app).getPublicKey());
        script(() -> BillingPlugin.SetNoConsumableProducts(new String[0]));
        assertTrue(Host.sent("Fennelia", "ProductPurchased").isEmpty());
        script(BillingPlugin::StopInAppBilling);

        // With the right key and no_ads listed, the owned gems and coins are consumed and
        // reported, the second report naming coins. The acknowledgement read at index 1 is the
        // second one, after the one from the first run.
        start(store.getPublicKey());
        script(() -> BillingPlugin.SetNoConsumableProducts(new String[]{"no_ads"}));
        assertEquals("[\"no_ads\"]", Host.sent("Fennelia", "ProductsNoConsumablesSetted").get(1));
        assertEquals("coins", sent("ProductPurchased", 2).get("identifier"));
        assertEquals("success", sent("ProductPurchased", 2).get("status"));
        assertFalse(store.owns("gems") || store.owns("coins"));
        assertTrue(store.owns("no_ads"));
    }
}
