package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.game.GameCache;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;

/**
 * Owns the caches: the web cache (also a connection delegate of the POTP thread, so its pending
 * socket requests are sent again on reconnect), the game cache and the image versions.
 */
public class CacheManager {
	/** The web cache's folder, on external storage or in the app's own. */
	public static final String WEB_CACHE_DIR = "papaya_web_cache";

	private static WebCache webCache;
	private static GameCache gameCache;
	private static ImageVersion imageVersion;

	/**
	 * Only the first call builds the caches; later calls keep them until destroy. The web cache is
	 * initialised before it joins the connection delegates and before the game cache is built on
	 * it.
	 */
	public static synchronized void initialize(Context ctx) {
		if (webCache == null) {
			webCache = new WebCache(WEB_CACHE_DIR, ctx);
			webCache.initCache();
			Papaya.papaya.addConnectionDelegate(webCache);
			gameCache = new GameCache(webCache);
			imageVersion = new ImageVersion();
		}
	}

	/**
	 * Releases in reverse order of creation, so the game cache goes before the web cache it was
	 * built on. Calling it twice, or before initialize, does nothing.
	 */
	public static synchronized void destroy() {
		if (imageVersion != null) {
			imageVersion.close();
			imageVersion = null;
		}
		if (gameCache != null) {
			gameCache.clearRequest();
			gameCache = null;
		}
		if (webCache != null) {
			webCache.close();
			webCache = null;
		}
	}

	/**
	 * Null before initialize and after destroy.
	 */
	public static WebCache getWebCache() {
		return webCache;
	}

	@CheckForNull
	public static GameCache getGameCache() {
		return gameCache;
	}

	@CheckForNull
	public static ImageVersion getImageVersion() {
		return imageVersion;
	}

	/**
	 * Does nothing while no web cache exists.
	 */
	public static void clearCaches() {
		if (webCache != null) {
			webCache.clearCache();
		}
	}

	/**
	 * Requests are dropped while no web cache exists.
	 */
	public static void insertRequests(List<UrlRequest> requests) {
		if (webCache != null) {
			webCache.insertRequests(requests);
		}
	}
}
