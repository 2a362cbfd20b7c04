/*
 * Loads a web page's HTML and expands its include markers before handing the result to a delegate.
 * start() takes the page from the local page store or requests it over the network through
 * PageContentDelegate. analyzePageContent() then splits the text into literal segments and include
 * placeholders, and fetches any missing includes through SegmentDelegate. Once no include request
 * is pending, combineSegments() joins the segments and reports onPageContentLoaded. A failed page
 * fetch with no stored copy reports onPageContentLoadFailed instead.
 */
package com.jalvedex.web;

import android.net.Uri;

import com.jalvedex.CacheManager;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakReferenceDelegateContainer;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.ArrayList;

public class PageRequest extends WeakReferenceDelegateContainer<PageRequestDelegate> {
	/**
	 * Text between this prefix and SEG_INCLUDE_SUFFIX is the include name, so <!---include("x")-->
	 * names x; the prefix is 14 characters and the suffix 5.
	 */
	private static final String SEG_INCLUDE_PREFIX = "<!---include(\"";
	private static final String SEG_INCLUDE_SUFFIX = "\")-->";
	/**
	 * Closes a prefix that has no matching include suffix, so that span is handled as a comment.
	 */
	private static final String COMMENTS_END = "-->";
	
	private URL url;
	private boolean requireSid;
	
	// static page name
	private String pageName;
	// page content
	private String pageContent;
	// redirected URL
	private URL redirectUrl;

	// request for content
	private UrlRequest contentRequest;
	private PageContentDelegate contentDelegate;
	
	// parsed segment data and requests
	private ArrayList segments;
	/**
	 * Pending include fetches. The same IncludeRequest objects also sit in segments as
	 * placeholders among Strings, so each must be removed here and replaced or dropped there
	 * before combineSegments, which casts every segment to String.
	 */
	private ArrayList<UrlRequest> segmentRequests;
	/**
	 * One delegate is shared by all include requests of this page.
	 */
	private SegmentDelegate segmentDelegate;
	
	public PageRequest(@CheckForNull URL url, boolean requireSid) {
		this.url = url;
		this.requireSid = requireSid;
	}
	
	public URL getUrl() { return url; }
	public URL getRedirectUrl() { return redirectUrl; }
	public String getPageContent() { return pageContent; }
	public String getPageName() { return pageName; }

