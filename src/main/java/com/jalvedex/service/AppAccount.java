/*
 * Holds an account's name and type in public fields. A static helper turns an array of these into
 * a JSON array of name/type objects.
 */
package com.jalvedex.service;

import com.jalvedex.utils.LogUtils;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppAccount {
    public String name;
    public String type;
    
    public AppAccount() {
    }
    
    public AppAccount(String name, String type) {
        this.name = name;
        this.type = type;
    }
    
    public static JSONArray toJSONArray(@CheckForNull AppAccount[] accounts) {
        JSONArray ret = new JSONArray();
        // A null array yields an empty JSON array rather than null.
        if (accounts != null) {
            try {
                for (AppAccount a : accounts) {
                    JSONObject o = new JSONObject();
                    o.put("name", a.name);
                    o.put("type", a.type);
                    ret.put(o);
                }
            } catch (Exception e) {
                LogUtils.w(e, "Failed in AppAccount.toJSONArray");
            }
        }
        return ret;
    }
}
