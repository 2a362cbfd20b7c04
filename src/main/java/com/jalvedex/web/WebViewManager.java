/*
 * Pools PPYWebView instances for WebViewControllers through one shared instance. getWebView first
 * reuses a free view already showing the requested URL. Failing that, it recycles the oldest free
 * view once the pool holds MAX_WEBVIEW views, and otherwise creates a new one. freeWebView moves a
 * view from the working list back to the free list. A static list of live controllers, kept by
 * onControllerCreated and onControllerClosed, lets freeWebViews(int, ...) ask controllers in
 * random order to release views. getWebView asserts the main thread; the freeViews and workViews
 * lists use no locking.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class WebViewManager implements Clearable {
    /**
     * Used as the initial list capacity and as the pool-size threshold in getWebView.
     */
    public static final int MAX_WEBVIEW = 8;
    @NonNull
    private static WebViewManager ourInstance = new WebViewManager();
    @NonNull
    private static final ArrayList<WebViewController> S_CONTROLLERS = new ArrayList<WebViewController>(MAX_WEBVIEW);

    @NonNull
    private ArrayList<PPYWebView> freeViews;
    @NonNull
    private ArrayList<PPYWebView> workViews;

    @NonNull
    public static WebViewManager getInstance() {
        return ourInstance;
    }

    private WebViewManager() {
        freeViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
        workViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
    }

    public synchronized void onControllerCreated(@NonNull WebViewController controller) {
        S_CONTROLLERS.add(controller);
    }

    public synchronized void onControllerClosed(@NonNull WebViewController controller) {
        S_CONTROLLERS.remove(controller);
    }

    /**
     * Asks each registered controller, in registration order, to open its initial URL.
     */
    public synchronized void startAllControllers() {
        for (int i = 0; i < S_CONTROLLERS.size(); i++) {
            WebViewController controller = S_CONTROLLERS.get(i);
            controller.openInitUrlIfPossible();
        }
    }

    /**
     * Returns the count freed by controllers other than exceptView. A count of 0 returns 0 at
     * once, and a negative count means no limit. For count 2 where the others free 1, exceptView
     * is asked for 1 with the flag true, and its result is not added to the return value.
     */
    public static int freeWebViews(int count, @CheckForNull WebViewController exceptView) {
        int expect = count;
        if (expect == 0)
            return count;
        else if (expect < 0)
            expect = Integer.MAX_VALUE;

        int freeCount = 0;
        synchronized (WebViewController.class) {
            int size = S_CONTROLLERS.size();
            if (size > 0) {
                ArrayList<Integer> indexes = new ArrayList<Integer>();
                for (int i = 0; i < size; i++)
                    indexes.add(i);
                // The shuffled indexes spread releases across controllers instead of always
                // draining the first one registered.
                Collections.shuffle(indexes);

                for (int i = 0; i < size; i++) {
                    if (freeCount >= expect)
                        break;
                    WebViewController controller = S_CONTROLLERS.get(indexes.get(i));
                    if (controller != exceptView)
                        freeCount += controller.forceFreeWebViews(expect - freeCount, false);
                }

                if (freeCount < expect && exceptView != null)
                    exceptView.forceFreeWebViews(expect - freeCount, true);
            }
        }
        return freeCount;
    }

    @CheckForNull
    public PPYWebView getWebView(@NonNull WebViewController controller) {
        return getWebView(controller, null, null);
    }

    @NonNull
    public PPYWebView getWebView(@NonNull WebViewController controller, URL reuseURL, @CheckForNull Holder<Boolean> retReuse) {
        ViewUtils.assertMainThread();

        if (retReuse != null) {
            retReuse.value = Boolean.FALSE;
        }

        PPYWebView webView = null;
        // More than MAX_WEBVIEW working views, i.e. nine or more, triggers a request to free one
        // view, asking the requesting controller last.
        if (workViews.size() > MAX_WEBVIEW) {
            freeWebViews(1, controller);
        }

        int index = findReuseWebViewIndex(controller, reuseURL);
        if (index >= 0) {
            webView = freeViews.remove(index);
            if (retReuse != null) {
                retReuse.value = Boolean.TRUE;
            }
        } else if (!freeViews.isEmpty()) {
            // Without a URL match, a free view is taken only when the pool is full. For example, 3
            // free plus 5 working equals 8, so freeViews[0], the earliest freed, is recycled;
            // below 8 a new view is made and the free views stay for URL reuse.
            if (freeViews.size() + workViews.size() >= MAX_WEBVIEW) {
                webView = freeViews.remove(0);
            }
        }
        if (webView == null) {
            webView = new PPYWebView(Papaya.getApplicationContext());
        }

        // Reused and new views alike are tracked as working and configured by the requesting
        // controller.
        workViews.add(webView);
        controller.configWebView(webView);
        return webView;
    }

    /**
     * Hides the view and unlinks its controller and delegate. Only a view still attached to a
     * parent returns to the pool; a detached view is closed instead. A pooled view that is not
     * reusable has its script session state cleared.
     */
    public void freeWebView(@CheckForNull PPYWebView webView) {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            webView.setController(null);
            webView.setDelegate(null);

            workViews.remove(webView);
            if (webView.getParent() != null) {
                freeViews.add(webView);
                if (!webView.isReusable()) {
                    webView.getPapayaScript().clearSessionState();
                }
            } else {
                webView.close();
            }
        }
    }

    /**
     * Destroys only the pooled free views: each is detached, gets the webdestroyed() script call,
     * and is closed; working views are untouched.
     */
    public void freeWebViews() {
        for (int i = 0; i < freeViews.size(); i++) {
            PPYWebView webView = freeViews.get(i);
            ViewUtils.removeFromSuperView(webView);
            webView.noWarnCallJS("webdestroyed", "webdestroyed();");
            webView.close();
        }
        freeViews.clear();
    }

    @Override
    public void clear() {
        try {
            freeWebViews();
            // Working views are only forgotten here, not closed.
            workViews.clear();
        } catch (Exception e) {
            LogUtils.w(e, "Failed to clear webviews");
        }
    }

    /**
     * Returns the first free view loaded from a URL, not a string, whose URL text equals url, or
     * -1 if url is null or none match. A view last used by no controller or by this one must be
     * reusable; a view last used by another controller must be globally reusable.
     */
    public int findReuseWebViewIndex(WebViewController controller, @CheckForNull URL url) {
        int ret = -1;
        if (url != null) {
            String urlString = url.toString();
            for (int i = 0; i < freeViews.size(); i++) {
                PPYWebView webView = freeViews.get(i);
                if (webView.getLastController() == null || webView.getLastController() == controller) {
                    if (webView.isReusable()) {
                        if (!webView.isLoadFromString() && webView.getPapayaURL() != null && urlString.equals(webView.getPapayaURL().toString())) {
                            ret = i;
                            break;
                        }
                    }
                } else if (webView.isGlobalReusable()) {
                    if (!webView.isLoadFromString() && webView.getPapayaURL() != null && urlString.equals(webView.getPapayaURL().toString())) {
                        ret = i;
                        break;
                    }
                }
            }
        }
        return ret;
    }

}
