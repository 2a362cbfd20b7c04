/*
 * Offer with an optional list of price points, each pairing an amount, a label and a point count.
 * OfferListHandler fills prices, and the readers return empty results rather than null when there
 * are none.
 */
package com.jalvedex.offer.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultiPriceOffer extends Offer {
	public int points;
	public String url;
	public String offerId;
	
	ArrayList<PricePoint> prices;
	
	public MultiPriceOffer(){
		type = 3;
	}
	
	public List<PricePoint> getPrices() {
		return prices==null ? Collections.<PricePoint>emptyList() : prices;
	}
	
	public String[] getPriceLabels() {
		String[] ret;
		if(prices==null) {
			ret = new String[0];
		}else {
			ret = new String[prices.size()];
			for(int i=0;i<prices.size();++i) {
				ret[i] = ((PricePoint)prices.get(i)).label;
			}
		}
		return ret;
	}
	
	public final static class PricePoint implements Serializable {
		public String label;
		public String amount;
		public String pointsText;
		public int points;
	}
	
	@Override
	public String getPointsText() {
		// When price points exist, the first one's text wins over the offer's own pointsText,
		// which the handler sets from the payout.
		if(prices!=null && !prices.isEmpty()) {
			return ((PricePoint)prices.get(0)).pointsText;
		}
		return super.getPointsText();
	}
}
