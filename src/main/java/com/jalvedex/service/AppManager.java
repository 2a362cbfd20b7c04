/*
 * Keeps an in-memory map from package name to label for installed apps, and mirrors each app into
 * the checkin database. initialize starts a background task that scans the package manager under
 * init_lock. On the UI thread, that task then swaps its result into the map under the class lock
 * and sets INITIALIZED, after which further initialize calls return at once. The query methods are
 * synchronized on the class and read the map. The exception is isInstalled, which asks the package
 * manager directly until the first scan has finished. addInstalledApp and removeUninstalledApp
 * update the map and the database for single packages between scans.
 */
package com.jalvedex.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.PPYCheckinDB;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class AppManager {
    /** application info */
    public static final class AppInfo {
        public String packageName;
        public String name;
        
        public AppInfo(String packageName, CharSequence name) {
            this.packageName = packageName;
            // The label is stored as a String, and a null label stays null.
            this.name = name == null ? null : name.toString();
        }
    }
    
    /**
     * Becomes true when a scan's result has been copied into INSTALLED_APPS. It is set back to
     * false when the scan or the copy fails.
     */
    public static boolean INITIALIZED = false;
    private static AsyncTask<Void, Integer, HashMap<String, AppInfo>> inittask;
    /**
     * Set inside doInBackground under init_lock and cleared in onPostExecute. If initialize is
     * called again before a scan finishes, the new task sees this flag and returns null without
     * scanning.
     */
    private static boolean initializing = false;
    private static Object init_lock = new Object();
    
    /**
     * Cache keyed by package name. It stays empty until the first scan's result is copied in.
     */
    private static HashMap<String, AppInfo> INSTALLED_APPS = new HashMap<String, AppInfo>();
    
    public static void initialize(@NonNull Context ctx) {
        // Until a scan has completed, each call starts a new background task.
        if (INITIALIZED) {
            return;
        }
        
        inittask = new AsyncTask<Void, Integer, HashMap<String, AppInfo>>() {
            @Override
            protected HashMap<String, AppInfo> doInBackground(Void... params) {
                // init_lock is a different lock from the class lock held by the query methods, so
                // those methods can still run while the scan is in progress.
                synchronized (init_lock) {
                    if (initializing) {
                        LogUtils.i("already initializing!");
                        return null;
                    }
                    initializing = true;
                    LogUtils.i("start!");
                    HashMap<String, AppInfo> infos = new HashMap<String, AppInfo>();
                    try {
                        PackageManager pm = Papaya.getApplicationContext().getPackageManager();
                        List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (ApplicationInfo a : applications) {
                            // Each app is written both to the local map and to the checkin
                            // database.
                            infos.put(a.packageName, new AppInfo(a.packageName, pm.getApplicationLabel(a)));
                            
                            // append to database
                            PPYCheckinDB.getDBInstance().insertOrUpdate(a.packageName,
                                    pm.getApplicationLabel(a).toString());
                        }
                        applications.clear();
                        // The database update check runs once, after all apps have been inserted.
                        PPYCheckinDB.getDBInstance().updateIfNeeded();
                    } catch (Exception e) {
                        // The partial map is still returned below. onPostExecute therefore
                        // installs the apps read before the exception and sets INITIALIZED back to
                        // true.
                        INITIALIZED = false;
                        LogUtils.e(e, "Failed in AppManager.initialize");
                    }
                    return infos;
                }
            }
            
            @Override
            protected void onPostExecute(HashMap<String, AppInfo> result) {
                // Runs on the UI thread and holds the class lock, so synchronized queries never
                // see the map half-replaced.
                synchronized (AppManager.class) {
                    // Null comes from a task that found a scan already running.
                    if (result == null) {
                        initializing = false;
                        return;
                    }
                    
                    try {
                        // Clearing and then copying replaces the cache wholesale, so apps missing
                        // from this scan disappear from it.
                        INSTALLED_APPS.clear();
                        INSTALLED_APPS.putAll(result);
                        INITIALIZED = true;
                        
                        sendReport();
                        
                        initializing = false;
                    } catch (Exception e) {
                        LogUtils.e(e, "Failed in onPostExecute");
                        INITIALIZED = false;
                        initializing = false;
                    }
                }
            }
        }.execute();
    }
    
    public static synchronized boolean isInstalled(String packageName) {
        if (!INITIALIZED) {
            PackageManager packageManager = Papaya.getApplicationContext().getPackageManager();
            try {
                // the cache is not ready yet, ask the package manager directly
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 1);
                // A null info falls through to the cache lookup below.
                if (info != null)
                    return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return INSTALLED_APPS.containsKey(packageName);
    }
    
    /**
     * Scans every cached label and compares it as exact, case-sensitive text. A null name, or a
     * cache that has not been filled yet, gives false.
     */
    public static synchronized boolean isInstalledByName(String name) {
        if (null != name) {
            Iterator<AppInfo> iter = INSTALLED_APPS.values().iterator();
            while (iter.hasNext()) {
                AppInfo info = iter.next();
                if (name.equals(info.name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static synchronized boolean isGame(String packageName) {
        // Only packages present in the cache reach the database's game check. A null or uncached
        // name gives false.
        if ((packageName != null) && INSTALLED_APPS.containsKey(packageName)) {
            return PPYCheckinDB.getDBInstance().isGame(packageName);
        }
        return false;
    }
    
    @NonNull public static synchronized List<String> listInstalled() {
        // Returns a new list, so callers can iterate it without holding the class lock.
        return new ArrayList<String>(INSTALLED_APPS.keySet());
    }
    
    @NonNull public static synchronized JSONArray listInstalled2JSON() {
        JSONArray ret = new JSONArray();
        // Only package names are added, in HashMap iteration order.
        for (String s : INSTALLED_APPS.keySet()) {
            ret.put(s);
        }
        return ret;
    }
    
    /**
     * Lists the installed apps of the given type from the checkin database.
     */
    @NonNull public static synchronized JSONArray listInstalled2JSON(int type) {
        return PPYCheckinDB.getDBInstance().getAppsByType(type);
    }
    
    @CheckForNull public static synchronized String getName(String packageName) {
        AppInfo info = INSTALLED_APPS.get(packageName);
        // Null when the package is not cached or its label was null.
        return info != null ? info.name : null;
    }
    
    public static void launchApplication(String packageName) {
        try {
            Context ctx = Papaya.getApplicationContext();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            // Nothing happens when the package has no launch intent, and failures are logged
            // rather than thrown.
            if (intent != null) {
                PPYActivityManager.startActivity(intent);
            }
        } catch (Exception e) {
            LogUtils.w(e, "failed to launch " + packageName);
        }
    }
    
    public static void sendReport() {
    }
    
    // called to update our local cached app info list
    protected static void addInstalledApp(@NonNull String packageName) {
        // Looks up one package, adds it to both the cache and the checkin database, then forces a
        // database update. A package that is not found is only printed.
        Context ctx = Papaya.getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null) {
                INSTALLED_APPS.put(packageName, new AppInfo(packageName, pm.getApplicationLabel(info)));
                PPYCheckinDB.getDBInstance().insertOrUpdate(packageName, pm.getApplicationLabel(info).toString());
                PPYCheckinDB.getDBInstance().forceUpdate();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    protected static void removeUninstalledApp(@NonNull String packageName) {
        // Removing a package that is not in the map leaves the map unchanged; the database is told
        // either way.
        INSTALLED_APPS.remove(packageName);
        PPYCheckinDB.getDBInstance().applicationUninstalled(packageName);
    }
}
