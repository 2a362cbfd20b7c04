/*
 * Starts and stops the TapjoyConnect instance for the application, logging any exception as a
 * warning instead of passing it on.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.tapjoy.TapjoyConnect;

public class TapjoyWrapper {
    private TapjoyWrapper() {}

    public static void initialize(Application applicationContext) {
        try {
            TapjoyConnect.getTapjoyConnectInstance(applicationContext);
        } catch (Exception e) {
            LogUtils.w("Failed to initialize tapjoy sdk:" + e);
        }
    }

    public static void destroy() {
        try {
            // Papaya.getApplicationContext() falls back to the PPYApplication instance when Papaya
            // has no stored context.
            TapjoyConnect.getTapjoyConnectInstance(Papaya.getApplicationContext()).finalize();
        } catch (Exception e) {
            LogUtils.w("Failed to destroy tapjoy:" + e);
        }
    }
}
