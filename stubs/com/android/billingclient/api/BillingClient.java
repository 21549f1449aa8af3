/*
 * Stand-in for Google Play Billing's client (not the library): talks to PlayStoreService, the
 * in-memory store, and answers each call on the main looper, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final Context _context;
    private final PurchasesUpdatedListener _purchasesUpdatedListener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private boolean _connected = false;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        _context = context;
        _purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context _context;
        private PurchasesUpdatedListener _listener;

        private Builder(Context context) {
            _context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        /**
         * The params are ignored, and build accepts a client made without this call, whereas Play
         * Billing's build throws IllegalArgumentException when pending purchases for one-time
         * products were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (_listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(_context, _listener);
        }
    }

    /**
     * The connection never drops here, so onBillingServiceDisconnected is never called, as Play
     * Billing calls it when the service connection is lost.
     */
    public void startConnection(final BillingClientStateListener listener) {
        _mainHandler.post(() -> {
            BillingResult result = PlayStoreService.connect();
            _connected = result.getResponseCode() == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result);
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!_connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        return new BillingResult(FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /**
     * The store's answer to the flow reaches the listener given to the builder, as it would once
     * the person left the purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!_connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        // Only the first ProductDetailsParams is bought and its offer token is ignored. No
        // purchase screen is shown, so the activity is unused.
        _mainHandler.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            BillingResult result = PlayStoreService.buy(_context.getPackageName(),
                    params.productDetailsParamsList.get(0).productDetails, params.obfuscatedAccountId, purchases);
            _purchasesUpdatedListener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        _mainHandler.post(() -> {
            if (!_connected) {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""),
                        new QueryProductDetailsResult(new ArrayList<>()));
                return;
            }
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                    new QueryProductDetailsResult(PlayStoreService.productDetails(params.productList)));
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        _mainHandler.post(() -> {
            if (!_connected) {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""), new ArrayList<>());
                return;
            }
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), PlayStoreService.purchases(params.productType));
        });
    }

    /**
     * Acknowledge and consume skip the connection check here, while Play Billing answers
     * SERVICE_DISCONNECTED when the client is not connected.
     */
    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        _mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(PlayStoreService.acknowledge(params.purchaseToken)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        _mainHandler.post(() -> listener.onConsumeResponse(PlayStoreService.consume(params.purchaseToken), params.purchaseToken));
    }
}
