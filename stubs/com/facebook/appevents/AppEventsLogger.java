/*
 * Stand-in for the Facebook SDK's app-events logger (not the SDK): instead of sending events to
 * Facebook, it records each one in the device log, tag "AppEventsLogger", as the JSON the event
 * would carry.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum) {
        _record(eventName, valueToSum, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        _record("fb_mobile_purchase", purchaseAmount.doubleValue(), currency.getCurrencyCode());
    }

    private void _record(String eventName, double valueToSum, String currency) {
        try {
            JSONObject event = new JSONObject().put("_eventName", eventName).put("_valueToSum", valueToSum);
            if (currency != null) {
                event.put("fb_currency", currency);
            }
            Log.i(TAG, event.toString());
        } catch (JSONException e) {
            Log.e(TAG, "event not recorded: " + eventName, e);
        }
    }
}
