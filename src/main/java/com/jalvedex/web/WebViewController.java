package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.AddFromContactActivity;
import com.jalvedex.chat.ContactManagerWrapper;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.location.PPYLocationOverlay;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.AdWrapperView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Web-view lifecycle, connection and data-state callbacks all arrive on this one object, so each
 * handler works on the same history stack and top page.
 */
public class WebViewController extends WeakActivityContainer<Activity>
        implements PPYWebView.Delegate, PhotoHelper.Delegate, PicasaHelper.Delegate, PotpConnectionDelegate, DataStateMonitor, MainThreadCallback {
    protected Context ctx;
    protected RelativeLayout contentLayout;
    protected String initUrl;
    protected URL initURL;
    protected FrameLayout webContentView;
    protected MaskLoadingView loadingView;
    /**
     * Page stack ordered oldest first. The last entry is the visible page, and an entry may hold a
     * freed web view that is reopened from its URL later.
     */
    protected LinkedList<WebHistory> histories = new LinkedList<WebHistory>();
    /**
     * Animation code set by handlePapayaUrl: 0 none, 1 right, 2 left, 3 bottom, 4 top, 5 new page,
     * 6 back, 7 refresh. It persists between calls and is read by openURL.
     */
    protected int pageAnimation = 0;
    /**
     * URL from the last load error, kept so the retry button in showLoadErrorInUIThread can load
     * it again.
     */
    protected String failedUrl;
    /**
     * Chooses between the error dialog with a retry button and the one with only a close button.
     */
    protected boolean supportReload = false;
    protected PhotoHelper photoHelper;
    protected PicasaHelper picasaHelper;
    /**
     * When true, openInitUrlIfPossible waits for a logged-in session. The value is also handed to
     * each web view in configWebView.
     */
    protected boolean requireSid = true;
    WebUIHelper uiHelper;
    AdWrapperView adView = null;
    protected int pressmenucnt = 0;
    protected boolean pressmenu = false;
    /**
     * In-memory databases keyed by id, filled lazily by openDatabase and all closed in close.
     */
    private HashMap<String, Database> databases = new HashMap<String, Database>();
    PPYLocationOverlay overlay;

    /**
     * ctx may be null. An owner activity is recorded only when ctx is an Activity, so dialog and
     * activity-launching actions do nothing otherwise. The registrations made here must be matched
     * by close.
     */
    public WebViewController(@CheckForNull Context ctx, @CheckForNull String initUrl) {
        this.ctx = ctx;
        if (this.ctx instanceof Activity) {
            setOwnerActivity((Activity) this.ctx);
        }
        contentLayout = new RelativeLayout(ctx);
        contentLayout.setBackgroundColor(0xFFFFFFFF);
        this.initUrl = initUrl;
        // Parsed form of initUrl. openURL uses it to slip the start page beneath the first page
        // opened when the two differ.
        this.initURL = WebUtils.createURL(this.initUrl);
        setupViews();
        uiHelper = new WebUIHelper();
        WebViewManager.getInstance().onControllerCreated(this);
        if (Papaya.papaya != null) {
            Papaya.papaya.addConnectionDelegate(this);
        }
        if (Session.SELF_CARD != null) {
            Session.SELF_CARD.registerMonitor(this);
        }
    }

    /**
     * Builds the two full-size layers. The web container is added first and the loading mask
     * second, so the mask is drawn above the pages.
     */
    protected void setupViews() {
        photoHelper = new PhotoHelper(ctx);
        photoHelper.setDelegate(this);
        picasaHelper = new PicasaHelper(ctx);
        picasaHelper.setDelegate(this);

        webContentView = new FrameLayout(ctx);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contentLayout.addView(webContentView, layoutParams);

        loadingView = new MaskLoadingView(ctx, 1, 0);
        loadingView.setVisibility(View.GONE);
        contentLayout.addView(loadingView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    public @CheckForNull PPYWebView getTopWebView() {
        // Returns null for an empty stack, and also when the top entry's view has been freed.
        return !histories.isEmpty() ? histories.getLast().getWebView() : null;
    }

    public WebUIHelper getUIHelper() {
        return uiHelper;
    }

    public Context getContext() {
        return ctx;
    }

    public boolean isSupportReload() {
        return supportReload;
    }

    public void setSupportReload(boolean supportReload) {
        this.supportReload = supportReload;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    public LinkedList<WebHistory> getHistories() {
        return histories;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public ViewGroup getWebContentView() {
        return webContentView;
    }

    /**
     * Treats the string as a link from no page. A non-papaya URL therefore becomes a "slideno"
     * request that replaces the top page, resolved against the default web URL.
     */
    public void openUrl(@CheckForNull String url) {
        if (LangUtils.isEmpty(url)) {
            LogUtils.i("skip null url in openUrl");
        } else  {
            shouldOverrideUrlLoading(null, url);
        }
    }

    /**
     * Pushes or replaces the top page. shouldReuse is false only for a refresh request coming from
     * handlePapayaUrl.
     */
    protected void openURL(@CheckForNull URL url, boolean shouldReuse) {
        if (url != null) {
            if (!histories.isEmpty()) {
                // A new page or back animation keeps the old top page, only hidden, so a later
                // slideback can show it again. Every other animation frees and drops the old top,
                // so the new page replaces it.
                if (pageAnimation==5 || pageAnimation==6) { // 5: new page, 6: slide back
                    histories.getLast().hideWebView();
                } else {
                    histories.getLast().freeWebView();
                    histories.removeLast();
                }
            } else {
                // First page on an empty stack. If it is not the start page, a view-less entry for
                // initURL goes underneath so back returns to it. Example: initURL home, url
                // settings gives [home, settings].
                if (initURL != null && !WebUtils.urlEquals(initURL, url)) {
                    WebHistory h = new WebHistory(initURL, null);
                    histories.addLast(h);
                }
            }

            WebHistory h = new WebHistory(url, null);
            // The result says whether an existing view was reused. A reused view gets its
            // post-processing here, since for a loading page webViewPostProcess runs from
            // onPageFinished instead.
            boolean reuse = h.openWebView(this, url, shouldReuse);
            histories.addLast(h);
            ViewUtils.addView(webContentView, h.getWebView(), true);

            updateActivityTitle(h.getWebView());
            if (reuse) {
                webViewPostProcess(getTopWebView(), false);
            }
        }
    }

    /**
     * If the top page still has a view, it is told it reappeared. If the view was freed, for
     * example by forceFreeWebViews, it is reopened from its URL. With no pages at all, the start
     * page is tried.
     */
    public void onResume() {
        try {
            if (!histories.isEmpty()) {
                WebHistory last = histories.getLast();
                PPYWebView v = last.getWebView();
                if (v != null) {
                    v.noWarnCallJS("webappeared", "webappeared(false);");
                } else {
                    last.openWebView(this, last.getURL(), true);
                }
            } else {
                openInitUrlIfPossible();
            }
            PPYLocationListener.getInstance().resume(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onResume");
        }
    }

    /**
     * Pauses location updates rather than unregistering, so onResume can resume the same listener.
     */
    public void onPause() {
        try {
            if (!histories.isEmpty()) {
                WebHistory last = histories.getLast();
                PPYWebView v = last.getWebView();
                if (v != null) {
                    v.noWarnCallJS("webdisappeared", "webdisappeared();");
                }
            }
            stopLocation(false);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onPause");
        }
    }

    /**
     * Returns whether the press was consumed. A "leftbtn" action in the top page's title context
     * takes precedence and is run as JavaScript. Otherwise the page slides back, and false is
     * returned when only one page remains or there is no top view.
     */
    public boolean onBackClicked() {
        boolean ret = true;
        PPYWebView view = getTopWebView();
        if (view != null) {
            String action = WebUtils.getJsonString(WebUtils.getJsonObject(histories.getLast().getTitleCtx(), "leftbtn"), "action");
            if (LangUtils.isEmpty(action)) {
                if (histories.size() > 1) {
                    shouldOverrideUrlLoading(view, "papaya://slideback");
                } else {
                    ret = false;
                }
            } else {
                view.callJS(action);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    protected void showLoadingInUIThread(@CheckForNull String msg) {
        try {
            // shown first, since becoming visible resets the text
            loadingView.setVisibility(View.VISIBLE);
            // A null message leaves the mask's default text in place.
            if (msg != null) {
                loadingView.getLoadingView().getTextView().setText(msg);
            }
        } catch (Exception e) {
            LogUtils.w("show loading e:%s", e.toString());
        }
    }

    protected void showLoading() {
        showLoading(null);
    }

    public void showLoading(@CheckForNull final String msg) {
        // Runs the view change directly on the main thread, or posts it there from any other
        // thread.
        if (ViewUtils.isMainThread()) {
            showLoadingInUIThread(msg);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    showLoadingInUIThread(msg);
                }
            });
        }
    }

    public void hideLoading() {
        // Same thread dispatch as showLoading.
        if (ViewUtils.isMainThread()) {
            hideLoadingInUIThread();
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    hideLoadingInUIThread();
                }
            });
        }
    }

    protected void hideLoadingInUIThread() {
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to hide loadingView");
        }
    }

    protected void showLoadErrorInUIThread() {
        Activity activity = getOwnerActivity();
        // Without an owner activity no dialog is shown and the error is dropped silently.
        if (activity != null) {
            if (supportReload) {
                new CustomDialog.Builder(activity).setTitle(RR.stringID("error"))
                        .setMessage(RR.stringID("fail_load_page"))
                        .setCancelable(false)
                        .setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(RR.stringID("retry"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The failed URL is resolved against the top page's current URL
                                // and cleared after one retry. When it is already null, retry only
                                // dismisses the dialog.
                                if (failedUrl != null) {
                                    PPYWebView view = getTopWebView();
                                    if (view != null) {
                                        view.loadPapayaURL(WebUtils.createURL(failedUrl, view.getPapayaURL()));
                                    }
                                    failedUrl = null;
                                }
                            }
                        }).show();
            } else {
                new CustomDialog.Builder(activity).setMessage(RR.stringID("fail_load_page")).setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    protected void showLoadError() {
        // Always posted, even from the main thread, so the dialog is built after the current
        // callback returns.
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                showLoadErrorInUIThread();
            }
        });
    }

    public void resumeMylocation() {
    }

    public boolean canStartGPS() {
        // Only the network location provider is checked, not the GPS provider.
        LocationManager service = (LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return networkEnabled;
    }

    public void stopLocation(boolean unregister) {
        // true removes this controller from the location listener, while false only pauses it.
        if (unregister) {
            PPYLocationListener.getInstance().unregister(this);
        } else {
            PPYLocationListener.getInstance().pause(this);
        }
    }

    public void hideMap() {
    }

    /**
     * Common finishing step after a page change. loadWeb is true after a real load and false when
     * a reused view was shown again. Location is unregistered on every page switch.
     */
    protected void webViewPostProcess(PPYWebView webView, boolean loadWeb) {

        stopLocation(true);

        hideLoading();
        if (webView != null) {
            WebViewController c = webView.getController();
            if (c != null) {
                // Removes the ad view of the controller that owns this web view, which may be a
                // different controller.
                ViewUtils.removeFromSuperView(c.adView);
            }

            if (loadWeb) {
                webView.noWarnCallJS("webloaded", "webloaded()");
                webView.noWarnCallJS("webappeared", "webappeared(true)");
            } else {
                webView.noWarnCallJS("webappeared", "webappeared(false)");
            }

            if (webView.getPageName() != null) {
                GATrackWrapper.trackPageView(webView.getPageName());
            }
        }
        // Counted even when webView is null.
        FlurryWrapper.pageView();
    }

    protected void handlePapayaUrl(@CheckForNull PPYWebView webView, @CheckForNull String action, @CheckForNull String jsonVar, @CheckForNull String relativeUrlString, URL baseUri) {
        // Null action and URL become empty strings, so the string comparisons below cannot fail on
        // null.
        if (action == null) {
            action = "";
        }
        if (relativeUrlString == null) {
            relativeUrlString = "";
        }

        if (action.startsWith("slide")) {
            // The animation is updated only for slideback or when a target URL is present. Any
            // other slide action with an empty URL keeps the previous pageAnimation.
            if ("slideback".equals(action) || !LangUtils.isEmpty(relativeUrlString)) {
                pageAnimation = 0;
                if (action.equals("slidetoright")) {
                    pageAnimation = 1;
                } else if (action.equals("slidetoleft")) {
                    pageAnimation = 2;
                } else if (action.equals("slidetotop")) {
                    pageAnimation = 4;
                } else if (action.equals("slidetobottom")) {
                    pageAnimation = 3;
                } else if (action.equals("slidenewpage")) {
                    pageAnimation = 5;
                } else if (action.equals("slideback")) {
                    pageAnimation = 6;
                } else if (action.startsWith("sliderefresh")) {
                    pageAnimation = 7;
                } else if (action.startsWith("slideno")) {
                    pageAnimation = 0;
                }
            }

            // A request coming from a page that is not on top cannot replace or refresh the top,
            // so refresh and no-animation requests become a new-page push. A back request from
            // such a page is ignored. Example: a hidden page sends "slideno" and gets
            // pageAnimation 5, so the top stays underneath.
            if (webView != null && getTopWebView() != null) {
                if (webView != getTopWebView()) {
                    if (pageAnimation == 7 || pageAnimation == 0) {
                        pageAnimation = 5;
                    } else if (pageAnimation == 6) {
                        LogUtils.w("Skip slide back request: %s, %s", webView, getTopWebView());
                        return;
                    }
                }
            }

            // Every animation except back opens the target URL, resolved against baseUri.
            if (pageAnimation != 6) {
                URL target = WebUtils.createURL(relativeUrlString, baseUri);
                openURL(target, pageAnimation != 7);
            } else {
                // Back pops and frees the top entry, then reopens the entry below it with no new
                // URL and re-adds its view to the container.
                if (histories.size() > 1) {
                    histories.getLast().freeWebView();
                    histories.removeLast();
                    WebHistory h = histories.getLast();
                    boolean reuse = h.openWebView(this, null, true);
                    ViewUtils.addView(webContentView, h.getWebView(), true);
                    updateActivityTitle(h.getWebView());
                    if (reuse) {
                        webViewPostProcess(getTopWebView(), false);
                    }
                } else {
                    LogUtils.w("incorrect history size %d", histories.size());
                }
            }
        } else if ("ajax".equals(action)) {
            LogUtils.e("ajax is deprecated");
            PPYActivityManager.showInfo("ajax is deprecated");
        } else if ("changehp".equals(action)) {
            Activity a = getOwnerActivity();
            if (a != null) {
                new CustomDialog.Builder(a).setTitle(RR.stringID("web_hp_title"))
                        .setItems(new CharSequence[]{Papaya.getString(RR.stringID("web_hp_camera")), Papaya.getString(RR.stringID("web_hp_pictures"))}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Activity a = getOwnerActivity();
                                if (which==0) {
                                    // Request codes 1 and 2 (and 3 to 6 below) tell apart the
                                    // results delivered to the owner activity.
                                    ViewUtils.startCameraActivity(a, 1);
                                } else if (which==1) {
                                    ViewUtils.startGalleryActivity(a, 2);
                                }
                            }
                        }).show();
            }
        }else if ("uploadphoto".equals(action)) {
            Activity a = getOwnerActivity();
            if (a != null) {
                new CustomDialog.Builder(a).setTitle(RR.stringID("web_up_photo_title"))
                        .setItems(new CharSequence[]{Papaya.getString(RR.stringID("web_up_photo_camera")), Papaya.getString(RR.stringID("web_up_photo_pictures"))}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Activity a = getOwnerActivity();
                                if (a != null) {
                                    if (which==0) {
                                        ViewUtils.startCameraActivity(a, 3);
                                    } else if (which==1) {
                                        a.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
                                    }
                                }
                            }
                        }).show();
            }
        } else if("savetoalbum".equals(action)){
            // A result of 1 or -1 is reported to the page right away. Any other value sends
            // nothing here, and onPhotoSaved also reports results for the top page. jsonVar is
            // escaped because it goes inside a single-quoted JavaScript string.
            int ret = photoHelper.saveToPictures(relativeUrlString, webView.getPapayaURL(),jsonVar);
            if(ret == 1){
                webView.callJS(LangUtils.format("photosaved(%d, '%s')", 1, escapeJsString(jsonVar)));
            }else if(ret == -1){
                webView.callJS(LangUtils.format("photosaved(%d, '%s')", 0, escapeJsString(jsonVar)));
            }
        } else if("uploadtopicasa".equals(action)){
            // Same result handling as savetoalbum, reported through the picasaupload callback.
            int ret = picasaHelper.uploadToPicasa(relativeUrlString, webView.getPapayaURL(),jsonVar);
            if(ret == 1){
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, '%s')", 1, escapeJsString(jsonVar)));
            }else if(ret == -1){
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, '%s')", 0, escapeJsString(jsonVar)));
            }
        } else if("createselector".equals(action)){
            LogUtils.w("createselector is deprecated");
            if(webView!=null){
                // jsonVar is inserted as the argument expression itself, not as a quoted string.
                webView.callJS(LangUtils.format("window.Papaya.selectorShow_(%s)", jsonVar));
            }
        } else if ("createdatepicker".equals(action)) {
            LogUtils.w("createdatepicker is deprecated");
            if(webView!=null){
                webView.callJS(LangUtils.format("window.Papaya.datePickerShow_(%s)", jsonVar));
            }
        } else if("showpictures".equals(action)) {
            if (webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.picturesShow_(%s)", jsonVar));
            }
        } else if("showalert".equals(action)) {
            if (webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.alertShow_(%s)", jsonVar));
            }
        } else if("synccontactsimport".equals(action)) {
            ContactManagerWrapper.getContactManager().importContacts();
        } else if ("synccontactsexport".equals(action)) {
            ContactManagerWrapper.getContactManager().exportContacts();
        } else if ("synccontactsmerge".equals(action)) {
            ContactManagerWrapper.getContactManager().mergeContacts();
        } else if ("startchat".equals(action)) {
            // The query part of the link carries the user id.
            int userId = LangUtils.intValue(relativeUrlString);
            Papaya.getSession().startChat(userId, 0, 0);
        } else if ("showmultiplelineinput".equals(action)) {
            if (webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.multipleLineInputShow_(%s)", jsonVar));
            }
        } else if ("showaddressbook".equals(action)) {
            Activity activity = getOwnerActivity();
            if (activity != null) {
                Intent intent = new Intent(Papaya.getApplicationContext(), AddFromContactActivity.class);
                PPYActivityManager.startActivityForResult(activity, intent, 5);
            }
        } else if ("switchtab".equals(action)) {
            PPYActivityManager.openPRIALink(getOwnerActivity(), relativeUrlString, jsonVar);
        } else if ("showcountry".equals(action)) {
            Activity activity = getOwnerActivity();
            if (activity != null) {
                activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class).putExtra("action", jsonVar), 6);
            }
        } else if ("clearcache".equals(action)) {
            CacheManager.clearCaches();
        } else if ("papayalogout".equals(action)) {
            Papaya.getSession().logout();
            // Logout runs first, and the quit is posted to run afterwards on the handler thread.
            ViewUtils.runInHandlerThreadDelay(new Runnable() {
                public void run() {
                    Papaya.quit();
                }
            });
        } else if ("showchatgroupinvite".equals(action)) {
            LogUtils.e("showchatgroupinvite is deprecated");
        } else if ("openMarket".equals(action)) {
            ViewUtils.openExternalUri(getOwnerActivity(), relativeUrlString);
        } else if("go".equals(action)){
            PPYActivityManager.openPRIALink(getOwnerActivity(), relativeUrlString, jsonVar);
        } else if (Papaya.getWebGameBridge().handlePapayaUrl(this, webView, action, jsonVar, relativeUrlString, baseUri)) {
            // Success
        } else {
            LogUtils.w("unknown papaya uri %s %s, %s, %s", action, jsonVar, relativeUrlString, baseUri);
        }
    }

    public void showMap(int x, int y, int w, int h) {
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onOrientationChanged(int orientation) {
        PPYWebView webView = getTopWebView();
        if (webView != null) {
            webView.changeOrientation(orientation);
        }
    }

    /**
     * The title comes from the top history entry, not from the passed view. An empty title falls
     * back to the app label.
     */
    public void updateActivityTitle(PPYWebView view) {
        Activity activity = getOwnerActivity();
        if (activity != null && !histories.isEmpty()) {
            CharSequence title = histories.getLast().getTitle();
            activity.setTitle(LangUtils.isEmpty(title) ? PapayaConfig.APP_LABEL : title);
        }
    }

    public void onPhotoSaved(URL photoUri, URL baseUri, String photoId, boolean result) {
        PPYWebView webView = getTopWebView();
        // The URL objects are compared by identity, so a result arriving after the top page has
        // navigated to a new URL object is dropped.
        if (webView != null && baseUri==webView.getPapayaURL()) {
            webView.callJS(LangUtils.format("photosaved(%d, '%s')", result ? 1 : 0, escapeJsString(photoId)));
        }
    }

    public void onPhotoPicasa(URL photoUri, URL baseUri, String photoId, boolean result) {
        PPYWebView webView = getTopWebView();
        if (webView != null && baseUri==webView.getPapayaURL()) {
            webView.callJS(LangUtils.format("picasaupload(%d, '%s')", result ? 1 : 0, escapeJsString(photoId)));
        }
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // PPYWebView.Delegate methods //

    public void onWebLoaded(PPYWebView view) {
        // Refreshes the activity title when the view reports a load.
        updateActivityTitle(view);
    }

    public boolean shouldOverrideUrlLoading(PPYWebView view, String urlString) {
        URL currentURI = null;
        if (view != null) {
            currentURI = view.getPapayaURL();
        }
        if (currentURI == null) {
            // Relative targets need a base URL even when the link comes from no view, as in
            // openUrl.
            currentURI = PapayaConfig.DEFAULT_WEB_URL; // make sure not null
        }

        try {
            int index = urlString.indexOf("://");
            String head = null, path = urlString;
            // A scheme with nothing after "://" is treated as having no scheme, so head stays
            // null.
            if (index != -1 && (index+3) < urlString.length()) {
                path = urlString.substring(index+3);
                head = urlString.substring(0, index);
            }

            if ("papaya".equals(head)) {
                String action, jsonVar = null, relativeUrlString = null;
                index = path.indexOf('?');
                // A '?' at the very end leaves relativeUrlString null. Only the first '?' splits
                // the string.
                if (index != -1) {
                    if (index != path.length() -1) {
                        relativeUrlString = path.substring(index + 1);
                    }
                }
                if (index != -1) {
                    path = path.substring(0,index);
                }

                index = path.indexOf('~');
                if (index != -1) {
                    // Likewise a trailing '~' gives a null jsonVar. The action is everything
                    // before the '~'.
                    if (index != path.length() - 1) {
                        jsonVar = path.substring(index+1);
                    }
                }

                action = (index != -1) ? path.substring(0, index) : path;
                try {
                    handlePapayaUrl(view, action, jsonVar, relativeUrlString, currentURI);
                } catch (Exception e) {
                    LogUtils.e(e, "failed to handle papaya url %s", relativeUrlString);
                }
                // Papaya links are always consumed, even when their handler throws.
                return true;
            } else if (view == null || !view.isLoadFromString()) {
                // A normal URL, from no view or from a view not loaded from a string, is opened as
                // a replacement top page through "slideno".
                handlePapayaUrl(view, "slideno", null, urlString, currentURI);
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in shouldOverrideUrlLoading");
            // Any parsing failure, including a null urlString, is reported as handled so the web
            // view does not load the raw URL.
            return true;
        }
        // Reached only for a normal URL in a view loaded from a string. It returns false so that
        // view loads the URL itself.
        return view == null || !view.isLoadFromString();
    }

    public void onPageStarted(PPYWebView view, String url, Bitmap favicon) {
        showLoading();
        // Script session state is cleared at the start of each load, before the new page runs.
        view.getPapayaScript().clearSessionState();
    }

    public void onPageFinished(PPYWebView webView, String url) {
        // Closed views are skipped entirely. Only the top view is made visible, so a page
        // finishing in the background stays hidden.
        if (!webView.isClosed()) {
            if (webView == getTopWebView()) {
                webView.setVisibility(View.VISIBLE);
            }
            webView.updateTitleFromHTML();
            webView.noWarnCallJS("webloading", "webloading()");
            webViewPostProcess(webView, true);
            // The string-loaded flag is cleared, so later links from this view take the normal
            // path in shouldOverrideUrlLoading.
            webView.setLoadFromString(false);
            updateActivityTitle(webView);
        }
    }

    public void onReceivedError(PPYWebView view, int errorCode, String description, String failingUrl) {
        hideLoading();
        // The URL is stored before the dialog is posted, so the retry button sees it.
        failedUrl = failingUrl;
        showLoadError();
    }

    public void callJS(String js) {
        PPYWebView view = getTopWebView();
        if (view != null) {
            view.callJS(js);
        }
    }

    /**
     * Tears down everything the constructor and later calls set up: helpers, databases, the
     * connection delegate, every page view, the manager registration and the self-card monitor.
     */
    public void close() {
        uiHelper.clear();
        for  (Database db : databases.values()) {
            db.close();
        }
        databases.clear();
        if (Papaya.papaya != null) {
            Papaya.papaya.removeConnectionDelegate(this);
        }
        // Each view is detached from its parent before being freed, then the stack is emptied.
        for (int i=0; i<histories.size(); i++) {
            WebHistory h = histories.get(i);
            ViewUtils.removeFromSuperView(h.getWebView());
            h.freeWebView();
        }
        histories.clear();
        WebViewManager.getInstance().onControllerClosed(this);
        if (Session.SELF_CARD != null) {
            Session.SELF_CARD.unregisterMonitor(this);
        }
    }

    /**
     * Runs from onResume, connection and data-state callbacks, and may run many times. The
     * null-top check keeps a page that is already shown from being opened again, and the
     * WebPageManager readiness check keeps it waiting until pages can load.
     */
    public void openInitUrlIfPossible() {
        if ((!requireSid || Papaya.getSession().isLoggedIn()) && getTopWebView() == null
                && WebPageManager.getInstance().isReady()) {
            openUrl(initUrl);
        }
    }

    /**
     * One in-memory database per id, created with scope 2 on first request. Later calls with the
     * same id get the same object until close.
     */
    public Database openDatabase(String dbId) {
        Database db = databases.get(dbId);
        if (db == null) {
            db = Database.openMemoryDatabase();
            db.setDbId(dbId);
            db.setScope(2);
            databases.put(dbId, db);
        }
        return db;
    }

    public void onConnectionEstablished() {
        // A new connection may have satisfied the login condition, so the start page is tried
        // again.
        openInitUrlIfPossible();
    }

    public void onConnectionLost() {
    }

    public boolean onDataStateChanged(DataStateProvider provider) {
        // Any data-state change retries the start page.
        openInitUrlIfPossible();
        return false;
    }

    /**
     * Puts the view into the page container and binds it to this controller, receiving its
     * callbacks through the delegate.
     */
    public void configWebView(PPYWebView view) {
        ViewUtils.addView(webContentView, view, true);
        view.setController(this);
        view.setDelegate(this);
        view.setRequireSid(requireSid);
    }

    /**
     * Matches by identity. Returns -1 for null or for a view that is not in the stack.
     */
    public int historyIndex(PPYWebView view) {
        int ret = -1;
        if (view != null) {
            for (int i=0; i<histories.size(); i++) {
                WebHistory h = histories.get(i);
                if (view == h.getWebView()) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Mode 1 drops entries from the bottom until one remains or the given view is reached. Mode 2
     * keeps the first entry and drops every entry between it and the given view. Example:
     * [A,B,C,D] with D in mode 2 gives [A,D]. An index of 1 or less drops nothing.
     */
    public void clearHistory(int mode, PPYWebView webView) {
        if (mode == 1) {
            while (histories.size() > 1) {
                WebHistory h = histories.getFirst();
                if (webView != null && webView == h.getWebView()) {
                    break;
                }
                h.freeWebView();
                histories.removeFirst();
            }
        } else if (mode == 2) {
            int index = historyIndex(webView);
            if (index > 1) {
                for (int i = 1; i < index; i++) {
                    // Index 1 is removed each time because the following entries shift down after
                    // every removal.
                    WebHistory h = histories.get(1);
                    h.freeWebView();
                    histories.remove(1);
                }
            }
        } else {
            LogUtils.e("Unknown mode for clear history %d", mode);
        }
        updateActivityTitle(webView);
    }

    /**
     * Frees recyclable views starting from the oldest page, but keeps their history entries so
     * they can be reopened from their URLs. A negative expectedCount means no limit, and keepTop
     * spares the visible page. Example: 4 pages, keepTop, limit 2 checks at most indices 0 to 2
     * and stops after two frees.
     */
    public int forceFreeWebViews(int expectedCount, boolean keepTop) {
        int count = 0;
        int size = histories.size();
        if (expectedCount < 0) {
            expectedCount = size;
        }
        for (int i=0; i<(keepTop?size-1:size); i++) {
            WebHistory h = histories.get(i);
            PPYWebView webView = h.getWebView();
            if (webView != null && webView.isRecylable()) {
                h.freeWebView();
                ++count;
            }
            // The limit is checked after each entry, so an expectedCount of 0 still examines and
            // may free the first entry.
            if (count >= expectedCount) {
                break;
            }
        }
        return count;
    }
}
