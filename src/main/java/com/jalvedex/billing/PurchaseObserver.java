/*
 * Base for store billing callbacks that can also open the store's buy page. The class looks up the
 * platform IntentSender type by reflection when it loads. Each instance looks up startIntentSender
 * on its context's class. startBuyPageActivity calls that method when it was found and otherwise
 * falls back to PendingIntent.send. Subclasses receive the billing-supported, purchase-state,
 * purchase-response and restore callbacks.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Context mContext;
    private Method mStartIntentSender;
    /**
     * Reused for every launch; each of the five slots is overwritten before invoke.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    private static Class[] START_INTENT_SENDER_SIG = new Class[] {
        null, Intent.class, int.class, int.class, int.class
    };
    static {
        // Where the class can be loaded, the first slot becomes IntentSender; otherwise it stays
        // null.
        try {
            START_INTENT_SENDER_SIG = new Class[] { Class.forName("android.content.IntentSender"), Intent.class,
                    int.class, int.class, int.class };
        } catch(Exception e) {
        }
    }
    public PurchaseObserver(Context c) {
        mContext = c;
        initCompatibilityLayer();
    }

    /**
     * A SecurityException or NoSuchMethodException leaves the method null, which selects the
     * PendingIntent fallback.
     */
    private void initCompatibilityLayer() {
        try {
            mStartIntentSender = mContext.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch(SecurityException e) {
            mStartIntentSender = null;
        } catch(NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                // The arguments follow Activity.startIntentSender: sender, fill-in intent, flags
                // mask, flags values and extra flags, with all three flag values set to 0.
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            } catch(Exception e) {
                // Failures are only logged, so the caller is not told that the page did not open.
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            try {
                // The fallback sends the pending intent with result code 0 and the intent as its
                // fill-in.
                pendingIntent.send(mContext, 0, intent);
            } catch(PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId,
            long purchaseTime);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime) {
    }
}