	/**
	 * Returns at once if content is already set or a request is in flight, so repeated calls start
	 * at most one load. A path such as /m/static_home gives index 2 and pageName static_home,
	 * which is read from the local page store when that is enabled. Local content is parsed
	 * synchronously here; network content is parsed in PageContentDelegate.
	 */
	public void start() {
		if (pageContent != null || contentRequest != null) return;
		
		String path = url.getPath();
		int index = path.indexOf("/static_");
		if (index != -1) { // static page
			pageName = path.substring(index + 1);
			if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
				pageContent = WebPageManager.getInstance().newPageContent(pageName, true);
			}
		}
		if (pageContent == null) { // no local content, need to load from net
			// use page URL only when page name is valid
			if (!LangUtils.isEmpty(pageName)) {
				// The page name is URI-encoded into the query next to the package identifier and
				// version.
				URL optimizeURL = WebUtils.createURL(LangUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d", 
						Uri.encode(pageName), PapayaConfig.PACKAGE_NAME, PapayaConfig.VERSION, "android_143", 0));
				if (optimizeURL != null) {
					contentRequest = new UrlRequest(optimizeURL, false);
				} else {
					LogUtils.e("page url is null " + pageName);
				}
			}
			// Falls back to the page's own URL when there is no page name or the misc/page URL
			// could not be built.
			if (contentRequest == null) {
				contentRequest = new UrlRequest(url, false);
			}
			contentRequest.setRequireSid(requireSid);
			contentDelegate = new PageContentDelegate();
			contentRequest.setDelegate(contentDelegate);
			contentRequest.start(true);
		} else {
			analyzePageContent();
		}
	}
	
	public void cancel() {
	}
	

	/**
	 * Scans pageContent left to right for include markers. For example, A<!---include("x")-->B
	 * gives index 1, name x and start 21, so segments become [A, x's content or its request, B].
	 * Includes found in the local page store are inlined at once; the others become IncludeRequest
	 * placeholders queued with CacheManager, and combineSegments then runs from SegmentDelegate.
	 * With nothing to fetch, it combines immediately.
	 */
	protected void analyzePageContent() {
		if (pageContent == null) return;
		
		segments = new ArrayList();
		segmentRequests = new ArrayList<UrlRequest>();
		segmentDelegate = new SegmentDelegate();
		WebPageManager pageManager = WebPageManager.getInstance();
		boolean error = false;
		int index = 0, start = 0, end = 0;
		do {
			index = pageContent.indexOf(SEG_INCLUDE_PREFIX, end);
			if (index != -1) {
				// The suffix search starts at this prefix so the suffix belongs to it; the next
				// prefix search then resumes from this suffix position.
				end = pageContent.indexOf(SEG_INCLUDE_SUFFIX, index);
				if (end != -1) {
					segments.add(pageContent.substring(start, index));
					start = end + SEG_INCLUDE_SUFFIX.length();
					String name = pageContent.substring(index + SEG_INCLUDE_PREFIX.length(), end);
					String includeContent = pageManager.newPageContent(name, true);
					if (includeContent != null) { // local include content 
						segments.add(includeContent);
					} else { // need to load from net
						IncludeRequest segmentRequest = new IncludeRequest(name);
						segmentRequest.setDelegate(segmentDelegate);
						segmentRequest.setRequireSid(requireSid);
						segments.add(segmentRequest);
						segmentRequests.add(segmentRequest);
					}
				} else { // check comments
					// A prefix with no include suffix is treated as a plain comment ending at the
					// next -->, and everything from the prefix through that --> is left out of the
					// output.
					end = pageContent.indexOf(COMMENTS_END, index);
					if (end != -1) {
						segments.add(pageContent.substring(start, index));
						end += COMMENTS_END.length();
						start = end;
					} else { // unpaired <!-- and -->
						// With no --> at all, parsing stops; the tail from start is still appended
						// below, so the unmatched marker stays in the page text.
						error = true;
					}
				}
			}
		} while (index != -1 && !error);
		if (error) {
			LogUtils.e("Failed to parse include syntax: " + url);
		}
		// start only moves past a consumed marker, so 0 means none was consumed and the page is
		// kept whole.
		if (start == 0) { // no segments
			segments.add(pageContent);
		} else if (start < pageContent.length()) {
			segments.add(pageContent.substring(start, pageContent.length()));
		}
		if (segmentRequests.isEmpty()) {
			combineSegments();
		} else {
			CacheManager.insertRequests(segmentRequests);
		}
	}
	
	protected void parseRequires() {
	}
	
	/**
	 * Does nothing but warn while any include is unresolved. It sums the segment lengths first so
	 * the builder is sized once. It then notifies the delegate on the main thread, posting there
	 * when called from a network callback thread.
	 */
	protected void combineSegments() {
		if (!segmentRequests.isEmpty()) {
			LogUtils.w("segment requests are not empty: " + segmentRequests);
			return;
		}
		if (segments.size() == 1) { // simple page
			pageContent = (String)segments.get(0);
		} else { // page parsed to segments and include
			int length = 0;
			for (int i = 0; i < segments.size(); i++) {
				Object seg = segments.get(i);
				length += ((String)seg).length();
			}
			StringBuilder builder = LangUtils.acquireStringBuilder(length);
			for (int i = 0; i < segments.size(); i++) {
				builder.append((String)segments.get(i));
			}
			pageContent = LangUtils.releaseStringBuilder(builder);
		}
		if (ViewUtils.isMainThread()) {
			PageRequestDelegate dg = getDelegate();
			if (dg != null) dg.onPageContentLoaded(this);
		} else {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					PageRequestDelegate dg = getDelegate();
					if (dg != null) dg.onPageContentLoaded(PageRequest.this);
				}
			});
		}
	}
	
	private final class SegmentDelegate implements UrlConnection.Delegate {

		@Override
		public void connectionFailed(@CheckForNull UrlConnection connection, int responseCode) {
			// Both callbacks lock segmentRequests because include fetches can complete on
			// different threads, so removal, segment replacement and the emptiness check happen as
			// one step.
			synchronized (segmentRequests) { // multi-thread
				if (connection != null) {
					IncludeRequest segmentRequest = (IncludeRequest)connection.getRequest();
					segmentRequests.remove(segmentRequest);
					int index = segments.indexOf(segmentRequest);
					if (index != -1) {
						// On a failed fetch, the stored copy of the include is used. If there is
						// none, the placeholder is dropped so combineSegments never meets a
						// non-String.
						String includeContent = WebPageManager.getInstance().newPageContent(segmentRequest.name, false);
						if (LangUtils.isEmpty(includeContent)) { // can not load include page
							segments.remove(segmentRequest);
						} else {
							segments.set(index, includeContent);
						}
					} else {
						LogUtils.w("Can't find segment: " + segmentRequest);
					}
					LogUtils.w("Failed to load include segment: " + segmentRequest.getUrl());
				}
				// This check also runs when connection is null, so such a callback can still
				// finish the page once nothing is pending.
				if (segmentRequests.isEmpty()) {
					combineSegments();
				}
			}
		}

		@Override
		public void connectionFinished(@CheckForNull UrlConnection connection) {
			synchronized (segmentRequests) { // multi-thread
				if (connection != null) {
					IncludeRequest segmentRequest = (IncludeRequest)connection.getRequest();
					segmentRequests.remove(segmentRequest);
					int index = segments.indexOf(segmentRequest);
					if (index != -1) {
						String includeContent = LangUtils.utf8String(connection.getData(), "");
						// Fetched includes are saved to the local page store only when it is
						// enabled and the body is non-empty; an empty body still replaces the
						// placeholder.
						if (PapayaConfig.ENABLE_LOCAL_PAGE_DB && !LangUtils.isEmpty(includeContent)) {
							WebPageManager.getInstance().savePage(segmentRequest.name, includeContent);
						}
						segments.set(index, includeContent);
					} else {
						LogUtils.w("Can't find segment: " + segmentRequest);
					}
				}
				if (segmentRequests.isEmpty()) {
					combineSegments();
				}
			}
		}
	 }
	
	/**
	 * Handles the main page fetch. Both callbacks clear contentRequest, so start()'s in-flight
	 * guard no longer depends on it.
	 */
	private final class PageContentDelegate implements UrlConnection.Delegate {
		 public void connectionFailed(UrlConnection connection, int responseCode) {
			 contentRequest = null;
			 contentDelegate = null;
			 // On network failure the stored copy of a named page is used, ignoring the local page
			 // store setting.
			 pageContent = pageName == null ? null : WebPageManager.getInstance().newPageContent(pageName, false);
			 if (LangUtils.isEmpty(pageContent)) {
				 ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						PageRequestDelegate dg = getDelegate();
						if (dg != null) dg.onPageContentLoadFailed(PageRequest.this);
					}
				});
			 } else {
				 analyzePageContent();
			 }
		 }
		 
		 public void connectionFinished(UrlConnection connection) {
			 contentRequest = null;
			 contentDelegate = null;
			 pageContent = LangUtils.utf8String(connection.getData(), "");
			 // Only static_ pages with non-empty content are written back to the local store.
			 if (PapayaConfig.ENABLE_LOCAL_PAGE_DB && pageName != null && pageName.startsWith("static_") && !LangUtils.isEmpty(pageContent)) {
				 WebPageManager.getInstance().savePage(pageName, pageContent);
			 }
			 // Kept so callers can read the final location through getRedirectUrl().
			 redirectUrl = connection.getRedirectUrl();
			 analyzePageContent();
		 }
	 }
	
	/**
	 * Fetches one named include through the misc/include endpoint. The name is kept so the
	 * callbacks can look up its stored copy and save the result. The request is still built and
	 * marked non-cacheable when the URL could not be created; that case is only logged.
	 */
	private static final class IncludeRequest extends UrlRequest {
		String name;

		public IncludeRequest(String name) {
			this.name = name;
			URL includeURL = WebUtils.createURL(LangUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d", 
					Uri.encode(name), PapayaConfig.PACKAGE_NAME, PapayaConfig.VERSION, "android_143", 0));
			if (includeURL == null) {
				LogUtils.e("invalid include URL: " + name);
			}
			setUrl(includeURL);
			setCacheable(false);
		}
	}
}
