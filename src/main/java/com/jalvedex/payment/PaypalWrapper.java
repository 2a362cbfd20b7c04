/*
 * Static helpers around the PayPal library: a lazily created PayPal object, one on-screen checkout
 * button at a time, launching a payment activity and reacting to its result. showCheckoutButton
 * places the button over a web view and, on click, opens a dialog built from the given JSON, while
 * hideButton removes it again. showPayment starts the PayPal activity for a result with request
 * code 8, and onActivityFinished turns a result code into a server send, a log entry or an error
 * dialog.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.web.PPYWebView;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class PaypalWrapper {

    private PaypalWrapper() {
    }

    /**
     * Created on first use by getPaymentButton or initPaypal, with shipping turned off, and reused
     * by every later call.
     */
    private static PayPal payPal;
    /**
     * The only button this class tracks; showCheckoutButton detaches the previous one before
     * creating a new one, so at most one is attached through this field.
     */
    private static CheckoutButton checkoutButton;

    public static void initialize(Context context) {
    }

    /**
     * The option argument goes to the library unchanged; showCheckoutButton passes 1.
     */
    public static CheckoutButton getPaymentButton(Activity activity, int width, int option) {
        if (payPal == null) {
            payPal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
            payPal.setShippingEnabled(false);
        }
        CheckoutButton ret = payPal.getPaymentButton(width, activity, option);
        return ret;
    }

    public static void initPaypal() {
        if (payPal == null) {
            payPal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
            payPal.setShippingEnabled(false);
        }
    }

    public static void showCheckoutButton(@CheckForNull final PPYWebView webView, final int width, int x, int y, final String json) {
        if (webView == null) {
            return;
        }
        try {
            final Activity activity = webView.getOwnerActivity();
            if (activity == null) {
                return;
            }

            if (checkoutButton != null) {
                ViewUtils.removeFromSuperView(checkoutButton);
            }
            checkoutButton = getPaymentButton(activity, width, 1);

            // Both sizes are -2, WRAP_CONTENT, and x and y give the button's absolute offset
            // inside the web view.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(-2, -2, x, y);
            checkoutButton.setLayoutParams(params);
            ViewUtils.addView(webView, checkoutButton, true);

            // The listener captures activity, webView and json from this call, so each click
            // builds a fresh dialog from the JSON supplied when the button was shown.
            checkoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomDialog dialog = new CustomDialog.Builder(activity).create();
                    WebListDialogWrapper wrapper = new WebListDialogWrapper(dialog, webView, WebUtils.parseJsonObject(json));
                    wrapper.getDialog().show();
                }
            });

        } catch (Exception e) {
            LogUtils.e(e, "Failed in showCheckoutButton");
        }
    }

    /**
     * Amount and currency come from the caller, while recipient, description and merchant name are
     * fixed; any exception while building or launching is logged, not thrown.
     */
    public static void showPayment(Activity activity, float am, String cu) {
        if (activity == null) {
            return;
        }
        try {
            // create a basic paypal payment
            PayPalPayment newPayment = new PayPalPayment();
            // set the amount
            newPayment.setAmount(am);
            // set the currency type
            newPayment.setCurrency(cu);
            // set the recipient for the payment
            newPayment.setRecipient("payments@merchant.example");
            // set the item description and the merchant name
            newPayment.setItemDescription("buy credits");
            newPayment.setMerchantName("ExampleMerchant");

            Intent paypalIntent = new Intent(activity, PayPalActivity.class);
            // for the intent extra pass in the payment you just created
            paypalIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
            PPYActivityManager.startActivityForResult(activity, paypalIntent, 8);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in showPayment");
        }
    }

    public static void hideButton(View parent) {
        try {
            // The parent check means a call for one view leaves a button shown on a different view
            // in place.
            if (checkoutButton != null && checkoutButton.getParent() == parent) {
                ViewUtils.removeFromSuperView(checkoutButton);
                checkoutButton = null;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in hideButton");
        }
    }

    public static void onActivityFinished(int resultCode, Intent data, Activity activity) {
        try {
            // OK forwards the transaction ID with code 500 through Papaya.papaya.send, cancel does
            // nothing, and code 2 carries error ID and message extras.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // the transaction ID returned by PayPal
                    String transactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
                    Papaya.papaya.send(500, transactionID);
                    break;
                case Activity.RESULT_CANCELED:
                    break;
                case 2:
                    String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
                    String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                    LogUtils.w("paypal failed:%s,%s", errorID, errorMessage);
                    // Only error ID "-1" shows the user a dialog; other failures are just logged,
                    // and the OK button's listener does nothing of its own.
                    if ("-1".equals(errorID)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                        builder.setMessage(RR.stringID("paypal_start_failed"));
                        builder.setPositiveButton(RR.stringID("alert_button_ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onActivityFinished");
        }
    }
}
