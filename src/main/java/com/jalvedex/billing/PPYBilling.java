/*
 * Connects the store billing service to the game and the server. Server-supplied product keys are
 * mapped to store item ids, and purchases start through a BillingService. Each PURCHASED or
 * REFUNDED state change becomes a PPYPurchase. It is queued as a server request through the web
 * cache and, once initPurchaseDB has opened the local database, stored there until the server
 * accepts it. On acceptance the row is deleted, and a purchase (not a refund) notifies the
 * registered GameEngine or WebViewController listeners. The inner Observer relays store callbacks
 * into this object through a weak reference.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.game.GameEngine;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class PPYBilling extends PPYBilling15 implements UrlConnection.Delegate
{
    /**
     * Set only by onBillingSupported; until that callback arrives, purchase refuses to start and
     * billingSupported returns false.
     */
    private boolean             support                 = false;
    private BillingService      mBillingService;
    private Observer            mObserver;
    /**
     * Maps a product key to a store item id, filled by setItems and read by getItemId.
     */
    private HashMap<String, String> items               = new HashMap<String, String>();
    /**
     * Listeners are held weakly, so a collected entry is skipped at notify time but stays in the
     * vector.
     */
    private Vector<WeakReference<Object>> listening     = new Vector<WeakReference<Object>>();
    /**
     * First key of the latest setItems list, used by the two-argument purchase.
     */
    private String              defaultKey              = null;
    /**
     * Null until initPurchaseDB runs; while null, purchases are neither stored nor resent.
     */
    private PPYBillingDatabase  _mdb;

    public PPYBilling(Context con)
    {
        mBillingService = new BillingService(con);
        // The observer keeps only a weak reference back to this object.
        mObserver       = new Observer(con, this);
    }

    /**
     * Resets to the state before initPurchaseDB, so a later initPurchaseDB opens a fresh database
     * and requests items again.
     */
    public void clean()
    {
        listening.clear();
        mBillingService.unbind();
        if (_mdb != null) {
            _mdb.close();
            _mdb = null;
        }
    }

    public boolean checkSupport()
    {
        return mBillingService.checkBillingSupported();
    }

    public boolean billingSupported()
    {
        return support;
    }

    /**
     * Buys the first product from the last item list; before any list arrives it only logs a
     * warning.
     */
    public void purchase(Context c, Object delegate)
    {
        if (defaultKey != null)
            purchase(c, delegate, defaultKey);
        else
            LogUtils.w("Cannot find default purchase item.");
    }

    @Override
    public void purchase(Context c, Object delegate, String pid)
    {
        // Any existing service is unbound and replaced by one built on the caller's context before
        // the support check.
        if (mBillingService != null) {
            mBillingService.unbind();
            mBillingService = null;
        }
        mBillingService = new BillingService(c);
        // The delegate is registered even if the request later fails or is cancelled, so it stays
        // a listener afterwards.
        if (support) {
            register(delegate);
            // Example: with items {"gold" -> "sku.gold"}, pid "gold" requests "sku.gold", while an
            // unknown pid such as "sku.x" is sent unchanged.
            String iid = getItemId(pid);
            if (iid != null) {
                mBillingService.requestPurchase(iid);
            }
            else
             {
                 mBillingService.requestPurchase(pid);
                 LogUtils.d("start purchse with raw itemid :%s", pid);
             }

        }
        else
            PPYActivityManager.showInfo("You are not allowed to make payments!");
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Callback Section
    // ///////////////////////////////////////////////////////////////////////////
    public void onBillingSupported(boolean supported)
    {
        LogUtils.i("on billing support : %s", supported);
        support = supported;
    }

    /**
     * Only a user cancel gives feedback here; completed purchases reach this class through
     * onPurchaseStateChange.
     */
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {

        }  else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            purchaseCancle(request.mProductId);
        }
    }

    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
    {

    }


    /**
     * Other purchase states are ignored. The request is queued before the row is written, and the
     * row stays until connectionFinished deletes it after server acceptance, so initPurchaseDB can
     * resend it on a later run.
     */
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime) {

        if (purchaseState == Consts.PurchaseState.PURCHASED || purchaseState == Consts.PurchaseState.REFUNDED) {
            PPYPurchase purchase = new PPYPurchase(purchaseState, itemId, orderId, purchaseTime);
            PPYInappBillingRequest request = new PPYInappBillingRequest(purchase.getURL(), purchase);
            request.setDelegate(this);
            CacheManager.getWebCache().appendRequest(request);
            if(_mdb!=null)
                _mdb.insertPurchase(purchase);
        }

    }

    // ///////////////////////////////////////////////////////////////////////////
    // Update to Server Section
    // ///////////////////////////////////////////////////////////////////////////
    public void connectionFailed(UrlConnection connection, int statusCode)
    {

    }

    public void connectionFinished(UrlConnection connection)
    {
        // The response body is encrypted text; it is decoded as UTF-8, decrypted, then parsed as
        // JSON.
        String encryptData = LangUtils.utf8String(connection.getData(), null);
        String data = WebUtils.decrypt(encryptData);
        JSONObject json = WebUtils.parseJsonObject(data);
        PPYInappBillingRequest request = (PPYInappBillingRequest)connection.getRequest();

        // A missing or zero status counts as not accepted. An accepted refund deletes its row but
        // tells no listener.
        if(json.optInt("status", 0) > 0)
        {
            if(request.getPurchase().getState()== Consts.PurchaseState.PURCHASED) {
                PPYActivityManager.showInfo(Papaya.getString("bill_purchase") + json.optString("itemname"));
                purchaseFinished(request.getPurchase().getOrderId(), request.getPurchase().getItemId());
            }
            if(_mdb!=null)
                _mdb.deletePurchase(request.getPurchase().getOrderId());
        }
        else if(json.optString("error") != null && json.optString("error").length() > 0)
        {
            PPYActivityManager.showInfo(json.optString("error"));

        }

    }

    public void sendItemsRequest()
    {
        // Asks the server for the item list only while none is loaded, so repeated calls send at
        // most one request per empty map.
        if (items.size() == 0) {
            Papaya.send(502, new Object[0]);
        }
    }

    public void setItems(Vector s)
    {
        // Element 0 is skipped and the rest is read as key/id pairs. Example: [x, "gold",
        // "sku.gold", "gems", "sku.gems"] gives gold -> sku.gold, gems -> sku.gems and defaultKey
        // "gold". A vector with fewer than two elements leaves the old map untouched.
        if (s.size() > 1) {
            items.clear();
            defaultKey = null;
            for (int i = 1; i < s.size(); i+=2) {
                String s1 = (String) LangUtils.sget(s, i);
                items.put((String )s.get(i), (String )s.get(i+1));
                if(defaultKey == null)
                    defaultKey = (String)s.get(i);
            }
        }
    }

    public String getItemId(String key)
    {
        // Returns null for an unknown key, which makes purchase fall back to the raw id.
        return items.containsKey(key) ? items.get(key) : null;
    }

    /**
     * Compares by identity, so registering the same object twice keeps a single entry.
     */
    public synchronized void register(Object controller)
    {
        for (int i = 0; i < listening.size(); i++)
            if (listening.get(i).get() == controller) {
                return ;
            }
        listening.add(new WeakReference<Object>(controller));
    }

    /**
     * Removes only the first entry whose referent is this exact object.
     */
    public synchronized void unregister(Object controller)
    {
        for (int i = 0; i < listening.size(); i++) {
            if (listening.get(i).get() == controller) {
                listening.remove(i);
                break;
            }
        }
    }

    /**
     * Each live listener gets transactionFinished(order id, product id, 1), as a GameEngine call
     * or as JavaScript such as transactionFinished('order', 'item', 1); in a WebViewController.
     */
    private void purchaseFinished(String transactionid, String productIdentifier)
    {
        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {

                if(listening.get(i).get() != null)
                {
                    if (listening.get(i).get() instanceof GameEngine)
                        ((GameEngine)listening.get(i).get()).call("transactionFinished", transactionid, productIdentifier, 1);
                    else if (listening.get(i).get() instanceof WebViewController)
                        ((WebViewController)listening.get(i).get()).callJS(LangUtils.format("transactionFinished('%s', '%s', %d);", transactionid, productIdentifier, 1));
                }
            }
        }
    }

    /**
     * Shows a fixed message and leaves listeners untouched.
     */
    private void purchaseCancle(String pid)
    {
        PPYActivityManager.showInfo("You've cancled the payment");
    }

    @SuppressWarnings("unused")
    private void purchaseFailed(String productIdentifier)
    {
        PPYActivityManager.showInfo(LangUtils.format("Failded to purchase %s, please try again later.", productIdentifier));
        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {
                if(listening.get(i).get() != null)
                {
                    if (listening.get(i).get() instanceof GameEngine)
                        ((GameEngine)listening.get(i).get()).call("transactionFailed", productIdentifier, 1);
                    else if (listening.get(i).get() instanceof WebViewController)
                        ((WebViewController)listening.get(i).get()).callJS(LangUtils.format("transactionFailed(%s, %d);", productIdentifier, 1));
                }
            }
        }
    }

    private void sendPurchaseRequest(){
        // Requires _mdb to be set; queues one server request per stored row.
        PPYPurchase[] ps = _mdb.getPurchaseList();
        for(int i = 0; i < ps.length; i++){
            PPYInappBillingRequest r  = new PPYInappBillingRequest(ps[i].getURL(), ps[i]);
            r.setDelegate(this);
            CacheManager.getWebCache().appendRequest(r);
        }}

    /**
     * The first call per database checks support, opens the user's database and requests items if
     * none are loaded. Every call resends the stored rows. The support flag itself changes only
     * when onBillingSupported arrives.
     */
    public void initPurchaseDB(int uid){
        if(_mdb == null){
            checkSupport();

            _mdb = new PPYBillingDatabase(uid);
            sendItemsRequest();
        }
        sendPurchaseRequest();
    }

    public PurchaseObserver getObserver(){
        return mObserver;
    }

    /**
     * Forwards each store callback to the PPYBilling if it is still reachable; once it has been
     * collected, callbacks are dropped.
     */
    private class Observer extends PurchaseObserver {

        private WeakReference<PPYBilling> billing;

        public Observer(Context c, PPYBilling b) {
            super(c);
            billing = new WeakReference<PPYBilling>(b);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (billing.get() != null)
                billing.get().onBillingSupported(supported);
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime) {
            if (billing.get() != null)
                billing.get().onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            if (billing.get() != null)
                billing.get().onRequestPurchaseResponse(request, responseCode);

        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (billing.get() != null)
                billing.get().onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
