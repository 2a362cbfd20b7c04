/*
 * Holds the SDK's process-wide state in static fields and drives its start-up and shutdown.
 * initialize(Context) first runs config setup, utilities, the protocol thread, the session, the
 * game bridge and the main-thread third-party SDKs on the caller's thread. It then hands caches,
 * services, the other SDKs and the thread start to an AsyncTask, and only that task sets
 * initialized. quit() clears the flag at once and posts the teardown to the UI thread. The other
 * methods look up resources by name, with sentinel fallbacks, and forward messages to the running
 * PapayaThread.
 */
package com.jalvedex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.analytics.ExceptionWrapper;
import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.service.PapayaService;
import com.jalvedex.update.PPYUpdateService;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.PotpWebGameBridge;
import com.jalvedex.web.WebScript;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

public class Papaya {
    /**
     * Set true only at the end of the background task in initialize, so it lags behind the calling
     * thread's part of start-up.
     */
    private static boolean initialized = false;
    /**
     * Blocks a second initialize call while the background task is still running; such a call
     * returns at once and does not wait.
     */
    private static boolean initializing = false;
    /**
     * Null until initialize runs. getApplicationContext falls back to the PPYApplication instance,
     * but the resource helpers read this field directly and return their fallbacks while it is
     * null.
     */
    private static Application applicationContext;
    private static Session session;
    private static PotpWebGameBridge web_game_bridge;
    private static TabBadgeValues tab_badge_values;
    /**
     * Created in initializePOTP, started in postInitialize and set to null by quit's posted task;
     * both send methods drop messages while it is null.
     */
    public static PapayaThread papaya = null;
    public static final AppUrlInfo appUrlInfo = new AppUrlInfo();
    /**
     * These two sentinels are returned instead of null when a lookup fails, and callers detect
     * failure by identity (==), so only these exact instances signal "not found".
     */
    private static final ColorDrawable NOT_FOUND_DRAWABLE = new ColorDrawable(Color.RED);
    private static final Bitmap NOT_FOUND_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    /**
     * Keyed by resource name and filled by getBitmapDrawable with whatever getBitmap returns,
     * including NOT_FOUND_BITMAP.
     */
    private static final BitmapCache resourceBitmapCache = new BitmapCache();

    public static boolean isInitialized() {
        return initialized;
    }

    @NonNull
    public static Application getApplicationContext() {
        return (applicationContext == null ? PPYApplication.getInstance() : applicationContext);
    }

    /**
     * Return session object. The return value might be null before Papaya is initialized.
     * @return Session object
     */
    public static Session getSession() {
        return session;
    }

    public static PotpWebGameBridge getWebGameBridge() {
        return web_game_bridge;
    }

    public static TabBadgeValues getTabBadgeValues() {
        return tab_badge_values;
    }

    public static void initialize() {
        initialize(PPYApplication.getInstance());
    }

