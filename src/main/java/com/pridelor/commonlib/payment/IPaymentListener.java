/*
 * Callbacks that report payment setup, SKU-keyed price lists with a currency code, purchases,
 * consumption and restores, the last with finished and total counts.
 */
package com.pridelor.commonlib.payment;

import java.util.Map;

/**
 * Receives every outcome of a PaymentBase; states are PaymentBase.PaymentState ordinals.
 */
public interface IPaymentListener {
    void onInit(boolean isSuccess, String errorMsg);
    void onPricesUpdated(Map<String, String> priceMap, String currencyCode);
    void onProductPurchased(String sku, int state, String signature, String receipt, String errorMsg);
    void onProductConsumed(String sku, int state);
    void onRestored(String sku, String signature, String receipt, int finished, int total);
}
