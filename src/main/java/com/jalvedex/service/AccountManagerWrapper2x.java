/*
 * Lists the device's accounts through the platform AccountManager, using the Papaya application
 * context, and converts each one into an AppAccount. If the lookup or conversion fails, the error
 * is logged and an empty array is returned, so both methods give a non-null array.
 * listAccountsByType does the same, filtered by the given account type.
 */
package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

/*
 * Implementation backed by android.accounts.AccountManager
 */
public class AccountManagerWrapper2x extends AccountManagerWrapper {
    @Override
    public AppAccount[] listAccounts() {
        AppAccount[] accounts = null;
        try {
            AccountManager am = AccountManager.get(Papaya.getApplicationContext());
            Account[] allAccounts = am.getAccounts();
            // The result array has the same length as the platform array, so each index maps
            // one-to-one.
            accounts = new AppAccount[allAccounts.length];
            for (int i = 0; i < allAccounts.length; i++) {
                accounts[i] = convert(allAccounts[i]);
            }
        } catch (Throwable e) {
            LogUtils.e(e, "Failed to listAccounts");
            accounts = new AppAccount[]{};
        }
        
        return accounts;
    }
    
    @Override
    public AppAccount[] listAccountsByType(String accountType) {
        AppAccount[] accounts = null;
        try {
            AccountManager am = AccountManager.get(Papaya.getApplicationContext());
            Account[] allAccounts = am.getAccountsByType(accountType);
            accounts = new AppAccount[allAccounts.length];
            for (int i = 0; i < allAccounts.length; i++) {
                accounts[i] = convert(allAccounts[i]);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to listAccountsByType: " + accountType);
            accounts = new AppAccount[]{};
        }
        
        return accounts;
    }
    
    /**
     * Copies just the name and type strings into a new AppAccount.
     */
    private static AppAccount convert(Account account) {
        return new AppAccount(account.name, account.type);
    }
}
