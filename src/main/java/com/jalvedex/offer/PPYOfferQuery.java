/*
 * Builds the JSON body of one REST API call and holds the delegate that receives its outcome. The
 * API name is stored under the key "api" in the same payload as the other parameters. The put
 * methods return the query itself so that calls can be chained.
 */
package com.jalvedex.offer;

import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.WebUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source for rest api query, provides http request parameters and receives api response
 */
public class PPYOfferQuery
{
    /**
     * Receives asynchronous result for rest api query
     * @see #setQueryDelegate(QueryDelegate)
     */
    public interface QueryDelegate
    {
        /**
         * Common failure callback; the sub-interfaces add the success callbacks with their result
         * shapes.
         */
        void onQueryFailed(PPYOfferQuery query);
    }


    public interface QueryJSONDelegate extends QueryDelegate
    {
        public void onJsonResponse(PPYOfferQuery query, JSONObject json);
    }

    public interface UserCreditDelegate extends QueryDelegate
    {
        public void onUserCreditResponse(PPYOfferQuery query, String uId, int credit);
    }

    private JSONObject payload = new JSONObject();
    private QueryDelegate queryDelegate;

    public PPYOfferQuery(String api)
    {
        put("api", api);
    }

    public String getAPI()
    {
        // Reads back the name stored under "api" by the constructor.
        return WebUtils2.getJsonString(payload, "api");
    }


    public String getPayloadString()
    {
        return payload.toString();
    }

    public QueryDelegate getQueryDelegate()
    {
        return queryDelegate;
    }

    /**
     * JSON errors are logged and swallowed, leaving the payload without that key; the query is
     * still returned for chaining.
     */
    public PPYOfferQuery put(String key, int value)
    {
        try {
            payload.put(key, value);
        } catch (JSONException e) {
            OfferListCallback.logWarning(null, "failed to put int value %d for key %s: %s", value, key, e);
        }
        return this;
    }

    public PPYOfferQuery put(String key, String value)
    {
        // A null value is skipped entirely, so the key stays absent rather than being stored as
        // JSON null.
        if (value != null) {
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                OfferListCallback.logWarning(null, "failed to put string value %s for key %s: %s", value, key, e);
            }
        }
        return this;
    }

    public PPYOfferQuery setQueryDelegate(QueryDelegate delegate)
    {
        this.queryDelegate = delegate;
        return this;
    }
}
