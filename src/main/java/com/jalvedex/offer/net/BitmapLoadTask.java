/*
 * Background task that resolves its URL against OfferUrls.baseUrl and decodes the downloaded
 * bitmap, then on the UI thread caches any non-null bitmap in ApiClient before ManagedTask
 * notifies the listener.
 */
package com.jalvedex.offer.net;

import android.graphics.Bitmap;

public final class BitmapLoadTask extends ManagedTask {

	public BitmapLoadTask(Listener listener, String urlString) {
		super(listener, urlString);
	}

	@Override
	protected final Object compute() {
		return WebUtils2.loadBitmap(WebUtils2.toUrl(urlString, OfferUrls.baseUrl));
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap bitmap = (Bitmap) result;
		if (bitmap != null) {
			ApiClient.getInstance().cacheBitmap(urlString, bitmap);
		}
		super.onPostExecute(bitmap);
	}

}
