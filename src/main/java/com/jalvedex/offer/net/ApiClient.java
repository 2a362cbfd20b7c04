/*
 * Provides one shared, eagerly created instance that routes network work into three bounded task
 * queues and keeps a small bitmap cache. JSON loads run one at a time, while image loads and offer
 * queries run up to three at once; each queue method builds a task, enqueues it and returns it.
 * loadBitmap answers from the cache when it can, and cacheBitmap fills it. dispose recycles cached
 * bitmaps, cancels running image tasks and only clears the JSON queue's lists; queries are stopped
 * through cancelQueries.
 */
package com.jalvedex.offer.net;

import android.graphics.Bitmap;

import com.jalvedex.offer.PPYOfferQuery;

import java.util.TreeMap;

public final class ApiClient {

	private final static ApiClient instance = new ApiClient();

	private final TaskQueue jsonQueue;
	private final TaskQueue imageQueue;
	private final TaskQueue queryQueue;

	private final TreeMap bitmapCache;
	/**
	 * Running pixel total of cached bitmaps, kept against CACHE_BYTES: three 120 by 120 bitmaps
	 * (43200) fit, while a fourth (57600) goes over.
	 */
	private int cacheBytes;

	// maximum total pixel count of cached bitmaps
	private static final int CACHE_BYTES = 46080;

	private ApiClient() {
		this.jsonQueue = new TaskQueue(1);
		this.imageQueue = new TaskQueue(3);
		this.queryQueue = new TaskQueue(3);
		this.bitmapCache = new TreeMap();
		this.cacheBytes = 0;
	}

	public static ApiClient getInstance() {
		return instance;
	}

	public final synchronized JsonLoadTask queueJsonTask(ManagedTask.Listener listener, String url) {
		JsonLoadTask jsonLoadTask = new JsonLoadTask(listener, url);
		jsonQueue.enqueue(jsonLoadTask);
		return jsonLoadTask;
	}

	public final void cacheBitmap(String url, Bitmap bitmap) {
		if (url == null || bitmap == null) {
			return;
		}
		this.bitmapCache.put(url, bitmap);
		this.cacheBytes += bitmap.getWidth() * bitmap.getHeight();
		// Eviction follows key order, not age: TreeMap.firstKey is the lexicographically smallest
		// URL, which can be the bitmap just added if it alone exceeds the budget.
		while (cacheBytes > CACHE_BYTES) {
			Bitmap remove = (Bitmap) bitmapCache.remove(bitmapCache.firstKey());
			this.cacheBytes -= remove.getWidth() * remove.getHeight();
		}
	}

	public final synchronized BitmapLoadTask loadBitmap(ManagedTask.Listener listener, String url) {
		Bitmap bitmap = (Bitmap) this.bitmapCache.get(url);
		if (bitmap != null) {
			// On a cache hit the listener runs synchronously with a null task and the method
			// returns null, so callers must accept a null result.
			listener.onResult(null, bitmap);
			return null;
		}

		final BitmapLoadTask newBitmapLoadTask = new BitmapLoadTask(listener, url);
		imageQueue.enqueue(newBitmapLoadTask);
		return newBitmapLoadTask;
	}

	public final synchronized OfferQueryRequest queueQuery(PPYOfferQuery query) {
		final OfferQueryRequest request = new OfferQueryRequest(query);
		queryQueue.enqueue(request);
		return request;
	}

	public final void cancelQueries() {
		try {
			this.queryQueue.cancelAll(true);
		} catch (final Exception e) {
			OfferListCallback.logWarning(null, "Failed to clear queries, %s", new Object[] { e });
		}
	}

	public final void dispose() {
		try {
			for (final Bitmap bitmap : (Iterable<Bitmap>) this.bitmapCache.values()) {
				try {
					bitmap.recycle();
				} catch (final Exception e) {
					OfferListCallback.logWarning(null, "failed to recycle cached bitmaps, %s", new Object[] { e });
				}
			}
		} catch (final Exception e) {
		}
		this.bitmapCache.clear();
		this.cacheBytes = 0;
		try {
			this.imageQueue.cancelAll(true);
		} catch (final Exception e) {
			OfferListCallback.logError("Failed to dispose image task queue, %s", e);
		}
		try {
			this.jsonQueue.cancelAll(false);
		} catch (Exception e) {
			OfferListCallback.logError("Failed to dispose json task queue, %s", e);
		}
	}

}
