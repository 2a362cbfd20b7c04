package com.jalvedex.checkin.ad;

import com.jalvedex.Papaya;
import com.jalvedex.base.StorageCache;

/**
 * The check-in ads' cache; its folder also holds the update APKs downloaded from an ad.
 */
public class AdCacheManager {
	private static AdCacheManager instance;
	private final StorageCache cache;

	private AdCacheManager() {
		// Keys are used unchanged as file names, so a key must be a valid file name. No init or
		// close work is added.
		cache = new StorageCache("papaya_ad_cache", Papaya.getApplicationContext()) {
			@Override
			protected boolean doInitCache() {
				return true;
			}

			@Override
			protected String keyToStoreName(String key) {
				return key;
			}

			@Override
			protected void doClose() {
			}
		};
		cache.initCache();
	}

	/**
	 * Built lazily once; synchronized so two threads cannot both build it.
	 */
	public static synchronized AdCacheManager getInstance() {
		if (instance == null) {
			instance = new AdCacheManager();
		}
		return instance;
	}

	public StorageCache getCache() {
		return cache;
	}
}