    /**
     * Call this method to initialize Papaya SDK in Application#onCreate() method
     * @param ctx Application context
     */
    public static void initialize(@NonNull Context ctx) {
        // Reducing ctx to its application context lets the cast to Application below succeed even
        // when an Activity is passed in.
        ctx = ctx.getApplicationContext();
        if (initialized || initializing) return;
        initializing = true;
        long start_time = System.currentTimeMillis();
        applicationContext = (Application) ctx;
        PapayaConfig.setup(ctx);
        long setup_time = System.currentTimeMillis();
        // These steps run on the caller's thread, so applicationContext, the session, the game
        // bridge and the thread object already exist when initialize returns. Caches and services
        // are ready only once isInitialized() is true.
        initializeUtils();
        initializePOTP();
        initialize3rdInMT();
        // The remaining start-up runs in the background. postInitialize comes last, so
        // PapayaThread starts only after caches, services and billing are set up.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                long start_time = System.currentTimeMillis();
                initializeCaches();
                initializeServices();
                initialize3rd();
                postInitialize();
                long end_time = System.currentTimeMillis();
                LogUtils.i("initialization time: %dms", (end_time - start_time));
                LogUtils.i("version: %d, source %s, lang %s", PapayaConfig.VERSION, PapayaConfig.SOURCE, "zh_CN");
                // initialized is set before initializing is cleared, so no initialize call can
                // slip in between the two flags.
                initialized = true;
                initializing = false;
                return null;
            }
        }.execute();
    }
    
    /**
     * The flag is cleared synchronously, so isInitialized() is false before the posted teardown
     * runs, and a later initialize call is accepted because initializing is already false.
     */
    public static void quit() {
        initialized = false;
        WebScript.isFirstDownloadUpdate = 1;
        SoundRecord.releaseSound();
        applicationContext.startService(new Intent(applicationContext, PapayaService.class));
        PPYActivityManager.hideAllOverlayDialogs();
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                PPYActivityManager.finishAllActivities();
                if (papaya != null) {
                    // Marks the running thread to stop before its connection is closed below.
                    papaya.needquit = true;
                }
                try {
                    session.quit();
                    // A fresh Session replaces the old one, so getSession() keeps returning a
                    // non-null object after quit.
                    session = new Session();
                    if (papaya != null) {
                        if (papaya.con != null) {
                            papaya.con.close();
                            papaya.con = null;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to saverms");
                }
                CacheManager.destroy();
                WebViewManager.getInstance().clear();
                WebDatabaseManager.getInstance().clear();
                WebPageManager.getInstance().clear();
                WebUtils.clear();
                LangUtils.clear();
                PotpPhotoUploadHelper.clear();
                TakePhotoBridge.clear();
                web_game_bridge.clear();
                PPYActivityManager.clear();
                PPYBillingManager.destroy();
                TapjoyWrapper.destroy();
                ViewUtils.destroy();
                ViewUtils.forceClearBitmap();
                // Stopping the update service is guarded on its own, so a failure there is logged
                // and papaya is still cleared.
                try{
                	Papaya.applicationContext.stopService(new Intent(Papaya
        		.applicationContext, PPYUpdateService.class));
                }catch(Exception e){
                	LogUtils.e("stop Update Service error:%s", e.toString());
                }
                // From here on send() does nothing until initialize creates a new PapayaThread.
                papaya = null;
            }
        });
    }

    /**
     * get string resource for the string's name/representation name
     * @param stringID the string name defined in strings.xml
     * @return if can't find the string , then return empty string else the string's content
     */
    @NonNull
    public static String getString(String stringID) {
        // The name is resolved through RR.stringID and delegated; an empty result is logged but
        // still returned as "".
        String ret = getString(RR.stringID(stringID));
        if (LangUtils.isEmpty(ret)) {
            LogUtils.e("Failed to get string: " + stringID);
        }
        return ret;
    }

    @NonNull
    public static String getString(int id) {
        // "" is the fallback when the lookup throws, including when applicationContext is still
        // null, so callers get an empty string rather than an exception.
        String ret = "";
        try {
            ret = applicationContext.getResources().getString(id);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to find string " + id);
        }
        return ret;
    }

    /**
     * get the drawable resource from R.java for the drawable name
     * @param id String name defined in R.java
     * @return if can't find the resource, then return a red color drawable otherwise return the corresponding drawable
     */
    @NonNull
    public static Drawable getDrawable(String id) {
        Drawable ret = getDrawable(RR.drawableID(id));
        // Compares by identity with the sentinel, so only a failed lookup is logged.
        if (ret == NOT_FOUND_DRAWABLE) {
            LogUtils.e("Failed to get drawable: " + id);
        }
        return ret;
    }

    @NonNull
    public static Drawable getDrawable(int id) {
        // NOT_FOUND_DRAWABLE is returned both before initialization (null applicationContext) and
        // when the resource lookup throws.
        try {
            if (applicationContext != null) {
                return applicationContext.getResources().getDrawable(id);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to get drawable " + id);
        }
        return NOT_FOUND_DRAWABLE;
    }

    @NonNull
    public static BitmapDrawable getBitmapDrawable(@NonNull String id) {
        // A name is decoded at most once while its cache entry holds; later calls reuse the cached
        // Bitmap.
        Bitmap bm = resourceBitmapCache.get(id);
        if (bm == null) {
            bm = getBitmap(RR.drawableID(id));
            resourceBitmapCache.put(id, bm);
        }
        if (bm == NOT_FOUND_BITMAP) {
            LogUtils.e("Can't decode bitmap from resource: " + id);
        }
        // Each call wraps the shared cached Bitmap in a new BitmapDrawable.
        return new BitmapDrawable(bm);
    }

    @NonNull
    private static Bitmap getBitmap(int id) {
        try {
            if (applicationContext != null) {
                Bitmap ret = BitmapFactory.decodeResource(applicationContext.getResources(), id);
                return ret;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failde to getBitmap: " + id);
        }
        return NOT_FOUND_BITMAP;
    }

    /**
     * Messages are silently dropped when papaya is null, which is before initializePOTP and after
     * quit's teardown.
     */
    public static void send(int cmd, Object... ps) {
        if (papaya != null) {
            papaya.send(cmd, ps);
        }
    }

    public static void send(List data) {
        if (papaya != null) {
            papaya.send(data);
        }
    }

    private static void initializeUtils() {
        SysUtils.initialize(applicationContext);
        ViewUtils.initialize();
    }

    /**
     * Any failure here is rethrown as a RuntimeException, which stops initialize before the
     * background task is started.
     */
    private static void initializePOTP() {
        try {
            papaya = new PapayaThread();
            session = new com.jalvedex.base.Session();
            session.initialize();
            web_game_bridge = new PotpWebGameBridge();
            tab_badge_values = new TabBadgeValues();
        } catch (Exception e) {
            LogUtils.e("Failed to start POTP thread: " + e);
            throw new RuntimeException(e);
        }
    }

    private static void initializeCaches() {
        CacheManager.initialize(applicationContext);
        WebPageManager.getInstance().initialize(applicationContext);
        WebDatabaseManager.getInstance().initialize(applicationContext);
    }

    private static void initializeServices() {
        // A failure to start PapayaService is only a warning; the sound manager and the referrer
        // report are set up regardless.
        try {
            if (PapayaConfig.ENABLE_NOTIFICATION) {
            }
            applicationContext.startService(new Intent(applicationContext, PapayaService.class));
        } catch (Exception e) {
            LogUtils.w(e, "Failed to start PapayaService");
        }
        SoundManager.initialize(applicationContext);
        PPYReferralReceiver.sendReferrerReport(applicationContext);
    }

    /**
     * initialize critical 3rd party SDKs in main thread
     */
    private static void initialize3rdInMT() {
        FacebookWrapper.initialize(applicationContext);
        OfferSDKWrapper.initialize(applicationContext);
        TapjoyWrapper.initialize(applicationContext);
    }

    /**
     * initalize non-critical 3rd party SDKs
     */
    private static void initialize3rd() {
        PPYBillingManager.initialize(applicationContext);
        FlurryWrapper.initialize(applicationContext);
        GATrackWrapper.initialize(applicationContext);
        ExceptionWrapper.register();
    }

    /**
     * Final launch steps
     */
    private static void postInitialize() {
        // The thread is started before the page update request is sent.
        papaya.start();
        WebPageManager.getInstance().sendUpdateRequest();
        SysUtils.checkFreeSpace(applicationContext);
    }

    public static boolean checkinMode=false;
    
    public static String checkin_reg_url = null;

    public static void shareToFriend(Activity activity,String text) {
        // Returns without doing anything before initialization or when text is null or empty.
        if (applicationContext == null || text==null || text.equals("")) {
            return;
        }
        Intent iShare = new Intent(Intent.ACTION_SEND);
		iShare.setType("text/plain");
		// FLAG_ACTIVITY_NEW_TASK is added to the share intent, and the chooser title comes from
		// the string resource named "papayagame".
		iShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iShare.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(iShare, Papaya.getString("papayagame")));
    }
}
