/*
 * SAX handler that turns an offer-list XML feed into an OfferListResult. startElement opens a new
 * offer, reads paging data from the offers element and collects price points. Text inside an offer
 * is buffered, and at each child's end tag it is stored in a field map under the element's local
 * name. At the offer's end tag the fields are checked and copied onto the offer, which is then
 * kept or dropped. startDocument creates result, so result is null until parsing begins.
 */
package com.jalvedex.offer.net;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class OfferListHandler extends DefaultHandler {
	public OfferListResult result;
	private RequestConfig config;
	private StringBuilder textBuffer;
	private HashMap fields;

	private MultiPriceOffer currentOffer;

	public OfferListHandler(RequestConfig config) {
		this.config = config;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty text, so no outside document is fetched during
		// parsing.
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public final void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		if ("offer".equalsIgnoreCase(localName)) {
			try {
				// A missing or non-numeric payout counts as 0. An offer is kept only if it has a
				// url and either a payout above 1 or at least one price point; for example, payout
				// "5" with a url is kept, and payout "1" with no prices is dropped.
				int points = Utils.toInt(this.fields.get("payout"), 0);
				if((points>1 || !currentOffer.getPrices().isEmpty()) && fields.containsKey("url")) {
					// Offers that carry price points also need allowMultiPrice; plain offers pass
					// either way.
					if(this.config.allowMultiPrice || currentOffer.getPrices().isEmpty()) {
						this.currentOffer.points = points;
						this.currentOffer.pointsText = String.valueOf(points);
						this.currentOffer.listKey = this.config.apiKey;
						this.currentOffer.url = (String)fields.get("url");
						
						this.currentOffer.offerId = (String)this.fields.get("id");
						this.currentOffer.name = (String) this.fields.get("name");
						this.currentOffer.description = (String) this.fields.get("description");
						// When long_description is present it replaces description, and
						// shortDescription falls back to whichever description was kept.
						if (this.fields.containsKey("long_description")) {
							this.currentOffer.description = (String) this.fields.get("long_description");
						}
						this.currentOffer.iconUrl = (String) this.fields.get("icon");
						this.currentOffer.shortDescription = (String) this.fields.get("short_description");
						if (this.currentOffer.shortDescription == null) {
							this.currentOffer.shortDescription = this.currentOffer.description;
						}
					}else {
						currentOffer = null;
					}
				} else {
					currentOffer = null;
				}
				if (this.currentOffer != null) {
					this.result.offers.add(this.currentOffer);
				}
			} catch (Exception e) {
				OfferListCallback.logWarning(null,
						"Failed to parse offers: " + e, new Object[0]);
			}
			// Every offer, kept or not, leaves no fields for the next one.
			this.fields.clear();
			this.currentOffer = null;
		} else if (this.currentOffer != null) {
			String text = this.textBuffer.toString().trim();
			if (text.length() > 0) {
				this.fields.put(localName, text);
			}
		}
		// Reset after every end tag, so the next element's text starts empty.
		this.textBuffer.setLength(0);
	}

	@Override
	public final void startDocument() {
		this.result = new OfferListResult();
		this.textBuffer = new StringBuilder(512);
		this.currentOffer = null;
		this.fields = new HashMap(20);
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("offer".equalsIgnoreCase(localName)) {
			this.currentOffer = new MultiPriceOffer();
		} else if ("offers".equalsIgnoreCase(localName)) {
			this.result.pages = Utils.toInt(attributes.getValue("n_pages"), 0);
			this.result.problemsUrl = attributes.getValue("problems_page");
		} else if ("price".equals(localName)) {
			MultiPriceOffer.PricePoint pp = new MultiPriceOffer.PricePoint();
			pp.amount = attributes.getValue("amount");
			pp.points = Utils.toInt(attributes.getValue("points"), -1);
			// Price points whose points are missing, non-numeric (default -1) or not positive are
			// ignored.
			if (pp.points > 0) {
                pp.pointsText = String.valueOf(pp.points);
				pp.label = attributes.getValue("text");
				if (null == this.currentOffer.prices) {
					this.currentOffer.prices = new ArrayList(4);
				}
				this.currentOffer.prices.add(pp);
			}
		}
	}
}
