/*
 * Builds an uncached POST request from a JSON config: "url" gives the target, and each array entry
 * in "data" passes its elements 1 and 2, then element 0 (default 0), to addPostParam. Non-array
 * entries are skipped. getID returns "id", or an empty string when it is absent.
 */
package com.jalvedex.web;

import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * disc: support perform a HTTP POST request
 */
public class PriaPostRequest extends UrlRequest {

    public JSONObject cfg;

    public PriaPostRequest(@NonNull JSONObject cfg) {
        this.cfg = cfg;
        this.url = WebUtils.createURL(cfg.optString("url"));
        this.cacheable = false;

        JSONArray data = cfg.optJSONArray("data");
        if (data != null) {
            int size = data.length();
            for (int i = 0; i < size; i++) {
                JSONArray entry = data.optJSONArray(i);
                if (entry != null) {
                    addPostParam(entry.optString(1), entry.optString(2), entry
                            .optInt(0, 0));
                }
            }
        }
    }

    @NonNull
    public String getID() {
        return cfg.optString("id", "");
    }
}
