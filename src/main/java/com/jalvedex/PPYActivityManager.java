/*
 * Tracks the app's activities and overlay dialogs in static state and routes navigation to them.
 * Activities report their lifecycle through onCreated, onResumed, onPaused, onFinished and
 * onDestroyed, which keep a weak list of live activities, a class-keyed map of singleton instances
 * and a weak reference to the one resumed activity; the lookup and launch methods read these.
 * Launch, link-opening and dialog requests run directly on the main thread or are posted there
 * through ViewUtils.runInHandlerThread, then handled by the private *IMT methods. Overlay dialogs
 * are built lazily per dialog ID, cached in a sparse array, and made visible or invisible as
 * activities resume and pause.
 */
package com.jalvedex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.OverlayProgressDialog;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebUIHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Not instantiable; every member is static, and the synchronized static methods all lock on the
 * class object.
 */
public class PPYActivityManager {
    /**
     * Weak reference to the most recently resumed activity; null before any resume, after clear(),
     * or after that activity pauses, and get() may also return null once the activity is
     * collected.
     */
    @CheckForNull
    private static WeakReference<Activity> active_activity_ref;

    /**
     * Exact classes of which one live instance is expected; onCreated records instances of these
     * in singleton_activities and logs an error if one is already recorded.
     */
    @NonNull
    private static final List<Class> SINGLETON_ACTIVITY_CLASSES = Arrays.asList(CanvasActivity.class);

    @NonNull
    private static final WebUIHelper global_ui_helper = new WebUIHelper();

    /**
     * Activities between onCreated and onFinished/onDestroyed; entries read through get(i) may be
     * null, which every loop here checks before use.
     */
    @NonNull
    private static final WeakArrayList<Activity> live_activities = new WeakArrayList<Activity>(8);

    /**
     * Keyed by class, so finishing or destroying any instance of a class removes the entry, even
     * if a newer instance of that class registered afterwards.
     */
    @NonNull
    private static final HashMap<Class, WeakReference<Activity>> singleton_activities = new HashMap<Class, WeakReference<Activity>>(2);

    /**
     * Dialogs keyed by the DIALOG_ID_* values, filled by getOverlayDialog; an unknown ID stores a
     * null value.
     */
    @NonNull
    private static final SparseArray<OverlayCustomDialog> overlay_dialogs = new SparseArray<OverlayCustomDialog>(8);

    /**
     * Public dialog types; getDialogID maps several onto one dialog ID, e.g. CONNECT and LOGIN
     * both use the single progress dialog, so showing one replaces the other's text.
     */
    public static final int DIALOG_TYPE_SYNC_IMPORT = 1;
    public static final int DIALOG_TYPE_SYNC_EXPORT = 2;
    public static final int DIALOG_TYPE_SYNC_MERGE = 3;
    public static final int DIALOG_TYPE_CONNECT = 4;
    public static final int DIALOG_TYPE_LOGIN = 5;
    public static final int DIALOG_TYPE_RECONNECT = 6;
    public static final int DIALOG_TYPE_CLEAR_CACHE = 7;
    public static final int DIALOG_TYPE_INFO = 8;
    public static final int DIALOG_TYPE_EXIT = 9;
    public static final int DIALOG_TYPE_UPDATE = 10;
    public static final int DIALOG_TYPE_CONNECT_EXIT = 11;

    /**
     * Keys into overlay_dialogs; getOverlayDialog decides which dialog class and buttons each one
     * gets.
     */
    private static final int DIALOG_ID_PROGRESS = 0;
    private static final int DIALOG_ID_RECONNECT = 1;
    private static final int DIALOG_ID_EXIT = 2;
    private static final int DIALOG_ID_UPDATE = 3;
    private static final int DIALOG_ID_CLEAR_CACHE = 4;
    private static final int DIALOG_ID_SYNC = 5;
    private static final int DIALOG_ID_CON_EXIT = 6;
    public static int notifytype = -1;
    /**
     * Time of the latest onResumed; initialized at class load so getLastResumeDate never returns
     * null.
     */
    private static Date lastResumeDate = new Date();

