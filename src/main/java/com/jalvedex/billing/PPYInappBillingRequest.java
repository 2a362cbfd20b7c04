/*
 * Wraps a PPYPurchase as a web request to its encoded URL that needs a session id, so
 * connectionFinished can recover the purchase.
 */
package com.jalvedex.billing;

import com.jalvedex.web.UrlRequest;

import java.net.URL;

public class PPYInappBillingRequest extends UrlRequest 
{
	private PPYPurchase purchase; 
	
	public PPYInappBillingRequest(URL url, PPYPurchase purchase) {
		super(purchase.getURL(), false);
		this.purchase = purchase;
		setRequireSid(true);
		
	}

	public PPYPurchase getPurchase() {
		return purchase;
	}
	

}
