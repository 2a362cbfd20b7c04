/*
 * An Android WebView that fetches each page through an asynchronous PageRequest instead of
 * navigating to it, then shows the fetched HTML through loadDataWithBaseURL after the web cache
 * rewrites it. loadPapayaURL cancels any pending request, resets per-page flags, parses the URL
 * query into a JSON object for the "Papaya" JavaScript bridge, tells the delegate the load started
 * and starts the request. The request reports back through onPageContentLoaded or
 * onPageContentLoadFailed. The inner WebViewClient forwards navigation events to a weakly held
 * Delegate, and callJS runs script by loading javascript: URLs on the main thread. close detaches
 * the bridge, delegate and controllers and destroys the view, after which script calls and late
 * page content are ignored.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PPYWebView extends WebView implements PageRequestDelegate {

	/**
	 * Host inserted into the script URL that enableRemoteDebug injects; while it is null or empty,
	 * enableRemoteDebug only shows a toast.
	 */
	public static String REMOTE_DEBUG_SERVER = null;

	/**
	 * Splits a query string into name=value tokens in loadPapayaURL.
	 */
	private static final Pattern PARAMETER_SEPARATOR = Pattern.compile("&");
	/**
	 * Incremented by the one-argument constructor and decremented by close.
	 */
	public static int instance_count = 0;

	/**
	 * Delegate
	 * 
	 */
	public static interface Delegate {

		/**
		 * Notify the host application that a page has started loading.
		 * 
		 * @param webView
		 *            The webView that initiated the callback.
		 * @param url
		 *            The url of the page.
		 * @param favicon
		 *            The favicon of the page if it exists, null otherwise.
		 */
		public void onPageStarted(PPYWebView webView, String url, Bitmap favicon);

		/**
		 * Notify the host application that a page has finished loading.
		 * 
		 * @param webView
		 *            The webView that initiated the callback.
		 * @param url
		 *            The url of the page.
		 */
		public void onPageFinished(PPYWebView webView, String url);

		public void onWebLoaded(PPYWebView webView);

		/**
		 * Report an error to the host application.
		 * 
		 * @param webView
		 *            The WebView that is initiating the callback.
		 * @param errorCode
		 *            The error code.
		 * @param description
		 *            A String describing the error.
		 * @param failingUrl
		 *            The url that failed to load.
		 */
		public void onReceivedError(PPYWebView webView, int errorCode, String description, String failingUrl);

		/**
		 * Check whether the url loading should be overriden or not.
		 * 
		 * @param webView
		 *            The WebView that is initiating the callback.
		 * @param url
		 *            The url to be loaded.
		 * @return Return true if the host application wants to leave the current
		 *         WebView and handle the url itself, otherwise return false.
		 */
		public boolean shouldOverrideUrlLoading(PPYWebView webView, String url);
	}

	/**
	 * Held weakly, so a delegate with no other strong reference can be collected; getDelegate then
	 * returns null and every notification below is skipped.
	 */
	private WeakReference<Delegate> delegateRef;

	/**
	 * Request in flight; it is cleared when its content arrives, when it fails while still
	 * current, or when the next loadPapayaURL cancels it.
	 */
	private PageRequest pageRequest = null;

	/**
	 * getOwnerActivity prefers this controller's activity, and setVisibility reattaches the view
	 * to its content view.
	 */
	@CheckForNull
	private WebViewController controller;

	/**
	 * last non-null controller
	 */
	@CheckForNull
	private WebViewController lastController;

	/**
	 * Taken from the request whose content was loaded; while non-empty, the next loadPapayaURL
	 * calls webdestroyed() on the old page, and it prefixes logged console messages.
	 */
	@CheckForNull
	private String pageName = null;

	/**
	 * Base URL of the current page: newURI resolves relative strings against it, and
	 * onPageContentLoaded replaces it with the redirect URL or the request URL.
	 */
	private URL papayaURL;

	/**
	 * True once fetched HTML was loaded as a string; loadPapayaURL clears it, and
	 * enableRemoteDebug does nothing while it is set.
	 */
	private boolean loadFromString = false;

	// javascript call bridge
	private WebScript papayaScript;

	// flag to control whether require a sid
	private boolean requireSid = true;

	private WebHistory history;
	private String defaultTitle;

	/**
	 * Set to the current time just before fetched HTML is loaded.
	 */
	private long startTime;

	/**
	 * Once true, callJS drops scripts, including ones already queued, and onPageContentLoaded
	 * ignores fetched content.
	 */
	private boolean closed = false;

	/**
	 * This flag and the three below are reset by every loadPapayaURL to true, false, true and
	 * true.
	 */
	private boolean reusable = true;

	private boolean recylable = true;

	private boolean globalReusable = false;

	private boolean menuEnabled = true;

	private static final class MyPictureListener implements PictureListener {

		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// do nothing
		}
	}

	private static final class MyDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
		        long contentLength) {
			// do nothing
		}
	}

	@CheckForNull
	public Activity getOwnerActivity() {
		// Uses the controller's activity when a controller is set; otherwise uses the context if
		// it is an Activity, else returns null.
		return (controller != null) ? controller.getOwnerActivity()
		        : ((getContext() instanceof Activity) ? (Activity) getContext() : null);
	}

	@CheckForNull
	public WebViewController getController() {
		return controller;
	}

	/**
	 * Passing null clears only the current controller, so lastController keeps the most recent
	 * non-null one until close or setLastController.
	 */
	public void setController(WebViewController controller) {
		this.controller = controller;
		if (controller != null) {
			this.lastController = controller;
		}
	}

	@CheckForNull
	public WebViewController getLastController() {
		return lastController;
	}

	public void setLastController(@CheckForNull WebViewController lastController) {
		this.lastController = lastController;
	}

	@CheckForNull
	public String getPageName() {
		return pageName;
	}

	/**
	 * Each constructor runs setupHooks, so settings, clients and the bridge exist before any load;
	 * only this one increments instance_count.
	 */
	public PPYWebView(Context context) {
		super(context);
		setupHooks();
		instance_count++;
	}

	public PPYWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupHooks();
	}

	public PPYWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupHooks();
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	/**
	 * closed is set first so queued callJS runnables bail out. Failures in the first block are
	 * logged and do not stop the controllers from being cleared; destroy has its own try, so it
	 * still runs.
	 */
	public void close() {
		instance_count--;
		this.closed = true;
		try {
			papayaScript.close();
			this.setDelegate(null);
			this.stopLoading();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to close webview");
		}
		this.controller = null;
		this.lastController = null;
		try {
			this.destroy();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to destroy webview");
		}
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	public URL getPapayaURL() {
		return papayaURL;
	}

	/**
	 * Also pushes the URL into the history, when one is attached.
	 */
	public void setPapayaURL(URL papayaURI) {
		this.papayaURL = papayaURI;
		if (this.history != null) {
			this.history.setURL(papayaURI);
		}
	}

	/**
	 * Passing null stores a reference to null, so getDelegate returns null; close relies on this.
	 */
	public void setDelegate(Delegate delegate) {
		this.delegateRef = new WeakReference<PPYWebView.Delegate>(delegate);
	}

	@CheckForNull
	public Delegate getDelegate() {
		return delegateRef != null ? delegateRef.get() : null;
	}

	public boolean isLoadFromString() {
		return loadFromString;
	}

	public void setLoadFromString(boolean loadFromString) {
		this.loadFromString = loadFromString;
	}

	public WebScript getPapayaScript() {
		return papayaScript;
	}

	public void setPapayaScript(WebScript papayaScript) {
		this.papayaScript = papayaScript;
	}

	public void updateTitleFromHTML() {
		// Goes through callJS, so the request is dropped after close.
		callJS("window.Papaya.updateTitle_(document.title)");
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "PPYWebView [controller=" + controller + ", lastController=" + lastController + ", papayaURL=" + papayaURL
		        + ", loadFromString=" + loadFromString + ", closed=" + closed + ", reusable=" + reusable + ", recylable="
		        + recylable + ", globalReusable=" + globalReusable + "]";
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public boolean isGlobalReusable() {
		return globalReusable;
	}

	public void setGlobalReusable(boolean globalReusable) {
		this.globalReusable = globalReusable;
	}

	public boolean isRecylable() {
		return recylable;
	}

	public void setRecylable(boolean recylable) {
		this.recylable = recylable;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	@CheckForNull
	public WebHistory getHistory() {
		return history;
	}

	public void setHistory(WebHistory history) {
		this.history = history;
	}

	/**
	 * The bridge hears of every visibility change. When the view becomes visible it takes focus,
	 * and if its parent is not the controller's content view, it is added to that view again.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		papayaScript.updateViewsVisibility(visibility);
		if (visibility == View.VISIBLE) {
			this.requestFocus(FOCUS_DOWN);
			WebViewController c = getController();
			if (c == null) {
				LogUtils.w("controller is null, parent %s", getParent());
			} else {
				if (getParent() != c.getWebContentView()) {
					LogUtils.w("inconsistent parent views, %s, %s", getParent(), c.getWebContentView());
					ViewUtils.addView(c.getWebContentView(), this, true);
				}
			}
		}
	}

	/**
	 * Runs script by loading a javascript: URL; callJS ensures this happens on the main thread.
	 */
	private void callJSOMT(final String js) {
		if (!this.closed) {
			loadUrl("javascript:" + js);
		}
	}

	/**
	 * Off the main thread the call is posted as a runnable, and closed is checked again inside it
	 * because the view may close before the runnable runs.
	 */
	public void callJS(final String js) {
		if (!this.closed) {
			if (ViewUtils.isMainThread()) {
				callJSOMT(js);
			} else {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						if (!closed) {
							callJSOMT(js);
						}
					}
				});
			}
		}
	}

	/**
	 * Formats func with args through LangUtils.format, as enableRemoteDebug does with a %s
	 * placeholder.
	 */
	public void callJSFunc(String func, Object... args) {
		callJS(LangUtils.format(func, args));
	}

	/**
	 * Runs js only if the global funcName exists; ("changeorientation", "changeorientation(1)")
	 * becomes "if (typeof changeorientation != 'undefined') changeorientation(1);".
	 */
	public void noWarnCallJS(String funcName, String js) {
		callJS(LangUtils.format("if (typeof %s != 'undefined') %s;", funcName, js));
	}

	/**
	 * Loads straight into the WebView, with no PageRequest, no query parsing and no fireStartLoad.
	 */
	public void openUriString(String uriString) {
		loadUrl(uriString);
	}

	/**
	 * An empty string gives null. With a current page URL the string is resolved against it;
	 * otherwise a string containing "://" is taken as absolute, and any other string is appended
	 * to PapayaConfig.DEFAULT_WEB_HOST, so "a.html" becomes DEFAULT_WEB_HOST + "a.html".
	 */
	@CheckForNull
	public URL newURI(@NonNull String uriString) {
		if (LangUtils.isEmpty(uriString)) {
			return null;
		}
		if (papayaURL != null) {
			return WebUtils.createURL(uriString, papayaURL);
		} else {
			return uriString.contains("://") ? WebUtils.createURL(uriString, null) : //
			        WebUtils.createURL(PapayaConfig.DEFAULT_WEB_HOST + uriString, null);
		}
	}

	public void loadPapayaURL(@CheckForNull URL url) {
		if (url != null) {
			// The old request is cancelled and detached, so its late callback cannot replace the
			// new page.
			if (pageRequest != null) {
				pageRequest.cancel();
				pageRequest.setDelegate(null);
				pageRequest = null;
			}
			// Lets the outgoing page run its webdestroyed hook, if it defines one, before it is
			// replaced.
			if (LangUtils.isNotEmpty(pageName)) {
				noWarnCallJS("webdestroyed", "webdestroyed();");
			}
			// Cleared first, so an empty path or a JSON failure leaves the bridge with no stale
			// request data.
			papayaScript.setRequestJson(null);
			reusable = true;
			globalReusable = false;
			recylable = true;
			menuEnabled = true;
			remoteDebugInjected = false;

			String path = url.getPath();
			try {
				if (!LangUtils.isEmpty(path)) {
					String query = url.getQuery();
					JSONObject dict = new JSONObject();
					// Example: path "/p" with query "x=1&amp;y=a%20b" becomes "x=1&y=a%20b",
					// giving {x:"1", y:"a b", __current__:"/p?x=1&y=a%20b", __page__:"/p"}. Tokens
					// without "=", or with an empty key or value, are skipped, and a repeated key
					// keeps its last value.
					if (!LangUtils.isEmpty(query)) {
						query = query.replaceAll("&amp;", "&");
						String[] tokens = PARAMETER_SEPARATOR.split(query);
						int i;
						String token;
						int index;
						for (i = 0; i < tokens.length; i++) {
							token = tokens[i];
							index = token.indexOf("=");
							// Text after "#" in a token is stored as __anchor__ and cut off the
							// value.
							int sharpIndex = token.indexOf("#");
							if (sharpIndex != -1) {
								dict.put("__anchor__", token.substring(sharpIndex + 1));
							}
							if (index != -1) {
								String key = token.substring(0, index);
								String value;
								if (sharpIndex == -1) {
									value = token.substring(index + 1);
								} else {
									value = token.substring(index + 1, sharpIndex);
								}
								if (!LangUtils.isEmpty(key) && !LangUtils.isEmpty(value)) {
									dict.put(key, Uri.decode(value));
								}
							}
						}
						dict.put("__current__", path + "?" + query);
					} else {
						dict.put("__current__", path);
					}
					dict.put("__page__", path);
					papayaScript.setRequestJson(dict.toString());
				}
			} catch (JSONException e) {
				LogUtils.w("Failed to parse page url: " + e);
			}
			// fireStartLoad runs before the request starts, so the delegate hears of the start
			// even if the fetch fails at once.
			loadFromString = false;
			fireStartLoad(url);
			pageRequest = new PageRequest(url, requireSid);
			pageRequest.setDelegate(this);
			pageRequest.start();
		}
	}

	/**
	 * Passes the orientation value to the page's changeorientation function, if it defines one.
	 */
	public void changeOrientation(int orientation) {
		noWarnCallJS("changeorientation", "changeorientation(" + orientation + ")");
	}

	public int getOrientation() {
		return ViewUtils.getOrientation(getOwnerActivity());
	}

	// ----------------------------------------------------------------------
	// fire delegate methods
	// ----------------------------------------------------------------------

	public void fireStartLoad(@NonNull URL uri) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			// No favicon is known for a fetched page, so null is passed.
			delegate.onPageStarted(this, uri.toString(), null);
		}
	}

	public void fireLoadError(@NonNull URL uri, int statusCode, String descr) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			delegate.onReceivedError(this, statusCode, descr, uri.toString());
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public void onPageContentLoadFailed(@NonNull PageRequest request) {
		// Stale or cancelled requests are ignored; the delegate receives error code -1 with a null
		// description.
		if (request == pageRequest) {
			pageRequest = null;
			fireLoadError(request.getUrl(), -1, null);
		}
	}

	@Override
	public void onPageContentLoaded(@NonNull PageRequest request) {
		// The redirect URL wins over the requested URL as the base, so relative links in the
		// cache-rewritten HTML resolve against the final location. The load must happen on the
		// main thread, which assertMainThread checks.
		if (!closed) {
			this.pageName = pageRequest.getPageName();
			WebCache cache = CacheManager.getWebCache();
			String html = request.getPageContent();
			pageRequest = null;
			loadFromString = true;

			URL redirect = request.getRedirectUrl();
			if (redirect != null) {
				papayaURL = redirect;
			} else {
				papayaURL = request.getUrl();
			}
			this.startTime = System.currentTimeMillis();
			html = cache.createLocalRefHtml(html, papayaURL, true, requireSid);

			ViewUtils.assertMainThread();
			loadDataWithBaseURL(papayaURL.toString(), html, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Hook and base WebView funcionalities here
	 */

	private void setupHooks() {
		// Caching is off, JavaScript is on but cannot open windows automatically, and form data
		// and passwords are not saved. The bridge is registered as "Papaya", the window.Papaya
		// that script calls use.
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		this.defaultTitle = getContext().getString(RR.stringID("web_default_title"));

		WebSettings settings = this.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled(true);
		settings.setLightTouchEnabled(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setLoadsImagesAutomatically(true);
		this.setWebChromeClient(new MyWebChromeClient());

		this.setWebViewClient(new MyWebViewClient());

		papayaScript = new WebScript(this);
		this.addJavascriptInterface(papayaScript, "Papaya");

		// grab focus on touch down/up
		this.setOnTouchListener(new View.OnTouchListener() {

			// Takes focus on touch down and up, and returns false so the WebView still handles the
			// touch itself.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed in PPYWebView.onTouch");
				}
				return false;
			}
		});
	}

	/**
	 * Reset by each loadPapayaURL, so the debug script is injected at most once per loaded page.
	 */
	private boolean remoteDebugInjected = false;

	/**
	 * Builds a script element whose src is on REMOTE_DEBUG_SERVER and appends it to the page body;
	 * pages loaded as strings are skipped.
	 */
	public void enableRemoteDebug() {
		if (isLoadFromString()) {
			return;
		}
		if (LangUtils.isEmpty(REMOTE_DEBUG_SERVER)) {
			ViewUtils.showToast("REMOTE_DEBUG_SERVER is missing", Toast.LENGTH_LONG);
			return;
		}
		if (!remoteDebugInjected) {
			callJSFunc("(function(e){e.setAttribute('src','http://%s/target/target-script-min.js#anonymous');" + //
			        "document.getElementsByTagName('body')[0].appendChild(e);})(document.createElement('script'));",
			        REMOTE_DEBUG_SERVER);
			remoteDebugInjected = true;
		}
	}

	private final class MyWebChromeClient extends WebChromeClient {

		/**
		 * Logs each console message as a warning, with page name, source and line.
		 */
		public void addMessageToConsole(String message, int lineNumber, String sourceID) {
			String error = LangUtils.format("%s, JS error:%s, line %s; %s", pageName, sourceID, lineNumber, message);
			LogUtils.w(error);
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			addMessageToConsole(message, lineNumber, sourceID);
		}

	}

	private static final class MyWebViewClient extends WebViewClient {

		/**
		 * tel:, geo:0,0?q= and mailto: URLs return true, so the WebView does not load them. Any
		 * other URL is left to the delegate, and with no delegate, true is returned and the URL is
		 * not loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && (url.startsWith("tel:") || url.startsWith("geo:0,0?q=") || url.startsWith("mailto:"))) {
				return true;
			} else {
				PPYWebView webView = (PPYWebView) view;
				Delegate delegate = webView.getDelegate();
				if (delegate != null) {
					return delegate.shouldOverrideUrlLoading(webView, url);
				} else {
					LogUtils.w("webview shouldOverrideUrlLoading: delegate is null?");
					return true;
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PPYWebView webView = (PPYWebView) view;
			Delegate delegate = webView.getDelegate();
			if (delegate != null) {
				delegate.onPageStarted(webView, url, favicon);
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			final PPYWebView webView = (PPYWebView) view;
			final Delegate delegate = webView.getDelegate();
			if (delegate != null) {
				// notify the delegate after a short delay
				ViewUtils.postDelayed(new Runnable() {

					@Override
					public void run() {
						delegate.onPageFinished(webView, url);
					}

				}, 200);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			PPYWebView webView = (PPYWebView) view;
			Delegate delegate = webView.getDelegate();
			if (delegate != null) {
				delegate.onReceivedError(webView, errorCode, description, failingUrl);
			}
		}
	}

}
