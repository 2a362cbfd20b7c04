/*
 * JSON task that sends one PPYOfferQuery to the "query" endpoint and routes the reply to that
 * query's delegate. It registers itself as its own listener, so the parsed JSON reply arrives in
 * its own onResult. prepare sets the URL from the query payload.
 */
package com.jalvedex.offer.net;

import com.jalvedex.offer.PPYOfferQuery;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class OfferQueryRequest extends JsonLoadTask implements ManagedTask.Listener {
    private PPYOfferQuery query;
    
    public OfferQueryRequest(PPYOfferQuery q) {
        super(null, null);
        query = q;
        listener = new WeakReference<ManagedTask.Listener>(this);
    }

    @Override
    protected final void prepare() {
        PPYOfferQuery q = query;
        Map params = new HashMap(1);
        // The whole query travels as a single payload parameter.
        params.put("payload", q.getPayloadString());
        setUrl(WebUtils2.buildUrl("query", params));
    }

    @Override
    public final void onResult(ManagedTask task, Object result) {
        JSONObject resJson = (JSONObject)result;
        PPYOfferQuery q = query;
        PPYOfferQuery.QueryDelegate delegate = q.getQueryDelegate();
        if(delegate!=null) {
            // On failure only onQueryFailed is called; on success the "result" object is unwrapped
            // before any delegate sees it.
            if(!WebUtils2.isSuccess(resJson)) {
                delegate.onQueryFailed(q);
            }else {
                resJson = WebUtils2.getJsonObject(resJson, "result");
                if("user_credit".equals(q.getAPI())) {
                    if(delegate instanceof PPYOfferQuery.UserCreditDelegate) {
                        String user_id = WebUtils2.getJsonString(resJson, "user_id");
                        int credit = WebUtils2.getJsonIntOrDefault(resJson, "credit");
                        ((PPYOfferQuery.UserCreditDelegate)delegate).onUserCreditResponse(q, user_id, credit);
                    }
                }
                // This is not an else branch: a delegate implementing both interfaces gets the
                // credit callback first and then the raw JSON.
                if(delegate instanceof PPYOfferQuery.QueryJSONDelegate) {
                    ((PPYOfferQuery.QueryJSONDelegate)delegate).onJsonResponse(q, resJson);
                }
            }
        }
    }
}
