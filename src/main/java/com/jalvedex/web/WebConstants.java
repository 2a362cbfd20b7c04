package com.jalvedex.web;

/**
 * Web-side constants. CONTENT_WEB_CACHE_PREFIX starts as the authority that the manifest's
 * "webcache" meta-data names, since PapayaWebContentProvider copies it before
 * PapayaConfig.setup runs; setup sets it again from the meta-data.
 */
public class WebConstants {
	/**
	 * Not final, so that PapayaConfig.setup can replace it; read it at use.
	 */
	public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.papayamarketfree.webcache/cache/";
}