    private PPYActivityManager() {
    }

    /**
     * We should try to get the current active activity.
     *
     * @return the active activity, may be null
     */
    @CheckForNull
    synchronized public static Activity getActiveActivity() {
        return active_activity_ref == null ? null : active_activity_ref.get();
    }

    /**
     * Registers a new activity: calls Papaya.initialize, opens a FlurryWrapper session that
     * onDestroyed ends, records the activity as a singleton when its exact class is listed, and
     * appends it to live_activities. A duplicate singleton is only logged; the new instance
     * replaces the old one in the map.
     */
    synchronized public static void onCreated(@NonNull final Activity activity) {
        Papaya.initialize();
        FlurryWrapper.startSession(activity);
        if (SINGLETON_ACTIVITY_CLASSES.contains(activity.getClass())) {
            if (findSingletonActivity(activity.getClass()) != null) {
                LogUtils.e("Duplicated singleton activity INSTANCEs: " + activity.getClass());
            }
            singleton_activities.put(activity.getClass(), new WeakReference<Activity>(activity));
        }
        live_activities.add(activity);
    }

    /**
     * Drops the activity from tracking but leaves the analytics session open; onDestroyed repeats
     * both removals and also ends that session.
     */
    synchronized public static void onFinished(@NonNull final Activity activity) {
        live_activities.remove(activity);
        singleton_activities.remove(activity.getClass());
    }

    synchronized public static void onDestroyed(@NonNull final Activity activity) {
        live_activities.remove(activity);
        singleton_activities.remove(activity.getClass());
        FlurryWrapper.endSession(activity);
    }

    /**
     * Makes this the active activity and shows cached overlay dialogs again, which onPaused had
     * made invisible, then records the resume time.
     */
    synchronized public static void onResumed(@NonNull final Activity activity) {
        active_activity_ref = new WeakReference<Activity>(activity);
        setOverdialogVisibilities(View.VISIBLE);
        ViewUtils.showMoreTipToast();
        lastResumeDate = new Date();
    }

    /**
     * Clears the active reference only if it still points at this activity, so a pause that
     * arrives after another activity resumed keeps the newer one. Dialogs become invisible either
     * way.
     */
    synchronized public static void onPaused(@NonNull final Activity activity) {
        if (getActiveActivity() == activity) {
            active_activity_ref = null;
        }
        setOverdialogVisibilities(View.INVISIBLE);
    }

    synchronized public static int liveActivityCount() {
        return live_activities.size();
    }

