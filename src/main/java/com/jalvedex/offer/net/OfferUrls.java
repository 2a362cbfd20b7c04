/*
 * Holds the fixed base URL against which relative request and image paths are resolved; it is null
 * if the literal fails to parse.
 */
package com.jalvedex.offer.net;

import java.net.MalformedURLException;
import java.net.URL;

public final class OfferUrls {

	public static final URL baseUrl;

	static {
		URL url = null;
		try {
			url = new URL("http://cn.offers.example/offer/");
		} catch (MalformedURLException e) {
			url = null;
		}
		baseUrl = url;
	}

	private OfferUrls() {
	}

}
