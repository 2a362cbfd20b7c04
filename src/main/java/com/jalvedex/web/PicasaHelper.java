/*
 * Hands a photo to a separate uploader activity through a send intent. uploadToPicasa first checks
 * device support; if support is missing it shows a toast and returns -1. Otherwise it follows the
 * same cache-or-download path as PhotoHelper. A cached bitmap is inserted into the media store,
 * and the returned content URI goes to uploadtoPicasa. A miss queues a request tracked in three
 * parallel lists. Unlike PhotoHelper, the connection callbacks here run on whichever thread
 * delivers them, holding the instance lock, and they report to a weakly held delegate.
 */
package com.jalvedex.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PicasaHelper implements UrlConnection.Delegate, MainThreadCallback {

	public interface Delegate {
		public void onPhotoPicasa(URL photoUrl, URL baseUri, String photoId, boolean success);
	}

	private Context _context;
	/**
	 * A weak reference, so getDelegate may return null after the delegate is collected; callbacks
	 * then skip reporting but still clear their entry.
	 */
	private WeakReference<Delegate> _delegateRef;
	/**
	 * Index i of _requests, _baseUris and _ids belongs to one pending upload; all three are
	 * changed together while holding the instance lock.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>(4);
	private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
	private ArrayList<String> _ids = new ArrayList<String>(4);

	public PicasaHelper(Context ctx) {
		_context = ctx;
	}

	public void setDelegate(Delegate d) {
		if (d == null) {
			_delegateRef = null;
		} else {
			_delegateRef = new WeakReference<Delegate>(d);
		}
	}

	@CheckForNull
	public Delegate getDelegate() {
		return (_delegateRef == null ? null : _delegateRef.get());
	}

	/**
	 * Returns 1 if the cached photo was handed to Picasa, 0 if a download was queued, -1 otherwise.
	 */
	public int uploadToPicasa(String url, URL baseUri, String id) {
		if (url == null || url.length() == 0) {
			return -1;
		}
		// When support is missing, no request is created, and control falls through to the final
		// return -1.
		if(!SysUtils.supportPicasa()){
			ViewUtils.showToast("Google Picasa is not supported on your device.",Toast.LENGTH_SHORT);
		}else{
			UrlRequest request = new UrlRequest();
			request.setDelegate(this);
			int ret = -1;
			WebCache wc = CacheManager.getWebCache();
			// Returns null on a cache miss. The request is queued below only if this call left a
			// URL set on it.
			CacheFileDescriptor fd = wc.fdFromPapayaUri(url, baseUri, request);
			if (fd != null) {
				String imageURI = MediaStore.Images.Media.insertImage(_context
						.getContentResolver(),
						ViewUtils.bitmapFromFD(fd), "Title", "papaya");
				// insertImage returns the new image's content URI as a string. It is parsed into a
				// Uri so it can be attached as the intent's stream extra.
				Uri imageuri=Uri.parse(imageURI);
				uploadtoPicasa(imageuri);
				ret = 1;
			} else {
				if (request.getUrl() != null) {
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
		return -1;
	}

	//
	// UrlConnection.Delegate
	//

	@Override
	public synchronized void connectionFailed(final UrlConnection connection, int code) {
		// The synchronized method uses the same lock as the enqueue block in uploadToPicasa, so
		// list lookups and removals never interleave with additions.
		UrlRequest request = connection.getRequest();
		int index = _requests.indexOf(request);
		if (index >= 0) {
			Delegate d = getDelegate();
			if (d != null)
				d.onPhotoPicasa(request.getUrl(), _baseUris.get(index), _ids.get(index), false);
			_requests.remove(index);
			_baseUris.remove(index);
			_ids.remove(index);
		}
	}

	@Override
	public void connectionFinished(final UrlConnection connection) {
		synchronized (this) {
			// Decoding, media store insertion and launching the uploader all happen while the lock
			// is held, on the callback's thread.
			byte[] data = connection.getData();
			String imageURI=MediaStore.Images.Media.insertImage(_context.getContentResolver(), BitmapFactory
					.decodeByteArray(data, 0, data.length), "Title", "papaya");
			Uri imageuri=Uri.parse(imageURI);
			uploadtoPicasa(imageuri);

			synchronized (this) {
				UrlRequest request = connection.getRequest();
				// An untracked request gives -1. The image is still inserted and sent, but the
				// delegate is not told and no list changes.
				int index = _requests.indexOf(request);
				if (index >= 0) {
					Delegate d = getDelegate();
					if (d != null)
						d.onPhotoPicasa(request.getUrl(), _baseUris.get(index), _ids.get(index), true);
					_requests.remove(index);
					_baseUris.remove(index);
					_ids.remove(index);
				}
			}
		}
	}

	public void uploadtoPicasa(final Uri imageURI) {
		// ACTION_SEND with a JPEG type carries the image as EXTRA_STREAM. The read-permission flag
		// lets the receiving activity open that content URI.
		final Intent picasaupload = new Intent(Intent.ACTION_SEND);
		picasaupload.setType("image/jpeg");
		picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		picasaupload.putExtra(android.content.Intent.EXTRA_STREAM, imageURI);
		// An explicit component sends the intent straight to this one activity instead of letting
		// the system choose a handler.
		picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader",
				"com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
		PPYActivityManager.startActivity(picasaupload);

	}
}