    /**
     * Counts only top-level live activities (getParent() is null), skipping children hosted in a
     * parent; e.g. an EntryActivity with two child tabs plus one WebActivity gives
     * liveActivityCount 4 and 2 here.
     */
    synchronized public static int historyActivityCount() {
        int result = 0;
        int size = live_activities.size();
        for (int i = 0; i < size; i++) {
            Activity activity = live_activities.get(i);
            if (activity != null && activity.getParent() == null) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Uses the active activity as context; when none is active, startActivityIMT falls back to the
     * application context.
     */
    synchronized public static void startActivity(@NonNull final Intent intent) {
        startActivity(getActiveActivity(), intent);
    }

    /**
     * Returns the recorded instance for a listed singleton class, or null if none is recorded or
     * it was collected; the unchecked cast matches because each key is its instance's own class.
     */
    @CheckForNull
    synchronized static public <T extends Activity> T findSingletonActivity(@NonNull final Class<T> clazz) {
        WeakReference<Activity> ref = singleton_activities.get(clazz);
        return ref == null ? null : (T) ref.get();
    }

    /**
     * Finds a live activity by identity hash; clazz.isInstance also matches subclasses, unlike
     * findActivity(Class), which needs the exact class. Returns the first match in list order, or
     * null.
     */
    @CheckForNull
    synchronized static public <T extends Activity> T findActivity(@NonNull final Class<T> clazz, int hashCode) {
        int size = live_activities.size();
        for (int i = 0; i < size; i++) {
            final Activity activity = live_activities.get(i);
            if (activity != null && //
                    clazz.isInstance(activity) && //
                    activity.hashCode() == hashCode) {
                return (T) activity;
            }
        }
        return null;
    }

    @CheckForNull
    synchronized static public CanvasActivity getCanvasActivity() {
        return findSingletonActivity(CanvasActivity.class);
    }

    /**
     * Callable from any thread; off the main thread the launch is posted, so it happens after this
     * method returns.
     */
    static public void startActivity(@CheckForNull final Context context, @NonNull final Intent intent) {
        if (ViewUtils.isMainThread()) {
            startActivityIMT(context, intent);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    startActivityIMT(context, intent);
                }
            });
        }
    }

    /**
     * Unlike startActivity there is no fallback context: a null activity is logged and the request
     * dropped.
     */
    static public void startActivityForResult(@CheckForNull final Activity activity, @NonNull final Intent intent,
            final int requestCode) {
        if (activity == null) {
            LogUtils.e("null activity or intent to startActivityForResult: %s, %d", intent, requestCode);
            return;
        }
        if (ViewUtils.isMainThread()) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
    }

    /**
     * Shorthand overloads pass requireSid as true and null modes.
     */
    static public void openPRIALink(@CheckForNull final Context context, @CheckForNull String link) {
        openPRIALink(context, link, null, true, null);
    }

    static public void openPRIALink(@CheckForNull Context context, @CheckForNull String link, @CheckForNull String tabName) {
        openPRIALink(context, link, tabName, true, null);
    }

    /**
     * Runs openPRIALinkIMT on the main thread, posting it there when called elsewhere; that method
     * decides how link, tabName and mode are used.
     */
    static public void openPRIALink(@CheckForNull final Context context, @CheckForNull final String link,
            @CheckForNull final String tabName, final boolean requireSid, @CheckForNull final String mode) {
        if (ViewUtils.isMainThread()) {
            openPRIALinkIMT(context, link, tabName, requireSid, mode);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    openPRIALinkIMT(context, link, tabName, requireSid, mode);
                }
            });
        }
    }

    /**
     * The user ID of Session.SELF_CARD or a friend's ID opens static_friend_home; any other ID
     * opens the user-info page, e.g. a non-friend uid 42 gives "static_userinfo?uid=42".
     */
    static public void openHome(@CheckForNull final Context context, final int uid) {
        if (uid == Session.SELF_CARD.getUserID() || Papaya.getSession().getFriends().isFriend(uid)) {
            PPYActivityManager.openPRIALink(context, "static_friend_home?uid=" + uid);
        } else {
            PPYActivityManager.openPRIALink(context, "static_userinfo?uid=" + uid);
        }
    }

    /**
     * Returns the first live activity whose class equals clazz exactly, so subclasses do not
     * match; any exception during the scan is logged and treated as not found.
     */
    @CheckForNull
    synchronized static public <T extends Activity> T findActivity(@NonNull final Class<T> clazz) {
        try {
            int size = live_activities.size();
            for (int i = 0; i < size; i++) {
                Activity activity = live_activities.get(i);
                if (activity != null && clazz.equals(activity.getClass())) {
                    return (T) activity;
                }
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to find activity: " + clazz);
        }
        return null;
    }

    static public void showOverlayDialog(final int type) {
        // Hides any reconnect dialog already showing before it is shown again. This hide call runs
        // on the main thread, posted there when called from another thread.
        if (type == DIALOG_TYPE_RECONNECT) {
            removeOverlayDialog(DIALOG_TYPE_RECONNECT);
        }
        if (ViewUtils.isMainThread()) {
            showOverlayDialogIMT(type);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    showOverlayDialogIMT(type);
                }
            });
        }
    }

    /**
     * Empties the dialog cache, the live list and the active reference without hiding or finishing
     * anything; singleton_activities and lastResumeDate are left as they are, and later dialogs
     * are built anew.
     */
    public static void clear() {
        overlay_dialogs.clear();
        live_activities.clear();
        active_activity_ref = null;
    }

    /**
     * Hides the dialog mapped to type but keeps it cached, so the next show reuses it;
     * DIALOG_TYPE_INFO maps to ID -1 and finds nothing.
     */
    static public void removeOverlayDialog(final int type) {
        if (ViewUtils.isMainThread()) {
            removeOverlayDialogIMT(type);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    removeOverlayDialogIMT(type);
                }
            });
        }
    }

    /**
     * Long toast through ViewUtils; DisplayToast below needs an explicit context instead.
     */
    static public void showInfo(String info) {
        ViewUtils.showToast(info, Toast.LENGTH_LONG);
    }

    /**
     * One shared helper for every caller, created at class load.
     */
    @NonNull
    static public WebUIHelper getUIHelper() {
        return global_ui_helper;
    }

    /**
     * Each finish is tried on its own, so an exception from one activity is logged and the rest
     * are still finished.
     */
    static public void finishAllActivities() {
        // Clone the live activities list to prevent concurrent modification
        WeakArrayList<Activity> copy = new WeakArrayList<Activity>();
        copy.addAll(live_activities);

        int size = copy.size();
        for (int i = 0; i < size; i++) {
            Activity activity = copy.get(i);
            if (activity != null) {
                try {
                    activity.finish();
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to finish activity: " + activity);
                }
            }
        }
    }

    /**
     * Unlike removeOverlayDialog this also empties the cache, so later shows build new dialogs; it
     * runs on the calling thread without posting.
     */
    static public void hideAllOverlayDialogs() {
        for (int i = 0; i < overlay_dialogs.size(); i++) {
            try {
                OverlayCustomDialog d = overlay_dialogs.valueAt(i);
                if (d != null) {
                    d.hide();
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to hide dialog");
            }
        }
        overlay_dialogs.clear();
    }

    /**
     * Finishing is posted only when a canvas exists and canPersistent() is false; the posted task
     * looks the canvas up again since it may be gone by the time it runs.
     */
    static public void notifyCanvasActivityConnectionLost() {
        final CanvasActivity canvas = getCanvasActivity();
        if (canvas != null && !canvas.canPersistent()) {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    CanvasActivity canvas = getCanvasActivity();
                    if (canvas != null) {
                        canvas.finish();
                    }
                }
            });
        }
    }

    /**
     * Finishes every LoginWebActivity on the main thread; the loop stops only once findActivity
     * returns null, so each finished instance has to leave live_activities before the next lookup.
     */
    static public void finishLoginActivity() {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                while (true) {
                    LoginWebActivity loginActivity = findActivity(LoginWebActivity.class);
                    if (loginActivity == null) {
                        break;
                    }
                    loginActivity.finish();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////
    private static void startActivityIMT(@CheckForNull Context context, @NonNull Intent intent) {
        // Prefer a live activity as the starting context, then fall back to the application context
        Context ctx = context;
        if (ctx == null) {
            ctx = getActiveActivity();
        }
        // An Activity that is no longer in live_activities is swapped for the active activity,
        // which may itself be null and then falls back below.
        if ((ctx instanceof Activity) && !live_activities.contains(ctx)) {
            ctx = getActiveActivity();
        }
        if (ctx == null) {
            ctx = Papaya.getApplicationContext();
        }

        // Starting an activity from a non-activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Launch failures, such as no matching activity, are logged rather than thrown.
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("Failed to start activity %s, error: %s", intent, e);
        }
    }

    /**
     * Adds one flag per comma-separated token; matching is exact and case-sensitive and unknown
     * tokens are ignored, so "cleartop, singletop" adds only FLAG_ACTIVITY_CLEAR_TOP because the
     * second token keeps its leading space. Returns the same intent for chaining.
     */
    private static Intent setActivityModes(@NonNull Intent intent, String modes) {
        if (modes != null) {
            String[] tokens = modes.split(",");
            for (String mode : tokens) {
                if ("newtask".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if ("cleartop".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if ("nohistory".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if ("singletop".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else if ("reorder".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else if ("multitask".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
            }
        }
        return intent;
    }

    private static void openPRIALinkIMT(@CheckForNull Context context, @CheckForNull String link,
            @CheckForNull String tabName, boolean requireSid, @CheckForNull String modes) {
        if (LangUtils.isEmpty(tabName)) {
            if (!LangUtils.isEmpty(link)) {
                if ("friends://".equals(link)) {
                    startActivity(context, setActivityModes(new Intent(Papaya.getApplicationContext(), FriendsActivity.class),
                            modes));
                } else if ("chat://".equals(link)) {
                    startActivity(context, setActivityModes(//
                            new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("no_title", true), modes));
                } else {
                    startActivity(context, setActivityModes(//
                            new Intent(Papaya.getApplicationContext(), WebActivity.class).putExtra("init_url", link), modes));
                }
            }
            return;
        }

        // The tab host is the context itself or, for a child activity, its parent EntryActivity;
        // otherwise it stays null and a new EntryActivity is launched.
        EntryActivity tabbarActivity = null;
        if (context != null) {
            if (context instanceof EntryActivity) {
                tabbarActivity = (EntryActivity) context;
            } else if ((context instanceof Activity) && //
                    ((Activity) context).getParent() instanceof EntryActivity) {
                tabbarActivity = (EntryActivity) ((Activity) context).getParent();
            }
        }

        int index = EntryActivity.getTabIndex(tabName);
        if (index >= 0) {
            // In an existing host the tab switches, and the link is loaded only if that tab's
            // current activity is a WebActivity.
            if (tabbarActivity != null) {
                tabbarActivity.setCurrentTab(index);
                if (!LangUtils.isEmpty(link)) {
                    Activity activity = tabbarActivity.getCurrentActivity();
                    if (activity instanceof WebActivity) {
                        WebActivity wa = (WebActivity) activity;
                        wa.openUrl(link);
                    }
                }
            } else {
                // No reachable host: a new EntryActivity gets the tab name and link as extras,
                // with a null link passed through as is.
                startActivity(context, setActivityModes(//
                        new Intent(Papaya.getApplicationContext(), EntryActivity.class) //
                                .putExtra("active_tab", tabName).putExtra("active_tab_url", link), modes));
            }
        } else {
            // A negative index means the tab name is unknown; nothing is opened.
            LogUtils.w("unknown tab name: " + tabName);
        }
    }

    /**
     * Returns 0 with no connectivity service or active network, 1 for WiFi or a mobile APN without
     * "wap", 2 for a mobile APN containing "wap" (also showing a toast); other types give 0. Names
     * match only all-upper or all-lower case, so "Wifi" gives 0.
     */
    public static int getIfCMWAP(Context context) {
        int result = 0;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != conn) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (null != info) {
                String type = info.getTypeName();
                Log.v("tag", "NetworkType=" + type);
                if (type.equals("WIFI") || type.equals("wifi")) {
                    result = 1;
                } else if (type.equals("MOBILE") || type.equals("mobile")) {
                    String apn = info.getExtraInfo();
                    Log.v("tag", "APN=" + apn);
                    if (apn != null && apn.contains("wap")) {
                        DisplayToast(Papaya.getString("cmwap"), context);
                        result = 2;
                    } else
                        result = 1;
                }
            }
        }
        return result;
    }

    public static void DisplayToast(String text, Context context) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Fetches or builds the dialog for type; it is visible only if an activity is active, else
     * shown invisible until onResumed.
     */
    private static void showOverlayDialogIMT(final int type) {
        int dialogID = getDialogID(type);
        OverlayCustomDialog dlg = getOverlayDialog(dialogID);
        if (dlg != null) {
            dlg.setVisibility(getActiveActivity() != null ? View.VISIBLE : View.INVISIBLE);
            // Text depends on type, not dialog ID, so CONNECT and LOGIN give the shared progress
            // dialog different titles; EXIT keeps what its builder set.
            switch (type) {
            case DIALOG_TYPE_INFO:
                break;
            case DIALOG_TYPE_EXIT:
                break;
            case DIALOG_TYPE_CONNECT:
                dlg.setTitle(Papaya.getSession().isLoggedIn() ? RR.stringID("base_reconnect")
                        : RR.stringID("base_connect"));
                dlg.setMessage(Papaya.papaya.funnyfact);
                break;
            case DIALOG_TYPE_LOGIN:
                dlg.getTitleView().setTexts(15000, new int[]{RR.stringID("base_login"), RR.stringID("base_stilllogin")});
                dlg.setMessage(Papaya.papaya.funnyfact);
                break;
            case DIALOG_TYPE_SYNC_IMPORT:
                dlg.setMessage(RR.stringID("alert_sync_importing"));
                break;
            case DIALOG_TYPE_SYNC_EXPORT:
                dlg.setMessage(RR.stringID("alert_sync_exporting"));
                break;
            case DIALOG_TYPE_SYNC_MERGE:
                dlg.setMessage(RR.stringID("alert_sync_merging"));
                break;
            case DIALOG_TYPE_UPDATE:
                dlg.setMessage(RR.stringID("alert_updating"));
                break;
            // A getIfCMWAP result of 2 selects the cmwap message, any other the tryconnect
            // message; the call itself may also show a toast.
            case DIALOG_TYPE_RECONNECT:
                dlg.setMessage(RR.stringID("base_tryconnect"));
                int ifcmwap = getIfCMWAP(Papaya.getApplicationContext());
                if (ifcmwap == 2) {
                    dlg.setMessage(RR.stringID("cmwap"));
                } else {
                    dlg.setMessage(RR.stringID("base_tryconnect"));
                }
                dlg.setTitle(RR.stringID("warning"));
                break;
            case DIALOG_TYPE_CONNECT_EXIT:
                dlg.setTitle(RR.stringID("base_stilllogin"));
                dlg.setMessage(Papaya.papaya.funnyfact);
                break;
            case DIALOG_TYPE_CLEAR_CACHE:
                dlg.setMessage(RR.stringID("base_entry_wait"));
                dlg.setTitle(RR.stringID("base_entry_clear"));
                break;
            default:
                LogUtils.e("Unknown dialog style: " + type);
                break;
            }

            dlg.show();
        } else {
            // Reached for DIALOG_TYPE_INFO and unknown types, whose dialog ID is -1.
            LogUtils.e("Overlay dialog %d is not implemented yet", type);
        }
    }

    private static void removeOverlayDialogIMT(int type) {
        int dialogID = getDialogID(type);
        OverlayCustomDialog dlg = overlay_dialogs.get(dialogID);
        if (dlg != null) {
            dlg.hide();
        }
    }

    /**
     * Several types share one ID, so showing SYNC_EXPORT while SYNC_IMPORT is up reuses and
     * re-messages the same dialog instead of stacking a second. INFO and unknown types give -1.
     */
    private static int getDialogID(int type) {
        int dialogID = -1;
        switch (type) {
        case DIALOG_TYPE_INFO:
            break;
        case DIALOG_TYPE_EXIT:
            dialogID = DIALOG_ID_EXIT;
            break;
        case DIALOG_TYPE_CONNECT:
            dialogID = DIALOG_ID_PROGRESS;
            break;
        case DIALOG_TYPE_LOGIN:
            dialogID = DIALOG_ID_PROGRESS;
            break;
        case DIALOG_TYPE_SYNC_IMPORT:
            dialogID = DIALOG_ID_SYNC;
            break;
        case DIALOG_TYPE_SYNC_EXPORT:
            dialogID = DIALOG_ID_SYNC;
            break;
        case DIALOG_TYPE_SYNC_MERGE:
            dialogID = DIALOG_ID_SYNC;
            break;
        case DIALOG_TYPE_UPDATE:
            dialogID = DIALOG_ID_UPDATE;
            break;
        case DIALOG_TYPE_RECONNECT:
            dialogID = DIALOG_ID_RECONNECT;
            break;
        case DIALOG_TYPE_CLEAR_CACHE:
            dialogID = DIALOG_ID_CLEAR_CACHE;
            break;
        case DIALOG_TYPE_CONNECT_EXIT:
            dialogID = DIALOG_ID_CON_EXIT;
            break;
        default:
            LogUtils.e("Unknown dialog style: " + type);
            break;
        }
        return dialogID;
    }

    /**
     * Builds a dialog the first time an ID is requested and caches it, so later calls return the
     * same object; an unknown ID logs, stores null and returns null, and since a stored null reads
     * back as null it logs again next time.
     */
    @CheckForNull
    private static OverlayCustomDialog getOverlayDialog(final int dialogID) {
        OverlayCustomDialog dlg = overlay_dialogs.get(dialogID);
        if (dlg == null) {
            switch (dialogID) {
            case DIALOG_ID_PROGRESS:
                dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
                dlg.setCancelable(false);
                break;

            // No quits through Papaya.quit; Yes hides the dialog and clears Papaya.papaya.paused.
            case DIALOG_ID_RECONNECT:
                dlg = new OverlayCustomDialog.Builder(Papaya.getApplicationContext()) //
                        .setCancelable(false) //
                        .setNegativeButton(RR.stringID("base_no"), new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(OverlayCustomDialog dlg, int button) {
                                Papaya.quit();
                            }
                        }) //
                        .setPositiveButton(RR.stringID("base_yes"), new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
                                dlg.hide();
                                Papaya.papaya.paused = false;
                            }
                        }) //
                        .create();
                break;

            // Exit confirmation: Yes hides and then quits, No only hides.
            case DIALOG_ID_EXIT:
                dlg = new OverlayCustomDialog.Builder(Papaya.getApplicationContext()) //
                        .setTitle(RR.stringID("warning")) //
                        .setMessage(RR.stringID("base_exit_confirm")) //
                        .setNegativeButton(RR.stringID("base_no"), new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
                                dlg.hide();
                            }
                        }) //
                        .setPositiveButton(RR.stringID("base_yes"), new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
                                dlg.hide();
                                Papaya.quit();
                            }
                        }) //
                        .create();
                break;

            case DIALOG_ID_SYNC:
            case DIALOG_ID_UPDATE:
            case DIALOG_ID_CLEAR_CACHE:
                dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
                dlg.setCancelable(false);
                break;

            // Retry clears the paused flag, hides this dialog through removeOverlayDialog and then
            // starts a new login; Exit quits.
            case DIALOG_ID_CON_EXIT:
                dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
                dlg.setNegativeButton(Papaya.getApplicationContext().getString(RR.stringID("base_login_exit")),
                        new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(OverlayCustomDialog dlg, int button) {
                                Papaya.quit();
                            }
                        });
                dlg.setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("base_login_retry")),
                        new OverlayCustomDialog.OnClickListener() {
                            @Override
                            public void onClick(OverlayCustomDialog dlg, int button) {
                                Papaya.papaya.paused = false;
                                removeOverlayDialog(DIALOG_TYPE_CONNECT_EXIT);
                                Papaya.getSession().login();
                            }
                        });
                dlg.setCancelable(false);
                break;
            default:
                LogUtils.e("unknown dialog id: " + dialogID);
                break;
            }
            overlay_dialogs.put(dialogID, dlg);
        }
        return dlg;
    }

    /**
     * Only visibility changes here; the dialogs stay cached, so onResumed can make them visible
     * again.
     */
    private static void setOverdialogVisibilities(final int v) {
        int size = overlay_dialogs.size();
        for (int i = 0; i < size; i++) {
            OverlayCustomDialog dlg = overlay_dialogs.valueAt(i);
            if (dlg != null) {
                dlg.setVisibility(v);
            }
        }
    }

    /**
     * Compares the intent's explicit component class name with each singleton class name; an
     * intent without a component is never matched.
     */
    private static boolean isSingletonIntent(@NonNull Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component != null) {
            for (int j = 0; j < SINGLETON_ACTIVITY_CLASSES.size(); j++) {
                Class clazz = SINGLETON_ACTIVITY_CLASSES.get(j);
                if (clazz.getName().equals(component.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the same Date object that onResumed stores, not a copy.
     */
    public static Date getLastResumeDate() {
        return lastResumeDate;
    }

}
