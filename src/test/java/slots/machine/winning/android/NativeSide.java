/*
 * Records, for the tests, the calls the Java plug-ins make into the game's native code. The nested
 * Robolectric shadows replace PluginPayment's and PluginFacebook's native callbacks with methods
 * that print each call and append it to one static list as [name, args...]. launch clears that
 * list before building AppActivity, and take runs the main looper and then drains the list. call
 * builds the same list shape, so tests compare expected and recorded calls with plain list
 * equality.
 */
package slots.machine.winning.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pridelor.commonlib.PluginFacebook;
import com.pridelor.commonlib.PluginPayment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The game's native side in tests: Robolectric shadows of the plug-ins' native callbacks, which
 * print and record each call as [name, args...].
 */
public final class NativeSide {
    /**
     * Shared by all shadow methods. It is emptied only by launch and take, so calls pile up across
     * tests until one of those runs.
     */
    private static final List<List<Object>> _calls = new ArrayList<>();

    private static void record(String name, Object... args) {
        System.out.println("native " + name + Arrays.toString(args));
        _calls.add(call(name, args));
    }

    /** Launches the game's activity as the launcher would, with the given launch intent. */
    public static AppActivity launch(Intent intent) {
        // Clearing before setup keeps calls from an earlier test out of the next take, while calls
        // made during setup itself are kept.
        _calls.clear();
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /** Runs what is posted to the main (UI and GL) thread, then returns and forgets the calls received. */
    public static List<List<Object>> take() {
        // Idling first lets callbacks posted to the main looper, such as the billing stub's
        // answers, run and record their calls before the copy is taken.
        shadowOf(getMainLooper()).idle();
        List<List<Object>> calls = new ArrayList<>(_calls);
        _calls.clear();
        return calls;
    }

    /** A native call as recorded: [name, args...]. */
    public static List<Object> call(String name, Object... args) {
        // Arguments are boxed, so call("nativeOnProductConsumed", "coins.100", 0) matches a
        // recorded int state only as Integer 0; a Long 0L would not be equal.
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        return call;
    }

    @Implements(PluginPayment.class)
    public static class ShadowPluginPayment {
        @Implementation
        protected static void nativeOnInit(boolean isSuccess, String errorMsg) {
            record("nativeOnInit", isSuccess, errorMsg);
        }

        @Implementation
        protected static void nativeOnPricesUpdated(Map<String, String> priceMap, String currencyCode) {
            record("nativeOnPricesUpdated", priceMap, currencyCode);
        }

        @Implementation
        protected static void nativeOnProductConsumed(String sku, int state) {
            record("nativeOnProductConsumed", sku, state);
        }

        @Implementation
        protected static void nativeOnProductPurchased(String paymentId, String sku, int state, String signature, String receipt, String errorMsg) {
            record("nativeOnProductPurchased", paymentId, sku, state, signature, receipt, errorMsg);
        }

        @Implementation
        protected static void nativeOnRestored(String sku, String signature, String receipt, int finished, int total) {
            record("nativeOnRestored", sku, signature, receipt, finished, total);
        }
    }

    @Implements(PluginFacebook.class)
    public static class ShadowPluginFacebook {
        @Implementation
        protected static void nativeOnLogin(int stateCode, String str) {
            record("nativeOnLogin", stateCode, str);
        }

        @Implementation
        protected static void nativeOnPermission(int stateCode, String str) {
            record("nativeOnPermission", stateCode, str);
        }

        @Implementation
        protected static void nativeOnAPI(String tag, String str) {
            record("nativeOnAPI", tag, str);
        }

        @Implementation
        protected static void nativeOnShared(int stateCode, String str) {
            record("nativeOnShared", stateCode, str);
        }
    }
}
