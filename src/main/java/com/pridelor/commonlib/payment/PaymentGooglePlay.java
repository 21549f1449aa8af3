/*
 * Implements the payment backend on the Google Play Billing Library. init sorts the given product
 * ids into subscription and one-time query entries, builds a BillingClient with this object as its
 * purchase listener, and connects with up to five retries. A successful connection reports onInit
 * and calls refreshPrice, which caches ProductDetails and reports formatted prices. purchase
 * launches a billing flow from cached or freshly queried details, and its outcome arrives later in
 * onPurchasesUpdated; consume and restore query owned purchases and report through the listener.
 * init must run before any other method, because each of them uses _billingClient.
 */
package com.pridelor.commonlib.payment;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentGooglePlay extends PaymentBase implements PurchasesUpdatedListener {
    /**
     * Details from the last successful full price query. It is null until that query succeeds and
     * is emptied by init. purchase searches it before falling back to a single-product query.
     */
    private List<ProductDetails> _allProductDetails;
    /**
     * Counts reconnect attempts and is shared by both connection callbacks. Setup failures and
     * disconnects together get at most InitTimesMax (5) retries per init before onInit(false) is
     * reported.
     */
    private int _initTimes = 0;
    private static final int InitTimesMax = 5;

    /**
     * Id from the most recent purchase call. onPurchasesUpdated reports cancel, already-owned and
     * error results against it, because those branches do not read the purchase list.
     */
    private String _productIdLast = "";

    private BillingClient _billingClient;
    private BillingClientStateListener _billingClientStateListener;

    /**
     * Account id from the last purchase call; _purchaseRealNew attaches it to the billing flow.
     */
    private String _obfuscatedAccountid = "";

    /**
     * Ids split by type, rebuilt on every init.
     */
    private final List<String> _skuList = new ArrayList<>();
    private final List<String> _skuListSubs = new ArrayList<>();

    /**
     * One query entry per id given to init, each tagged SUBS or INAPP. _refreshPriceNew sends them
     * all in a single request.
     */
    private final List<QueryProductDetailsParams.Product> _productList = new ArrayList<>();

    public PaymentGooglePlay(Activity activity) {
        super(activity);
    }

    /**
     * All product state is reset first, so calling init again replaces the earlier product set
     * instead of adding to it, and discards the previous client and retry count.
     */
    @Override
    public void init(IPaymentListener listener, List<String> productIds) {
        _listener = listener;

        _skuList.clear();
        _skuListSubs.clear();
        _productList.clear();

        if (_allProductDetails != null) {
            _allProductDetails.clear();
        }


        // Example: ids ["coins.100", "subs.month"] give an INAPP entry for the first and a SUBS
        // entry for the second, since only the second contains "subs.".
        for (int i = 0; i < productIds.size(); ++i) {
            String productId = productIds.get(i);
            boolean isSubs = _isSubsProduct(productId);
            String productType = isSubs? BillingClient.ProductType.SUBS: BillingClient.ProductType.INAPP;

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build();
            _productList.add(product);

            if (isSubs) {
                _skuListSubs.add(productId);
            } else {
                _skuList.add(productId);
            }
        }


        // Building the client or starting the connection may throw. Any exception is reported as a
        // failed init carrying the exception message.
        try {
            _billingClient = BillingClient.newBuilder(_activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            // Reset before connecting, so each init starts with a fresh retry budget.
            _initTimes = 0;
            _billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // The listener hears of the success first, and only then are prices fetched
                    // with the now connected client.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        _listener.onInit(true, "");
                        refreshPrice();
                    } else {
                        // Each failed setup reconnects with the same listener until the shared
                        // counter reaches 5; only then does init report failure.
                        if (_initTimes < InitTimesMax) {
                            _initTimes++;
                            _billingClient.startConnection(_billingClientStateListener);
                        } else {
                            _listener.onInit(false, "BillingSetupFinished");
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect at any later time also reconnects through the same counter.
                    // Once the budget is spent, onInit(false) is reported even if onInit(true) was
                    // sent earlier.
                    if (_initTimes < InitTimesMax) {
                        _initTimes++;
                        _billingClient.startConnection(_billingClientStateListener);
                    } else {
                        _listener.onInit(false, "BillingServiceDisconnected");
                    }
                }
            };

            // The connection is asynchronous: init returns before the client is ready, and the
            // results arrive in the callbacks above.
            _billingClient.startConnection(_billingClientStateListener);
        } catch (Exception e) {
            e.printStackTrace();
            _listener.onInit(false, e.getMessage());
        }

    }

    /**
     * The type is decided from the id text alone: any id containing "vipcard." or "subs." is a
     * subscription, and every other id is one-time. Every query, purchase and consume path relies
     * on this rule, so an id that does not follow it is queried under the other type.
     */
    private boolean _isSubsProduct(String productId) {
        return productId.contains("vipcard.") || productId.contains("subs.");
    }

    /**
     * Linear search of the cache. It returns null when no price query has succeeded yet or when
     * the id was not among the returned details.
     */
    private ProductDetails _getProductDetailsById(String productId) {
        if (_allProductDetails == null) {
            return null;
        }

        for (int i = 0; i < _allProductDetails.size(); ++i) {
            ProductDetails productDetails = _allProductDetails.get(i);
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }

        return null;
    }

    /**
     * Subscriptions need an offer token, and the first offer in the list is used, so which offer
     * is bought depends on the order the library returns. One-time products need only their
     * details. The result of the flow is delivered to onPurchasesUpdated, not here.
     */
    private void _purchaseRealNew(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams productDetailsParams = null;
        if (_isSubsProduct(productDetails.getProductId())) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            String offerToken = subscriptionOfferDetails.get(0).getOfferToken();

            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build();

        } else {
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);

        // Each flow buys exactly one product, tagged with the account id that purchase stored.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(_obfuscatedAccountid)
                .build();
        _billingClient.launchBillingFlow(_activity, billingFlowParams);
    }

    /**
     * Cached details are used when present. Otherwise only this product is queried, and the flow
     * is launched from the callback; FAILED is reported when the query fails or returns no
     * details.
     */
    private void _purchaseNew(String productId) {
        try {
            ProductDetails productDetails = _getProductDetailsById(productId);
            if (productDetails != null) {
                _purchaseRealNew(productDetails);
            } else {
                String productType = _isSubsProduct(productId) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build();
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(product);
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                _billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                            _purchaseRealNew(queryProductDetailsResult.getProductDetailsList().get(0));
                        } else {
                            _listener.onProductPurchased(productId, PaymentState.FAILED.ordinal(), "", "", "can't find product details, code = " + billingResult.getResponseCode());
                        }
                        // Prices are refreshed after every on-demand lookup, whether it succeeded
                        // or not, so the cache can be filled for the next purchase.
                        refreshPrice();
                    }
                });
            }
        } catch (Exception e) {
            // A synchronous exception from the lookup or the launch is reported as FAILED with the
            // exception message.
            e.printStackTrace();
            _listener.onProductPurchased(productId, PaymentState.FAILED.ordinal(), "", "", e.getMessage());
        }
    }

    /**
     * Queries every entry in _productList, replaces the cache with the returned list, and builds a
     * map from product id to formatted price.
     */
    private void _refreshPriceNew() {
        try {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(_productList).build();
            _billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        _allProductDetails = queryProductDetailsResult.getProductDetailsList();
                        Map<String, String> prices = new HashMap<>(_allProductDetails.size());
                        String currency = "";
                        for (int i = 0; i < _allProductDetails.size(); ++i) {
                            String price = "";

                            ProductDetails productDetails = _allProductDetails.get(i);
                            String productId = productDetails.getProductId();
                            // A subscription's price is the formatted price of the first pricing
                            // phase of its first offer. Products without offers are left out of
                            // the map.
                            if (_isSubsProduct(productId)) {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                                if(subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                                    ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                                    price = pricingPhase.getFormattedPrice();
                                    prices.put(productId, price);
                                }
                            } else {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                if (oneTimePurchaseOfferDetails != null) {
                                    price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                    prices.put(productId, price);
                                    // Overwritten for each one-time product, so the reported code
                                    // comes from the last one-time product with an offer. It stays
                                    // empty when only subscriptions are priced.
                                    currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                }
                            }
                        }

                        // Reached only on an OK response; any other code leaves the cache
                        // unchanged and does not notify the listener.
                        _listener.onPricesUpdated(prices, currency);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the id and account id for the later callbacks, then checks that the Play Store
     * supports product details before starting the purchase.
     */
    @Override
    public void purchase(String productId, String obfuscatedAccountId) {
        _productIdLast = productId;
        _obfuscatedAccountid = obfuscatedAccountId;

        BillingResult billingResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            _purchaseNew(productId);
        } else {
            String message = "play store not support";
            Log.e("PaymentGooglePlay", message);
            // The unsupported case fails at once, with no billing flow.
            _listener.onProductPurchased(productId, PaymentState.FAILED.ordinal(), "", "", message);
        }
    }

    /**
     * Looks at owned purchases of the id's type that are in PURCHASED state and whose first
     * product matches the id. A matching subscription is acknowledged, and a matching one-time
     * product is consumed so it can be bought again. When nothing matches, SUCCEED is reported at
     * once.
     */
    @Override
    public void consume(String productId) {
        try {
            boolean isSubs = _isSubsProduct(productId);
            String productType = isSubs? BillingClient.ProductType.SUBS: BillingClient.ProductType.INAPP;

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
            _billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    boolean hasProduct = false;
                    for (int i = 0; i < purchases.size(); ++i) {
                        Purchase p = purchases.get(i);
                        List<String> products = p.getProducts();
                        // Only the first product of each purchase is compared with the requested
                        // id.
                        String productId1 = products.get(0);
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && productId1.equals(productId)) {

                            if (isSubs) {
                                // An already acknowledged subscription is skipped without setting
                                // hasProduct. If it was the only match, SUCCEED is still reported
                                // below.
                                if (p.isAcknowledged()) {
                                    continue;
                                }

                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                                _billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            _listener.onProductConsumed(productId, PaymentState.SUCCEED.ordinal());
                                        } else {
                                            _listener.onProductConsumed(productId, PaymentState.FAILED.ordinal());
                                        }
                                    }
                                });
                            } else {
                                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                                _billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            _listener.onProductConsumed(productId, PaymentState.SUCCEED.ordinal());
                                        } else {
                                            _listener.onProductConsumed(productId, PaymentState.FAILED.ordinal());
                                        }
                                    }
                                });
                            }

                            // Each matching purchase starts its own asynchronous request, so one
                            // consume call can produce several onProductConsumed callbacks.
                            hasProduct = true;
                        }
                    }

                    if (!hasProduct) {
                        _listener.onProductConsumed(productId, PaymentState.SUCCEED.ordinal());
                    }
                }
            });
        } catch (Exception e) {
            // Failures that occur while starting the query are reported as FAILED.
            e.printStackTrace();
            _listener.onProductConsumed(productId, PaymentState.FAILED.ordinal());
        }
    }

    /**
     * Needs a client built by init. When product details are unsupported, the problem is only
     * logged and no prices are reported.
     */
    @Override
    public void refreshPrice() {
        BillingResult billingResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            _refreshPriceNew();
        } else {
            String message = "play store not support";
            Log.e("PaymentGooglePlay", message);
        }
    }

    /**
     * Queries only subscriptions, so one-time purchases are not restored here. Each owned
     * subscription is reported with its index and the total count. An empty result or an exception
     * produces a single call with count 0.
     */
    @Override
    public void restore() {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            _billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    if (purchases.isEmpty()) {
                        _listener.onRestored("", "", "", 0, 0);
                        return;
                    }

                    for (int i = 0; i < purchases.size(); ++i) {
                        Purchase purchase = purchases.get(i);
                        List<String> products = purchase.getProducts();
                        // Example: with two subscriptions the listener receives index 0 with total
                        // 2, then index 1 with total 2.
                        _listener.onRestored(products.isEmpty()? "" : products.get(0), purchase.getSignature(), purchase.getOriginalJson(), i, purchases.size());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            _listener.onRestored("", "", "", 0, 0);
        }

    }

    /**
     * Receives the outcome of every billing flow. On OK, each purchase is reported as SUCCEED with
     * its signature and original JSON, without its purchase state being checked. Acknowledging or
     * consuming the purchase is left to consume.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);

                List<String> products = purchase.getProducts();
                String productId = products.isEmpty()? "": products.get(0);
                _listener.onProductPurchased(productId, PaymentState.SUCCEED.ordinal(), purchase.getSignature(), purchase.getOriginalJson(), "");
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            _listener.onProductPurchased(_productIdLast, PaymentState.CANCELED.ordinal(), "", "", "User Canceled");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned by the user.
            _listener.onProductPurchased(_productIdLast, PaymentState.OWNED.ordinal(), "", "", "");
        } else {
            // Any other code reports FAILED with the library's debug message, again against the
            // last requested id.
            _listener.onProductPurchased(_productIdLast, PaymentState.FAILED.ordinal(), "", "", billingResult.getDebugMessage());
        }
    }




}
