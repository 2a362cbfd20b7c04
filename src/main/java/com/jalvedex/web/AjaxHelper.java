/*
 * Bridges page-script requests to native HTTP loads and reports each result back to the page
 * through the JavaScript function ppy_onAjaxFinished. startRequest and startPost build a request,
 * register it in requestMap under its id and start it with this object as its delegate.
 * connectionFinished and connectionFailed act only while that exact request object is still
 * registered, so a request that was cancelled, or replaced under the same id, is ignored. On
 * success the body waits in contentMap until the page pulls it with newRemoveContent, and clear
 * cancels all pending requests and drops stored bodies.
 */
package com.jalvedex.web;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class AjaxHelper implements UrlConnection.Delegate, Clearable, MainThreadCallback {
	/**
	 * Response bodies by ajax id, filled on success and removed once read; an unread body stays
	 * until clear or until the same id finishes again and overwrites it.
	 */
	private HashMap<String, String> contentMap = new HashMap<String, String>();
	/**
	 * Requests in flight by id; a later start under an id already present replaces the earlier
	 * entry, which the identity checks in the callbacks rely on.
	 */
	private HashMap<String, UrlRequest> requestMap = new HashMap<String, UrlRequest>();
	private WebScript script;
	public AjaxHelper(WebScript script) {
		this.script = script;
	}
	public void startRequest(final String id, final String urlString, final boolean shouldCallback, final String db, final int scope, final String key, final int life) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// A null id becomes an empty string so it can still key both maps and the page
				// callback.
				String ajaxId;
				if (id == null)
					ajaxId = "";
				else
					ajaxId = id;
				cancelRequest(ajaxId);
				PPYWebView webView = script.getWebView();
				if (webView != null) {
					String actualUrl = urlString;
					// With both db and key given, a __db_cache parameter holding URI-encoded JSON
					// of name, scope, key and life is appended; e.g. "/a?x=1" gets
					// "&__db_cache=..." while "/a" gets "?__db_cache=...".
					if (db != null && key != null) {
						StringBuilder b = LangUtils.acquireStringBuilder(urlString.length()).append(urlString);
						if (urlString.contains("?"))
							b.append('&');
						else
							b.append('?');
						b.append("__db_cache=");
						try {
							String json = new JSONObject()
								.put("name", db)
								.put("scope", scope)
								.put("key", key)
								.put("life", life)
								.toString();
							b.append(WebUtils.encodeUriComponent(json));
						} catch (Exception e) {
							LogUtils.e(e, "Failed to compose db cache json");
						}
						actualUrl = LangUtils.releaseStringBuilder(b);
					}
					// Resolves a possibly relative URL against the web view's base URL; a null
					// result means nothing is sent and the page gets no callback.
					URL ajaxURI = WebUtils.createURL(actualUrl, webView.getPapayaURL());
					if (ajaxURI != null) {
						AjaxRequest r = new AjaxRequest();
						r.setUrl(ajaxURI);
						r.setConnectionType(1);
						r.setDelegate(AjaxHelper.this);
						r.setCacheable(false);
						r.id = ajaxId;
						r.shouldCallback = shouldCallback;
						// Keeps the URL without the cache parameter so the page callback reports
						// the URL it passed in.
						r.originalUrl = urlString;
						r.setRequireSid(webView.isRequireSid());
						requestMap.put(ajaxId, r);
						r.start(false);
					} else {
						LogUtils.e("Ajax URL is null, %s, %s", ajaxId, urlString);
					}
				}
			}
		});
	}
	public void startPost(final JSONObject cfg) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = script.getWebView();
				if (webView == null)
					return;
				// The post takes its id and URL from cfg, and its completion is reported to the
				// page whenever the web view exists, with no shouldCallback switch.
				PriaPostRequest r = new PriaPostRequest(cfg);
				r.setRequireSid(webView.isRequireSid());
				r.setDelegate(AjaxHelper.this);
				requestMap.put(r.getID(), r);
				r.start(false);
			}
		});
	}
	public void cancelRequest(final String ajaxId) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				UrlRequest r = requestMap.remove(ajaxId);
				if (r != null)
					r.cancel();
			}
		});
	}
	/**
	 * Cancels each pending request before emptying both maps, so a late callback finds no matching
	 * entry and does nothing.
	 */
	private void clearOMT() {
		for (UrlRequest r : requestMap.values()) {
			r.cancel();
		}
		requestMap.clear();
		contentMap.clear();
	}
	@Override
	public void clear() {
		// Runs at once when already on the main thread, so the maps are empty on return; otherwise
		// the work is posted.
		if (ViewUtils.isMainThread())
			clearOMT();
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					clearOMT();
				}
			});
	}
	/**
	 * Returns a body once: the entry is removed, so a second call for the same id returns null.
	 */
	public String newRemoveContent(String ajaxId) {
		return contentMap.remove(ajaxId);
	}
	@Override
	public synchronized void connectionFailed(UrlConnection connection,
			int statusCode) {
		UrlRequest r = connection.getRequest();
		if (r instanceof AjaxRequest) {
			AjaxRequest ar = (AjaxRequest)r;
			// Identity check: a stale request whose id has since been reused or cancelled is
			// ignored.
			if (ar == requestMap.get(ar.id)) {
				requestMap.remove(ar.id);
				// Failure reports status 0 and stores no body.
				if (ar.shouldCallback && script.getWebView() != null)
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", ar.id, 0, WebUtils.escapeJS(ar.originalUrl));
			}
		} else if (r instanceof PriaPostRequest) {
			PriaPostRequest pr = (PriaPostRequest)r;
			if (pr == requestMap.get(pr.getID())) {
				requestMap.remove(pr.getID());
				if (script.getWebView() != null)
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", pr.getID(), 0, WebUtils.escapeJS(pr.cfg.optString("url")));
			}
		}
	}
	@Override
	public void connectionFinished(UrlConnection connection) {
		UrlRequest r = connection.getRequest();
		if (r instanceof AjaxRequest) {
			AjaxRequest ar = (AjaxRequest)r;
			if (ar == requestMap.get(ar.id)) {
				requestMap.remove(ar.id);
				if (ar.shouldCallback && script.getWebView() != null) {
					// The body is stored before the page is called, so the page can fetch it from
					// inside ppy_onAjaxFinished; "" is the fallback value passed to utf8String.
					contentMap.put(ar.id, LangUtils.utf8String(connection.getData(), ""));
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", ar.id, 1, WebUtils.escapeJS(ar.originalUrl));
				}
			}
		} else if (r instanceof PriaPostRequest) {
			PriaPostRequest pr = (PriaPostRequest)r;
			if (pr == requestMap.get(pr.getID())) {
				requestMap.remove(pr.getID());
				if (script.getWebView() != null) {
					contentMap.put(pr.getID(), LangUtils.utf8String(connection.getData(), ""));
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", pr.getID(), 1, WebUtils.escapeJS(pr.cfg.optString("url")));
				}
			}
		}
	}
}
