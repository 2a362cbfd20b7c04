/*
 * Sets up the offers SDK at start-up and opens its offer screen for the current user. initialize
 * passes a Config that takes its key from PapayaConfig.OFFER_KEY and turns referral off. show
 * reads the user ID from Papaya.getSession().
 */
package com.jalvedex.ads;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.utils.LogUtils;

public class OfferSDKWrapper {
    private OfferSDKWrapper() {}

    public static void initialize(Context applicationContext) {
        try {
            PPYOffers.initWithConfig(applicationContext, new PPYOffers.Config() {
                @Override
                public String getApiKey() {
                    return PapayaConfig.OFFER_KEY;
                }

                @Override
                public boolean enableReferral() {
                    return false;
                }

                @Override
                public String getPreferredLanguage() {
                    return "zh_CN".equals("zh_CN") ? "zh_CN" : "en";
                }
            });
        } catch (Exception e) {
            LogUtils.w("Failed to init PPYOffers: " + e);
        }
    }

    public static void show(Context ctx) {
        if (ctx != null) {
            try {
                // Any exception, including one from a null session before initialization, is
                // caught and logged, so callers never see it.
                PPYOffers.show(ctx, String.valueOf(Papaya.getSession().getUserID()));
            } catch (Exception e) {
                LogUtils.e("Failed to show PPYOffers");
            }
        }
    }
}
