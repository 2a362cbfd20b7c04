/*
 * Gives the billing API a fallback where nothing can be bought. Support checks return false,
 * getItemId and getObserver return null, and the other methods do nothing. The only visible effect
 * is the three-argument purchase showing the bill_nopurchase message. PPYBilling extends it and
 * overrides each of these methods.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;

import java.util.Vector;

public class PPYBilling15
{

    public void clean()
    {
    }

    public boolean checkSupport()
    {
        return false;
    }

    public boolean billingSupported()
    {
        return false;
    }

    public void purchase(Context c, Object delegate)
    {
    }

    public void purchase(Context c, Object delegate, String pid)
    {
        PPYActivityManager.showInfo(Papaya.getString("bill_nopurchase"));
    }

    public void sendItemsRequest()
    {
    }

    public void setItems(Vector s)
    {
    }

    public String getItemId(String key)
    {
        return  null;
    }

    public synchronized void register(Object controller)
    {
    }

    public synchronized void unregister(Object controller)
    {
    }

    public void initPurchaseDB(int uid){

    }

    public PurchaseObserver getObserver (){
        return null;
    }
}
