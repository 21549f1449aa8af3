/*
 * Checks startup end to end. The in-memory store gets one in-app product, and AppActivity is
 * launched with a push type extra that must reach PluginMisc. PluginPayment.init must then report
 * success and that product's price to the native side.
 */
package slots.machine.winning.android;

import static org.junit.Assert.assertEquals;
import static slots.machine.winning.android.NativeSide.call;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreService;
import com.pridelor.commonlib.PluginMisc;
import com.pridelor.commonlib.PluginPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startJoinsThePluginsAndHandsOnThePushType() {
        // The store's state is static, so it is reset before products are added.
        PlayStoreService.reset();
        PlayStoreService.addProduct("coins.100", BillingClient.ProductType.INAPP, "$0.99", "USD");

        NativeSide.launch(new Intent().putExtra("type", "daily_bonus"));
        assertEquals("daily_bonus", PluginMisc.getPushType());

        PluginPayment.init("key", new ArrayList<>(Arrays.asList("coins.100")), false);
        assertEquals(Arrays.asList(
                call("nativeOnInit", true, ""),
                call("nativeOnPricesUpdated", Collections.singletonMap("coins.100", "$0.99"), "USD")), NativeSide.take());
    }
}
