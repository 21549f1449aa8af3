/*
 * Checks PluginPayment against the PlayStoreService store, which each test resets and stocks with
 * a consumable and a subscription at USD prices. Each test calls PluginPayment, then reads the
 * native calls it caused through NativeSide.take. Purchase calls carry payment id, sku, state,
 * signature, receipt and error text. Restore calls carry sku, signature, receipt and two counts.
 */
package com.pridelor.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static slots.machine.winning.android.NativeSide.call;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import slots.machine.winning.android.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Purchase and consume states as native code receives them.
     */
    private static final int FAILED = 0, SUCCEED = 1, CANCELED = 2, OWNED = 3;
    private static final String COINS = "coins.100", VIP = "vipcard.month";

    @Before
    public void startGame() {
        PlayStoreService.reset();
        PlayStoreService.addProduct(COINS, BillingClient.ProductType.INAPP, "$0.99", "USD");
        PlayStoreService.addProduct(VIP, BillingClient.ProductType.SUBS, "$4.99", "USD");
        NativeSide.launch(new Intent());
    }

    private static List<List<Object>> init() {
        PluginPayment.init("key", new ArrayList<>(Arrays.asList(COINS, VIP)), false);
        return NativeSide.take();
    }

    /**
     * The price map that nativeOnPricesUpdated must carry, keyed by sku.
     */
    private static Map<String, String> prices() {
        Map<String, String> prices = new HashMap<>();
        prices.put(COINS, "$0.99");
        prices.put(VIP, "$4.99");
        return prices;
    }

    /** The one call named name among calls; fails if there is none or more than one. */
    private static List<Object> only(String name, List<List<Object>> calls) {
        List<List<Object>> named = new ArrayList<>();
        for (List<Object> c : calls) {
            if (c.get(0).equals(name)) {
                named.add(c);
            }
        }
        assertEquals(calls.toString(), 1, named.size());
        return named.get(0);
    }

    /**
     * Buys and returns the single purchase report, whatever other calls came with it.
     */
    private static List<Object> buy(String paymentId, String sku) {
        PluginPayment.purchase(paymentId, sku);
        return only("nativeOnProductPurchased", NativeSide.take());
    }

    @Test
    public void initReportsSuccessAndThePricesOfProductsAndSubscriptions() {
        assertEquals(Arrays.asList(call("nativeOnInit", true, ""), call("nativeOnPricesUpdated", prices(), "USD")), init());
    }

    @Test
    public void initRetriesAFailingConnectionFiveTimesThenFails() {
        // Five failed connections still end in success and six end in failure, so setup makes six
        // attempts in all.
        PlayStoreService.failConnections(5);
        assertEquals(call("nativeOnInit", true, ""), init().get(0));

        PlayStoreService.failConnections(6);
        assertEquals(Arrays.asList(call("nativeOnInit", false, "BillingSetupFinished")), init());
    }

    @Test
    public void refreshPriceReportsThePricesAgain() {
        init();
        PluginPayment.refreshPrice();
        assertEquals(Arrays.asList(call("nativeOnPricesUpdated", prices(), "USD")), NativeSide.take());
    }

    @Test
    public void purchaseIsCanceledUnlessPaidThenSucceedsWithItsReceiptAndIsOwned() throws Exception {
        init();
        // An unpaid product comes back as CANCELED with the message User Canceled and an empty
        // signature and receipt.
        assertEquals(call("nativeOnProductPurchased", "pay-1", COINS, CANCELED, "", "", "User Canceled"), buy("pay-1", COINS));

        PlayStoreService.setPaid(COINS, true);
        List<Object> bought = buy("pay-2", COINS);
        assertEquals(Arrays.asList("pay-2", COINS, SUCCEED), bought.subList(1, 4));
        assertFalse(((String) bought.get(4)).isEmpty());
        JSONObject receipt = new JSONObject((String) bought.get(5));
        assertEquals(COINS, receipt.getString("productId"));
        assertEquals("pay-2", receipt.getString("obfuscatedAccountId"));

        // A bought consumable that is not yet consumed blocks another purchase with OWNED.
        assertEquals(call("nativeOnProductPurchased", "pay-3", COINS, OWNED, "", "", ""), buy("pay-3", COINS));
    }

    @Test
    public void purchaseOfAnUnknownProductFailsAndASecondPurchaseWaitsForTheFirst() {
        init();
        // An sku that the store does not list fails with FAILED.
        List<Object> failed = buy("pay-1", "gems.unknown");
        assertEquals(Arrays.asList("pay-1", "gems.unknown", FAILED), failed.subList(1, 4));

        PluginPayment.purchase("pay-2", COINS);
        // Two purchases in a row yield a single report, for pay-2.
        PluginPayment.purchase("pay-3", VIP);
        assertEquals("pay-2", only("nativeOnProductPurchased", NativeSide.take()).get(1));
    }

    @Test
    public void consumeUsesUpAConsumableAcknowledgesASubscriptionAndPassesWhenNothingIsOwned() throws Exception {
        init();
        PlayStoreService.setPaid(COINS, true);
        PlayStoreService.setPaid(VIP, true);
        buy("pay-1", COINS);
        buy("pay-2", VIP);

        PluginPayment.consume(COINS);
        assertEquals(Arrays.asList(call("nativeOnProductConsumed", COINS, SUCCEED)), NativeSide.take());
        // Consuming COINS frees it, so a new purchase succeeds instead of reporting OWNED.
        assertEquals(SUCCEED, buy("pay-3", COINS).get(3));

        PluginPayment.consume(VIP);
        assertEquals(Arrays.asList(call("nativeOnProductConsumed", VIP, SUCCEED)), NativeSide.take());
        PluginPayment.restore();
        // Consuming a subscription acknowledges it, which shows in the restored receipt at index
        // 3.
        assertTrue(new JSONObject((String) only("nativeOnRestored", NativeSide.take()).get(3)).getBoolean("acknowledged"));

        PluginPayment.consume("coins.500");
        // A product never bought still reports SUCCEED.
        assertEquals(Arrays.asList(call("nativeOnProductConsumed", "coins.500", SUCCEED)), NativeSide.take());
    }

    @Test
    public void restoreReportsEachOwnedSubscriptionOrNothing() {
        init();
        PluginPayment.restore();
        // With nothing owned there is one call with empty strings and counts 0 and 0.
        assertEquals(Arrays.asList(call("nativeOnRestored", "", "", "", 0, 0)), NativeSide.take());

        PlayStoreService.setPaid(VIP, true);
        List<Object> bought = buy("pay-1", VIP);
        PluginPayment.restore();
        // An owned subscription comes back with the purchase's signature and receipt and counts 0
        // and 1.
        assertEquals(Arrays.asList(call("nativeOnRestored", VIP, bought.get(4), bought.get(5), 0, 1)), NativeSide.take());
    }
}
