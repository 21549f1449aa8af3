/*
 * Abstract payment backend holding the host Activity and the result listener, with subclasses
 * implementing init, price refresh, purchase, consume and restore. PaymentState values reach the
 * listener as ordinals, so reordering them changes the reported codes.
 */
package com.pridelor.commonlib.payment;

import android.app.Activity;

import java.util.List;

public abstract class PaymentBase {
    protected Activity _activity = null;

    protected IPaymentListener _listener;

    public enum PaymentState {
        FAILED,
        SUCCEED,
        CANCELED,
        OWNED,
    }

    public PaymentBase(Activity activity) {
        _activity = activity;
    }

    public abstract void init(IPaymentListener listener, List<String> productIds);
    public abstract void refreshPrice();
    public abstract void purchase(String productId, String obfuscatedAccountId);
    public abstract void consume(String productId);
    public abstract void restore();
}
