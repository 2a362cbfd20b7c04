/*
 * Holds one purchase state change and, at construction, builds the server URL that reports it. The
 * state name, item id, order id and time are written as JSON, encrypted with WebUtils.encrypt,
 * URI-encoded and passed as the x parameter of json_iab. If building the JSON fails, the error is
 * only logged and getURL returns null.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchase 
{
	private Consts.PurchaseState state;
	private String itemId;
	private String orderId;
	private long purchaseTime;
	private URL encodeUrl;
	
	
	public PPYPurchase(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime){
		this.state = purchaseState;
		this.itemId = itemId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		JSONStringer js = new JSONStringer();
		
		
		try {
			js.object()
			.key("state").value(purchaseState.toString())
			.key("itemId").value(itemId)
			.key("orderId").value(orderId)
			.key("purchaseTime").value(purchaseTime)
			.endObject();
			// Uri.encode escapes the encrypted text so it can be carried as a query value.
			encodeUrl = WebUtils.createURL("json_iab?x=" + Uri.encode(WebUtils.encrypt(js.toString())));

		} catch (JSONException e) {
			LogUtils.e(e, "Failed to construct Purchase Object");

		}
	}

	public Consts.PurchaseState getState() {
		return state;
	}

	public String getItemId() {
		return itemId;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
	
	public URL getURL(){
		return  encodeUrl;
	}


    
}
