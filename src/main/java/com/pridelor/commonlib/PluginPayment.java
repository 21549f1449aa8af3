/*
 * Relays in-app billing between native game code and a PaymentBase backend. Call getInstance, then
 * initWithActivity to supply the activity and backend, before the static init, purchase, consume,
 * restore and refreshPrice methods. Each of these forwards to the backend on the UI thread. The
 * instance is passed to the backend as its IPaymentListener, and its on* methods log each result
 * and forward it to a native method on the GL thread. _purchasing makes purchase and consume
 * refuse new work until a purchase, consume or restore result arrives.
 */
package com.pridelor.commonlib;

import android.os.Looper;
import android.util.Log;

import com.pridelor.commonlib.payment.IPaymentListener;
import com.pridelor.commonlib.payment.PaymentBase;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginPayment implements IPaymentListener {
    private static final String TAG = "PluginPayment";
    private static PluginPayment _instance;
    private Cocos2dxActivity _appActivity;
    private PaymentBase _payment;
    /**
     * While false, _logDebug writes nothing.
     */
    private boolean _debugMsg = false;
    /**
     * Set while a purchase or consume is outstanding; cleared by onProductPurchased,
     * onProductConsumed and onRestored.
     */
    private boolean _purchasing = false;
    /**
     * The pid of the latest purchase call. The purchase result carries only the sku, so this value
     * is attached to it.
     */
    private String _curPaymentId = "";

    public static PluginPayment getInstance() {
        if (_instance == null) {
            _instance = new PluginPayment();
        }
        return _instance;
    }

    private void _logDebug(String x) {
        if (_debugMsg) {
            Log.d(TAG, x);
        }
    }
    public void initWithActivity(Cocos2dxActivity appActivity, PaymentBase payment){
        _appActivity = appActivity;
        _payment = payment;
    }

    /**
     * Starts the backend on the UI thread with this instance as listener; the outcome arrives
     * through onInit.
     */
    public static void init(String base64EncodedPublicKey, final ArrayList<String> skuList, boolean debugMsg)
    {
        _instance._appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // Looper.prepare throws if the thread already has a looper, so it is only called
                // when none exists.
                if(Looper.myLooper() == null )
                {
                    Looper.prepare();
                }
                _instance._payment.init(_instance, skuList);
            }
        });
    }

    public static void purchase(final String pid, final String sku){
        // A call made while busy only logs and returns, and native code gets no callback for it.
        if(_instance._purchasing) {
            Log.e(TAG, "subscribe: last purchasing not finish!");
            return;
        }
        _instance._logDebug("starting buy: " + sku);
        // Stored before dispatch so that onProductPurchased can send it back with the result.
        _instance._curPaymentId = pid;
        _instance._appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(Looper.myLooper() == null )
                {
                    Looper.prepare();
                }
                _instance._purchasing = true;
                _instance._payment.purchase(sku, pid);
            }
        });
    }

    /**
     * Uses the same busy check as purchase, but sets the flag at call time; the outcome arrives
     * through onProductConsumed.
     */
    public static void consume(final String sku){
        if(_instance._purchasing) {
            Log.e(TAG, "subscribe: last purchasing not finish!");
            return;
        }
        _instance._logDebug("starting consume sku: " + sku);
        _instance._purchasing = true;
        _instance._appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(Looper.myLooper() == null )
                {
                    Looper.prepare();
                }
                _instance._payment.consume(sku);
            }
        });
    }

    /**
     * Not blocked by _purchasing; each restored item arrives separately through onRestored with
     * finished and total counts.
     */
    public static void restore() {
        _instance._logDebug("starting restore");
        _instance._appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(Looper.myLooper() == null )
                {
                    Looper.prepare();
                }
                _instance._payment.restore();
            }
        });
    }

    /**
     * Updated prices and the currency code arrive through onPricesUpdated.
     */
    public static void refreshPrice() {
        _instance._logDebug("starting refreshPrice");
        _instance._appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(Looper.myLooper() == null )
                {
                    Looper.prepare();
                }
                _instance._payment.refreshPrice();
            }
        });
    }

    /**
     * Implemented in native code; this class calls them only from runnables posted to the GL
     * thread.
     */
    private static native void nativeOnInit (boolean isSuccess, String errorMsg);
    private static native void nativeOnPricesUpdated(Map<String, String> priceMap, String currencyCode);
    private static native void nativeOnProductConsumed(String sku, int state);
    private static native void nativeOnProductPurchased(String paymentId, String sku, int state, String signature, String receipt, String errorMsg);
    private static native void nativeOnRestored(String sku, String signature, String receipt, int finished, int total);

    /**
     * The anonymous runnables capture the parameters directly, which works because the parameters
     * are effectively final.
     */
    @Override
    public void onInit(boolean isSuccess, String errorMsg)
    {
        _logDebug("onInit: isSuccess = " + isSuccess + " errorMsg = " + errorMsg);
        _appActivity.runOnGLThread(new Runnable()
        {
            @Override
            public void run() {
                nativeOnInit(isSuccess, errorMsg);
            }
        });
    }

    @Override
    public void onPricesUpdated(Map<String, String> priceMap, String currencyCode)
    {
        _logDebug("onPricesUpdated: currencyCode = " + currencyCode + " priceMap = " + priceMap);
        _appActivity.runOnGLThread(new Runnable()
        {
            @Override
            public void run() {
                nativeOnPricesUpdated(priceMap, currencyCode);
            }
        });
    }

    @Override
    public void onProductPurchased (String sku, int state, String signature, String receipt, String errorMsg)
    {
        _logDebug("onProductPurchased: sku = " + sku + " state = " + state + " signature = " + signature +
                " receipt = " + receipt + " errorMsg = " + errorMsg);
        // Cleared before posting, so a native handler that immediately starts another purchase
        // passes the busy check.
        _purchasing = false;
        _appActivity.runOnGLThread(new Runnable()
        {
            @Override
            public void run() {
                nativeOnProductPurchased(_curPaymentId, sku, state, signature, receipt, errorMsg);
            }
        });
    }

    @Override
    public void onProductConsumed(String sku, int state)
    {
        _logDebug("onProductConsumed: consume sku = " + sku + " state = " + state);
        _purchasing = false;
        _appActivity.runOnGLThread(new Runnable()
        {
            @Override
            public void run() {
                nativeOnProductConsumed(sku, state);
            }
        });
    }

    @Override
    public void onRestored(String sku, String signature, String receipt, int finished, int total)
    {
        _logDebug("onRestored: sku = " + sku + " signature = " + signature + " receipt: " + receipt);
        // A restore result also clears the busy flag, even though restore never sets it.
        _purchasing = false;
        _appActivity.runOnGLThread(new Runnable()
        {
            @Override
            public void run() {
                nativeOnRestored(sku, signature, receipt, finished, total);
            }
        });
    }

    /**
     * Lifecycle hooks that currently do nothing.
     */
    public void onResume(){
    }

    public void onDestory(){
    }
}
