/*
 * Stand-in for the Google Play Store's billing service (not the store): an in-memory catalogue and
 * the purchases made on this device, answering BillingClient's calls. A purchase is unpaid, so the
 * person cancels it, unless a test's own call marked that product paid. Receipts are signed
 * (SHA256withRSA) with a key pair made here.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStoreService {
    private static final Map<String, ProductDetails> _catalogue = new LinkedHashMap<>();
    private static final List<Purchase> _purchases = new ArrayList<>();
    private static final Set<String> _paidProducts = new HashSet<>();
    private static int _failingConnections = 0;
    private static KeyPair _signingKey;

    private PlayStoreService() {
    }

    /** Empties the catalogue and the purchases, and lets connections succeed again. */
    public static synchronized void reset() {
        _catalogue.clear();
        _purchases.clear();
        _paidProducts.clear();
        _failingConnections = 0;
    }

    public static synchronized void addProduct(String productId, String productType, String formattedPrice, String currencyCode) {
        _catalogue.put(productId, new ProductDetails(productId, productType, formattedPrice, currencyCode));
    }

    /** Whether the person pays for this product when its billing flow is shown. */
    public static synchronized void setPaid(String productId, boolean paid) {
        if (paid) {
            _paidProducts.add(productId);
        } else {
            _paidProducts.remove(productId);
        }
    }

    /** The next count connection attempts find billing unavailable. */
    public static synchronized void failConnections(int count) {
        _failingConnections = count;
    }

    static synchronized BillingResult connect() {
        if (_failingConnections > 0) {
            _failingConnections--;
            return new BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = _catalogue.get(product.productId);
            if (details != null && details.productType.equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    /**
     * A bought product stays owned until consumed, with no pending state and no automatic refund,
     * whereas Play refunds and revokes a purchase left unacknowledged for three days.
     */
    static synchronized BillingResult buy(String packageName, ProductDetails details, String accountId, List<Purchase> bought) {
        String productId = details.getProductId();
        if (!_catalogue.containsKey(productId)) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        if (_find(productId, null) != null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        if (!_paidProducts.contains(productId)) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled.");
        }
        try {
            JSONObject receipt = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            Purchase purchase = _sign(receipt);
            _purchases.add(purchase);
            bought.add(purchase);
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } catch (Exception e) {
            return new BillingResult(BillingClient.BillingResponseCode.ERROR, String.valueOf(e));
        }
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : _purchases) {
            if (_catalogue.get(purchase.getProducts().get(0)).productType.equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        Purchase purchase = _find(null, purchaseToken);
        if (purchase == null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
        }
        try {
            _purchases.set(_purchases.indexOf(purchase), _sign(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true)));
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } catch (Exception e) {
            return new BillingResult(BillingClient.BillingResponseCode.ERROR, String.valueOf(e));
        }
    }

    static synchronized BillingResult consume(String purchaseToken) {
        Purchase purchase = _find(null, purchaseToken);
        if (purchase == null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
        }
        _purchases.remove(purchase);
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    private static Purchase _find(String productId, String purchaseToken) {
        for (Purchase purchase : _purchases) {
            if (purchase.getProducts().get(0).equals(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The key pair is generated once per process and survives reset. Receipts therefore verify
     * only with this pair's public key, never with the app's Play Console licence key as real
     * receipts do.
     */
    private static Purchase _sign(JSONObject receipt) throws Exception {
        if (_signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            _signingKey = generator.generateKeyPair();
        }
        String json = receipt.toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(_signingKey.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
}
