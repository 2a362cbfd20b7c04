/*
 * Picks once, when the class loads, the single wrapper shared by every caller. It is the
 * AccountManager-backed subclass when that platform class exists, otherwise the base wrapper that
 * lists nothing.
 */
package com.jalvedex.service;

import com.jalvedex.utils.LangUtils;

public class AppAccountManager {
    private static AccountManagerWrapper wrapper = null;
    
    // use the AccountManager-backed wrapper only when the platform provides it
    static {
        if (LangUtils.existClass("android.accounts.AccountManager")) {
            wrapper = (AccountManagerWrapper) LangUtils.newInstance("com.jalvedex.service.AccountManagerWrapper2x");
        }
        // If the reflective creation leaves wrapper null, the base wrapper is used, so getWrapper
        // never returns null.
        if (wrapper == null) {
            wrapper = new AccountManagerWrapper();
        }
    }
    
    public static AccountManagerWrapper getWrapper() {
        return wrapper;
    }
}
