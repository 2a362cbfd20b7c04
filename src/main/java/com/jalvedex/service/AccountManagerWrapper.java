/*
 * Fallback account lister that always reports no accounts. listAccounts2JSON serialises whatever
 * listAccounts returns, including a subclass override, into a JSON array.
 */
package com.jalvedex.service;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.json.JSONArray;

public class AccountManagerWrapper {
    @NonNull public AppAccount[] listAccounts() {
        return new AppAccount[0];
    }
    
    @NonNull public AppAccount[] listAccountsByType(String accountType) {
        return new AppAccount[0];
    }
    
    public JSONArray listAccounts2JSON() {
        return AppAccount.toJSONArray(listAccounts());
    }
}
