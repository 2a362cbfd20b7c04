/*
 * Exposes referrer data as a raw string, a key/value map, a single value with a default, or a JSON
 * object. Every getter first calls loadReferrer, which fills the static string and map cache while
 * the string is still null and never reads the context it is given. The broadcast handler and
 * sendReferrerReport have empty bodies, so nothing in the code shown changes the cache after that
 * first load.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class PPYReferralReceiver extends BroadcastReceiver {
  public static final String FILE_REFERRER = "ppy_referrer";
  public static final String KEY_REFERRER = "referrer";
  public static final String KEY_REFERRER_REPORT_TIME = "referrer_reported";

  private static boolean from_papaya = false;
  private static String referrer_string = null;
  private static HashMap<String, String> referrals = new HashMap<String, String>();

  @Override
  public void onReceive(Context context, Intent intent) {
  }
  
  private static void loadReferrer(Context context) {
    // After this block referrer_string is non-null, so the parse runs once per process and later
    // calls reuse the cached map.
    if (referrer_string == null) {
      referrer_string = "";
      referrals = parseReferrer(referrer_string);
    }
  }
  
  private static HashMap<String, String> parseReferrer(String refer_string) {
	    HashMap<String, String> referrer = new HashMap<String, String>();
	    if (!LangUtils.isEmpty(refer_string)) {
	      try {
	        // The input is split on '&' and then on the first '=' of each token, so "a=b=c" gives
	        // key a with value "b=c". Tokens without '=' are dropped, a repeated key keeps its
	        // last value, and nothing is URL-decoded.
	        String tokens[] = refer_string.split("&");
	        for (String t : tokens) {
	          int at = t.indexOf('=');
	          if (at != -1) {
	            String key = t.substring(0, at);
	            String value = t.substring(at + 1);
	            referrer.put(key, value);
	          }
	        }
	      } catch (Exception ex) {
	        LogUtils.w(ex, "Failed to parse referrer");
	      }
	    }
	    return referrer;
	  }
  
  public static String getReferrer(Context context) {
	    loadReferrer(context);
	    return referrer_string;
	  }
	  
	  public static Map<String, String> getReferrals(Context context) {
	    loadReferrer(context);
	    return referrals;
	  }
	  
	  public static String getReferrerValue(Context context, String key, String def) {
	    loadReferrer(context);
	    String value = referrals.get(key);
	    // Returns def when the key is absent or mapped to null.
	    return (value != null) ? referrals.get(key) : def;
	  }
	  
	  public static JSONObject getReferralJSON(Context context) {
	    loadReferrer(context);
	    JSONObject json = new JSONObject();
	    try {
	      // Copies each cached pair into a new JSON object; on a JSON error the pairs added so far
	      // stay and that partial object is returned.
	      for (String key : referrals.keySet()) {
	        json.put(key, referrals.get(key));
	      }
	    } catch (JSONException ex) {
	      LogUtils.w(ex, "Failed to convert to json");
	    }
	    return json;
	  }

  public static void sendReferrerReport(Context context) {
  }
}
