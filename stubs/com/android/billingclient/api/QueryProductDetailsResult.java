/*
 * Stand-in for Google Play Billing (not the library): the product details found by a query.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> _productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        _productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return _productDetailsList;
    }
}
