/*
 * Public entry point of the SDK. The host app passes its Config to initWithConfig, then calls
 * query, show or queryUserCredit, each of which forwards to OffersSdk or ApiClient. query and show
 * first check that a config has been set, and otherwise only log an error and return.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.OffersSdk;

/**
 * 提供展示任务墙的接口
 */
public class PPYOffers
{
    public static String DUID = null;
	/**
	 * Supplied by the host app. enableReferral gates referrer reporting, and getPreferredLanguage
	 * is sent as lang with the referrer report.
	 */
	public interface Config
	{
		String getApiKey();
		String getPreferredLanguage();
		boolean enableReferral();
	}

    public static final String LANG_AUTO = "auto";
    public static final String LANG_EN = "en";
    public static final String LANG_ZH_CN = "zh_CN";

    /**
     * @param context the working Context to be initialized.
     */
    public static void initWithConfig(Context context, Config config)
    {
        OffersSdk.initWithConfig(context, config);
    }

    /**
     * Cancel all the active queries initiated by PPYOffers, such as queries from {@link #query(PPYOfferQuery)}
     */
    public static void cancelQueries()
    {
        // Goes through the ApiClient singleton, the same one the main activity disposes when it is
        // destroyed.
        ApiClient.getInstance().cancelQueries();
    }

    /**
     * Initiate asynchronous rest api query.
     */
    public static void query(PPYOfferQuery query)
    {
        // A query issued before initialization is dropped with an error log, and its delegate is
        // not called.
        if (OffersSdk.config == null) {
            OfferListCallback.logError("Please don't forget to call initWithConfig first");
            return;
        }
        OffersSdk.submitQuery(query);
    }

    /**
     * Show Papaya offer wall.
	 * @param context Context used to open the offer wall
     * @param userId optional user identifier
     */
	public static void show(Context context, final String userId)
    {
        if (OffersSdk.config == null) {
            OfferListCallback.logError("Please don't forget to call initWithConfig first");
            return;
        }

        if (context == null) {
            OfferListCallback.logError("Illegal arguments for show(), ctx is null");
            return;
        }
        try {
            // A null user id is passed to the main activity as an empty string.
            String uId = userId == null ? "" : userId;

            Intent intent = new Intent(context, OfferMainActivity.class);
            intent.putExtra("user_id", uId);
            // Any exception from starting the activity is logged instead of reaching the caller.
            context.startActivity(intent);

        } catch (Exception e) {
            OfferListCallback.logError("failed to show Papaya offers: %s", e);
        }

	}

    public static PPYOfferQuery queryUserCredit(String uId, PPYOfferQuery.UserCreditDelegate delegate)
    {
       // Returns whatever query object OffersSdk.queryUserCredit creates for this user.
       return OffersSdk.queryUserCredit(uId, delegate);
    }

    public static PPYOfferQuery queryUserCredit(String uId, boolean viaFacebook, PPYOfferQuery.UserCreditDelegate delegate)
    {
        return OffersSdk.submitUserCreditQuery(uId, delegate);
    }
}
