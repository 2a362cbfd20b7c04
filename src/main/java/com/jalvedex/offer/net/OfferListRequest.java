/*
 * Background task that downloads the offer-list XML from its URL, parses it with OfferListHandler
 * and returns the result tagged with the requested page. compute returns null when fetching or
 * parsing fails, so listeners must handle a null result.
 */
package com.jalvedex.offer.net;

import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class OfferListRequest extends ManagedTask {
	private RequestConfig config;
	private int page = 0;

	public OfferListRequest(RequestConfig config, ManagedTask.Listener listener,
			String data, int onPage) {
		super(listener, data);
		this.config = config;
		this.page = onPage;
	}

	private OfferListResult parseOffers() {
		OfferListResult result = null;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// The handler compares local names, which a parser reports only when namespace-aware.
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			OfferListHandler handler = new OfferListHandler(this.config);
			parser.parse(WebUtils2.openStream(new URL(this.urlString)), handler);
			// The handler knows nothing about pages, so the page given at construction is stamped
			// on the result afterwards.
			handler.result.pageIndex = page;
			result = handler.result;
		} catch (Exception e) {
			OfferListCallback.logWarning(null,
					"Failed to parse offer list from superrewards: " + e, new Object[0]);
		}
		return result;
	}

	@Override
	protected final Object compute() {
		return parseOffers();
	}
}
