/*
 * Holds one language's UI strings in a static map, filled from a classpath resource named after
 * the language, and returns them by key. loadMessages must run before getString. A lookup for an
 * absent key returns a visible marker, never null.
 */
package com.jalvedex.offer.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Messages {
    private static final HashMap messages = new HashMap();
    public static String language = "en";
    
    private Messages(){ }
    
    public static void loadMessages(String lang){
        BufferedReader br = null;
        // Cleared first, so a failed load leaves no strings from the previous language; language
        // is still updated.
        messages.clear();
        try {
            language = lang;
            br = new BufferedReader(new InputStreamReader(Messages.class.getResourceAsStream("/assets/messages_offer." + lang), "UTF-8"));
            String line = null;
            while((line=br.readLine())!=null){
                // Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c"; lines
                // without '=' are skipped.
                int i = line.indexOf('=');
                if(i>=0){
                    String key = line.substring(0, i);
                    String value = line.substring(i+1);
                    messages.put(key, value);
                }
            }
        }catch(Exception e) {
            OfferListCallback.logError("Failed to load messages: %s", e);
        }finally {
            SrConfigCallback.closeQuietly(br);
        }
    }
    
    public static String getString(String key) {
        String ret = null;
        try {
            ret = (String)messages.get(key);
            if(ret == null) {
                OfferListCallback.logError("Failed to find message for key: %s", key);
                // A missing key shows as "!!key!!", and an unexpected error as "!key!", so gaps
                // are visible on screen.
                ret = "!!" + key + "!!";
            }
        } catch(Exception e) {
            ret = "!" + key + "!";
        }
        
        return ret;
    }
}
