/*
 * Saves a photo given by URL into the device's media store image gallery. saveToPictures checks
 * the web cache first: on a hit it decodes and inserts the bitmap at once; on a miss it queues a
 * download and records it in three parallel lists. When the download finishes or fails, the
 * connection callback is posted to the handler thread. There it inserts the downloaded bytes on
 * success, finds the request's position in the lists, reports to the delegate, and drops that
 * position from all three lists.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PhotoHelper implements UrlConnection.Delegate {
	public interface Delegate {
		public void onPhotoSaved(URL photoUrl, URL baseUri, String photoId, boolean success);
	}
	
	private Context _context;
	/**
	 * Held weakly so this helper does not keep the delegate alive; once it is collected,
	 * getDelegate returns null and results go unreported.
	 */
	private WeakReference<Delegate> delegateRef;
	/**
	 * Parallel lists: index i in _requests, _baseUris and _ids describes the same pending save, so
	 * entries are added and removed together under the instance lock.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>(4);
	private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
	private ArrayList<String> _ids = new ArrayList<String>(4);
	
	public PhotoHelper(Context ctx) {
		_context = ctx;
	}
	
	public void setDelegate(Delegate d) {
		if (d == null) {
			delegateRef = null;
		} else {
			delegateRef = new WeakReference<Delegate>(d);
		}
	}
	
	@CheckForNull
	public Delegate getDelegate() {
		return (delegateRef == null ? null : delegateRef.get());
	}
	
	/**
	 * Returns 1 if the photo was saved from cache, 0 if a download was queued, -1 otherwise.
	 */
	public int saveToPictures(String url, URL baseUri, String id) {
		if (url == null || url.length() == 0) {
			return -1;
		}		
		UrlRequest request = new UrlRequest();
		request.setDelegate(this);
		
		int ret = -1;
		WebCache wc = CacheManager.getWebCache();
		// On a miss this returns null. The request is then queued only if this call left a URL set
		// on it; otherwise the method returns -1.
		CacheFileDescriptor fd = wc.fdFromPapayaUri(url, baseUri, request);
		if (fd != null) {
			MediaStore.Images.Media.insertImage(_context.getContentResolver(), ViewUtils.bitmapFromFD(fd), "Title", "papaya");
			ret = 1;
		} else {
			if (request.getUrl() != null) {
				// The entry is recorded before insertRequest hands the request to the cache, so a
				// callback that arrives quickly can still find it.
				synchronized (this) {
					_requests.add(request);
					_baseUris.add(baseUri);
					_ids.add(id);
				}
				wc.insertRequest(request);
				ret = 0;
			}
		}
		return ret;
	}
	
	//
	// UrlConnection.Delegate
	//
	
	@Override
	public void connectionFailed(final UrlConnection connection, int code) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				synchronized (PhotoHelper.this) {
					UrlRequest request = connection.getRequest();
					// ArrayList.indexOf compares with equals. A request that is not tracked gives
					// -1 and is ignored, so a second callback for the same request reports
					// nothing.
					int index = _requests.indexOf(request);
					if (index >= 0) {
						Delegate d = getDelegate();
						if (d != null)
							d.onPhotoSaved(request.getUrl(), _baseUris.get(index), _ids.get(index), false);
						_requests.remove(index);
						_baseUris.remove(index);
						_ids.remove(index);
					}
				}
			}
		});
	}
	
	@Override
	public void connectionFinished(final UrlConnection connection) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				byte[] data = connection.getData();
				// The image is inserted before the lock is taken, and whether or not the request
				// is still tracked.
				MediaStore.Images.Media.insertImage(_context.getContentResolver(), BitmapFactory.decodeByteArray(data, 0, data.length), "Title", "papaya");
				
				synchronized (PhotoHelper.this) {
					UrlRequest request = connection.getRequest();
					int index = _requests.indexOf(request);
					if (index >= 0) {
						Delegate d = getDelegate();
						if (d != null)
							d.onPhotoSaved(request.getUrl(), _baseUris.get(index), _ids.get(index), true);
						_requests.remove(index);
						_baseUris.remove(index);
						_ids.remove(index);
					}
				}

			}
		});
	}
}
