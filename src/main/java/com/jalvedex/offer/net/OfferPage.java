/*
 * Page of offers for display; page and pageCount start at -1.
 */
package com.jalvedex.offer.net;

import java.util.ArrayList;

public final class OfferPage {
	public ArrayList<Offer> offers = new ArrayList<Offer>();
	public int page = -1;
    public int pageCount = -1;
	public String currency;
	public int type;
}
