/*
 * Stand-in for Google Play Billing (not the library): a catalogue product with one offer, a
 * one-time offer for in-app products and a single-phase subscription offer for subscriptions.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String _productId;
    final String productType;
    private final String _formattedPrice;
    private final String _currencyCode;

    ProductDetails(String productId, String productType, String formattedPrice, String currencyCode) {
        _productId = productId;
        this.productType = productType;
        _formattedPrice = formattedPrice;
        _currencyCode = currencyCode;
    }

    public String getProductId() {
        return _productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return _formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return _currencyCode;
        }
    }

    public final class SubscriptionOfferDetails {
        public String getOfferToken() {
            // Play supplies an opaque offer token, while this one is built from the product id, so
            // it stays the same across calls.
            return "offer:" + _productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public final class PricingPhase {
        public String getFormattedPrice() {
            return _formattedPrice;
        }
    }
}
