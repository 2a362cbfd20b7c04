/*
 * Holds one process-wide billing object. The full PPYBilling is used when the platform class
 * android.content.IntentSender can be loaded, and the PPYBilling15 fallback otherwise. It is
 * created once and kept until destroy.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYBillingManager
{
    private static PPYBilling15 billing = null;

    private PPYBillingManager(){

    }

    public static void initialize(@NonNull Context c)
    {
        try
        {
            // If the PPYBilling constructor throws, the catch skips the fallback, billing stays
            // null and getBilling returns null.
            if (billing == null)
            {
                if (LangUtils.existClass("android.content.IntentSender"))
                    billing = new PPYBilling(c);
                if (billing == null)
                    billing = new PPYBilling15();
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e, "Failed to initialize billing");
        }
    }

    public @CheckForNull static PPYBilling15 getBilling()
    {
        // Creates the instance on first use with the application context.
        initialize(Papaya.getApplicationContext());
        return billing;
    }

    public static void destroy()
    {
        // Expects an instance to exist, since clean is called on the field directly; afterwards
        // the next getBilling builds a new one.
        billing.clean();
        billing = null;
    }
}
