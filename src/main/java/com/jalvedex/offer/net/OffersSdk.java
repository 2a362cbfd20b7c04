/*
 * Holds process-wide setup and entry points for the offers SDK in static fields. initWithConfig
 * validates its arguments and requires the referral receiver check to pass. It then stores the
 * config, loads messages, records screen density and the device id, builds the shared query string
 * and common request parameters, and queues a logon request. The query methods hand a
 * PPYOfferQuery to ApiClient and return it, so the caller can keep a reference. The flag map acts
 * as a set of enabled integer flags.
 */
package com.jalvedex.offer.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.jalvedex.offer.OfferReferralReceiver;
import com.jalvedex.offer.PPYOfferQuery;
import com.jalvedex.offer.PPYOffers;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OffersSdk {
	public static String queryString = null;
	public static final Map commonParams = new HashMap(4);
    public static final HashMap enabledFlags = new HashMap(3);
    public static float density = 1f;
    public static PPYOffers.Config config;
    
    /**
     * Flags are stored only as Boolean.TRUE and removed when cleared, so an identity check is
     * enough; an unset flag gives null and therefore false.
     */
    public static final boolean isFlagEnabled(int flag) {
    	return enabledFlags.get(flag) == Boolean.TRUE;
    }
	
    /**
     * Returns true when referral is disabled. When it is enabled, scans the broadcast receivers
     * for the install-referrer action and looks only at the first one that belongs to this app.
     * The check passes only if that receiver is OfferReferralReceiver. It fails if another class
     * comes first, if none is found, or if the lookup throws.
     */
    private static boolean checkReferralReceiver(Context ctx, PPYOffers.Config config) {
        boolean enableReferral = config.enableReferral();
        try {
            boolean assertFail = false;
            if(enableReferral) {
                PackageManager pm = ctx.getPackageManager();
                Intent i = new Intent();
                i.setAction("com.android.vending.INSTALL_REFERRER");
                List<ResolveInfo> ris = pm.queryBroadcastReceivers(i, 0);
                boolean foundReceiver = false;
                if(ris!=null) {
                    for(ResolveInfo ri : ris) {
                        if(ctx.getPackageName().equals(ri.activityInfo.packageName)) {
                            if(OfferReferralReceiver.class.getName().equals(ri.activityInfo.name)) {
                                foundReceiver = true;
                            }else {
                                OfferListCallback.logError("com.jalvedex.offer.OfferReferralReceiver is not the first receiver in AndroidManifest.xml");
                                return false;
                            }
                            break;
                        }
                    }
                }
                
                if(!foundReceiver) {
                    OfferListCallback.logError("Cannot find com.jalvedex.offer.OfferReferralReceiver in AndroidManifest.xml");
                    assertFail = true;
                }
                
            }
            return !assertFail;
        }catch(Exception e) {
            OfferListCallback.logError("com.jalvedex.offer.OfferReferralReceiver is not the first receiver in AndroidManifest.xml: %s", e);
        }
        return false;
    }
    
    public static final void setFlag(int flag) {
    	enabledFlags.put(flag, Boolean.TRUE);
    }
    
    public static final void clearFlag(int flag) {
    	enabledFlags.remove(flag);
    }
    
    public static void initWithConfig(Context ctx, PPYOffers.Config config) { 
        try{
            // The exception is thrown and caught at once, so every bad argument ends in one logged
            // message and an early return.
            if(ctx==null || config==null || config.getApiKey()==null){
                throw new IllegalArgumentException("ctx and config should NOT be null");
            }
        }catch(Exception e) {
            OfferListCallback.logError("Illegal arguments for initWithConfig: %s", e);
            return;
        }
        
        // If the receiver check fails, nothing below runs and the static state stays as it was.
        if(checkReferralReceiver(ctx, config)) {
            try {
                OffersSdk.config = config;
                String lang = config.getPreferredLanguage();
                // Automatic language picks "zh_CN" for a Chinese default locale and "en" for every
                // other locale; for example, a French locale loads English.
                if(lang==null || "auto".equals(lang)){
                    Locale l = Locale.getDefault();
                    if(l!=null && "zh".equals(l.getLanguage())){
                        lang = "zh_CN";
                    }else {
                        lang = "en";
                    }
                }
                Messages.loadMessages(lang);
                density = ctx.getResources().getDisplayMetrics().density;
                PPYOffers.DUID = Utils.getDuid(ctx);
                // queryString and commonParams carry the same device, key, version and app id;
                // only the query string URL-encodes the API key.
                queryString = "device=" + PPYOffers.DUID + "&api_version=0.9.1&api_key=" + WebUtils2.urlEncode(config.getApiKey()) + "&app_id=" + ctx.getApplicationContext().getPackageName();
                
                commonParams.put("device", PPYOffers.DUID);
                commonParams.put("api_key", config.getApiKey());
                commonParams.put("api_version", "0.9.1");
                commonParams.put("app_id", ctx.getApplicationContext().getPackageName());
                commonParams.put("support_market", String.valueOf(Utils.isMarketAvailable(ctx) ? 1 : 0));
                commonParams.put("support_sr", "1");
                // Reads Messages.language after loadMessages, so it holds the chosen language even
                // if loading the file failed.
                commonParams.put("lang", Messages.language);
            
                Map params = new HashMap();
                // In referral mode, enable_referrer is added to the logon call and
                // OfferReferralReceiver.reportReferrer runs before the logon is queued.
                if(config.enableReferral()) {
                    params.put("enable_referrer", "1");
                    OfferReferralReceiver.reportReferrer(ctx);
                }
                ApiClient.getInstance().queueJsonTask(null, WebUtils2.buildUrl("logon", params));
            }catch(Throwable t) {
                OfferListCallback.logError("failed to init Papaya Offers: %s", t);
            }
        }
    }
    
    public static final PPYOfferQuery queryUserCredit(String user_id, PPYOfferQuery.UserCreditDelegate delegate) {
        PPYOfferQuery query = new PPYOfferQuery("user_credit").setQueryDelegate(delegate).put("user_id", user_id);
        return submitQuery(query);
    }
    
    
    public static final PPYOfferQuery submitUserCreditQuery(String user_id, PPYOfferQuery.UserCreditDelegate delegate) {
        // Same as queryUserCredit but also sends allapps=1.
        PPYOfferQuery query = new PPYOfferQuery("user_credit").setQueryDelegate(delegate).put("user_id", user_id).put("allapps", 1);
        return submitQuery(query);
    }
    
    public static final PPYOfferQuery submitQuery(PPYOfferQuery query) {
        ApiClient.getInstance().queueQuery(query);
        return query;
    }
    
}
