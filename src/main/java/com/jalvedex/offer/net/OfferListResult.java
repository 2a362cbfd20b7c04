/*
 * Parsed offer list with paging data; pageIndex stays -1 until a request sets it.
 */
package com.jalvedex.offer.net;

import java.util.ArrayList;

public final class OfferListResult {
	public ArrayList offers = new ArrayList(30);
	public int pageIndex = -1;
    public int pages;
    public String problemsUrl;
}
