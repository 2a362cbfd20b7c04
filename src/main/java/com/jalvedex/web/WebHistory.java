package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;

import java.net.URL;

/**
 * One page of a WebViewController's stack: its URL, title and title bar settings, and the web
 * view that shows it while the page is open.
 */
public class WebHistory {
	private URL url;
	private JSONObject titleCtx;
	private CharSequence title;
	/**
	 * Null before openWebView and after freeWebView.
	 */
	private PPYWebView webView;

	public WebHistory(URL url, JSONObject titleCtx) {
		this.url = url;
		this.titleCtx = titleCtx;
	}

	@CheckForNull
	public PPYWebView getWebView() {
		return webView;
	}

	/**
	 * Shows the page in a web view from WebViewManager, at url or, when url is null, at its own
	 * URL; a view that this page still holds (only hidden) is shown again. Returns whether a view
	 * that already shows the page was reused (it is not reloaded).
	 */
	public boolean openWebView(WebViewController controller, @CheckForNull URL url, boolean shouldReuse) {
		// A given url replaces the stored one, even when an existing view is then shown again
		// without a reload.
		if (url != null) {
			this.url = url;
		}
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
			return true;
		}
		Holder<Boolean> reused = new Holder<Boolean>();
		// Without shouldReuse no URL is passed for matching, so reuse depends only on what the
		// manager reports.
		webView = WebViewManager.getInstance().getWebView(controller, shouldReuse ? this.url : null, reused);
		webView.setHistory(this);
		// reused.value stays null unless the manager sets it, and null counts as not reused, so
		// the page is loaded.
		if (!Boolean.TRUE.equals(reused.value)) {
			webView.loadPapayaURL(this.url);
		}
		webView.setVisibility(View.VISIBLE);
		return Boolean.TRUE.equals(reused.value);
	}

	/**
	 * The view is kept, so the next openWebView shows it without reloading.
	 */
	public void hideWebView() {
		if (webView != null) {
			webView.setVisibility(View.INVISIBLE);
		}
	}

	public void freeWebView() {
		if (webView != null) {
			// Cleared after it is handed back, so a later openWebView takes a fresh view.
			WebViewManager.getInstance().freeWebView(webView);
			webView = null;
		}
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public JSONObject getTitleCtx() {
		return titleCtx;
	}

	public void setTitleCtx(JSONObject titleCtx) {
		this.titleCtx = titleCtx;
	}

	/**
	 * The page's own title, else the title bar's "title" setting.
	 */
	@CheckForNull
	public CharSequence getTitle() {
		if (title == null && titleCtx != null) {
			// The null fallback makes a missing "title" key give null.
			return titleCtx.optString("title", null);
		}
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}
}
