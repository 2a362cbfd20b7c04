/*
 * Keeps a local SQLite table of check-in and ad events and turns stored rows into encrypted upload
 * bodies. Each recording method formats the current time to the second in a fixed zone. It then
 * either adds one to the cnt of a row matching that second and the event's key fields, or inserts
 * a new row with cnt 1. Most recording methods then call EventDispatcher.resetPowerSaveMode.
 * getDBInstance creates the single instance and hands it to EventDispatcher.start. pickEvents
 * returns rows as CheckinEvent objects whose getRequestParam builds the "c=…&e=…" body,
 * deleteEvent removes a handled row, and sendEvent posts events itself and deletes each one the
 * server accepts.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.checkin.ad.AdInfo;
import com.jalvedex.checkin.analytics.EventDispatcher;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PPYCheckinEventDB {
    /**
     * The constructor and createCondition paste these column names straight into SQL text.
     * Changing one changes the column the SQL refers to, while an existing database file keeps the
     * old names.
     */
    private final static String EVENT_TABLE_NAME = "checkin_events";
    private final static String PACKAGE = "package";
    private final static String EVENT_TYPE = "eventtype";
    private final static String INSTALL_PATH = "installpath";
    private final static String USER = "user";
    private final static String TIME = "event_time";
    private final static String COUNT = "cnt";
    private static final String LOG_VERSION = "log_version";
    /**
     * Sent as log_version in every uploaded event, by both getRequestParam and sendEvent.
     */
    private static final int LOG_VERSION_VALUE = 2;
    private static final String EXTRA = "extra";

    private static final String CATEGORY = "category";
    /**
     * Default category. A row with no category value is read back as this one, and it is what goes
     * out as the c parameter.
     */
    private static final String CATEGORY_CHECKIN = "checkin_papaya";
    private static final String CATEGORY_CHECKIN_AD = "checkin_ad_papaya";

    private final static String EVENTTYPE_APPLAUNCH = "applaunch";
    private final static String EVENTTYPE_BANNER_CLOSE = "bannerclose";
    private final static String EVENTTYPE_BANNER_SHOW = "bannershow";
    private final static String EVENTTYPE_BANNER_CLICK = "click_checkin_v2";
    private final static String EVENTTYPE_BLOCK_TEMP = "click_close_v2";
    private final static String EVENTTYPE_BLOCK_PERMANANT = "click_closeforever";
    private final static String EVENTTYPE_NETWORK_INVALID = "network_invalid";
    private final static String EVENTTYPE_LOGIN_USER_BANNER_SHOW = "login_user_banner_show";
    private final static String EVENTTYPE_UNLOGIN_USER_BANNER_SHOW = "unlogin_user_banner_show";
    private final static String EVENTTYPE_NETWORK_CONNECT_ERROR = "connection_error";

    private final static String DBFILE = "checkinEventDB";
    private SQLiteDatabase db;
    /**
     * Upload endpoint that sendEvent posts to, built from the configured web host.
     */
    public static final String event_address = PapayaConfig.DEFAULT_WEB_HOST + "misc/json_cg_log";
    /**
     * Created lazily by tryToInitFormat. Every method that formats a time calls that first.
     */
    private SimpleDateFormat format;
    private boolean initialized = false;
    private static final String DEVICEID = "deviceid";
    private static final String IMEI = "imei";
    private static final String INSTALL_PACKAGE = "installpackage";
    private static final String MAC = "mac";
    private static final String SOURCE = "source";
    private static final String VER = "version";

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Shared instance, set on the first getDBInstance call and returned by every later one.
     */
    private static PPYCheckinEventDB dbInstance;

    /**
     * synchronized stops two threads from both seeing null, which would create two instances and
     * start the dispatcher twice. The new instance goes to EventDispatcher.start together with 20
     * and the application context. Later calls return the same object without restarting anything.
     */
    public synchronized static PPYCheckinEventDB getDBInstance() {
        if (dbInstance == null) {
            dbInstance = new PPYCheckinEventDB();
            EventDispatcher.getInstance().start(20, Papaya.getApplicationContext(),
                    dbInstance);
        }
        return dbInstance;
    }

    private PPYCheckinEventDB() {
        // Opens the private database file, creating it on first use. The handle is kept in db and
        // is not closed by this class.
        db = Papaya.getApplicationContext().openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);
        // Base schema. The alter statements below add extra and category, so a file whose table
        // lacks those columns gains them.
        String sql = "create table if not exists checkin_events (" + "id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                + PACKAGE + " nchar(50)," + EVENT_TYPE + " nchar(50)," + INSTALL_PATH + " nchar(50)," + USER
                + " nchar(50), " + TIME + " INTEGER," + COUNT + " INTEGER default 0)";
        db.compileStatement(sql).execute();
        // Adding a column that already exists raises SQLException, which is swallowed. Running
        // both alters on every start therefore leaves the table unchanged the second time, and the
        // constructor still completes.
        try {
            String sql2 = "alter table checkin_events add " + EXTRA + " VARCHAR(255)";
            db.compileStatement(sql2).execute();
        } catch (SQLException e) {
            // ignore
        }
        try {

            String sql2 = "alter table checkin_events add " + CATEGORY + " VARCHAR(255)";

            db.compileStatement(sql2).execute();
        } catch (SQLException e) {
            // ignore
        }

    }

    /**
     * One stored row as a JSON object plus its upload category. id ties it back to its table row
     * so deleteEvent can remove it.
     */
    public static class CheckinEvent {
        /**
         * -1 means no row id; deleteEvent refuses such an event.
         */
        private int id = -1;
        private JSONObject jsonObj;
        private String category;

        private CheckinEvent(JSONObject jsonobj) {
            // pickEvents stores every column as a string, and optInt turns a numeric string such
            // as "17" into 17. A missing or unparseable id leaves -1.
            this.id = jsonobj.optInt("id", -1);
            // A NULL category column arrives here without the key, because putting a null value
            // into an org.json object drops the key, so it falls back to checkin_papaya. The key
            // is then removed so the category stays out of the JSON body and travels only as the c
            // parameter.
            this.category = jsonobj.optString(CATEGORY, CATEGORY_CHECKIN);
            jsonobj.remove(CATEGORY);
            this.jsonObj = jsonobj;
        }

        @Override
        public String toString() {

            // Diagnostic form, for example "checkin_papaya:{…}".
            return this.category + ":" + this.jsonObj.toString();
        }

        /**
         * Builds "c=<category>&e=<encrypted JSON>" for this event. Device and app fields are added
         * to jsonObj itself, so the object is changed by the call. Returns null if any step in the
         * second try throws.
         */
        public String getRequestParam() {
            TelephonyManager TelephonyMgr = (TelephonyManager) Papaya.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            String szImei = TelephonyMgr.getDeviceId();
            WifiManager wm = (WifiManager) Papaya.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String source = "";
            String version = "";
            try {
                // Version name and the manifest "source" meta-data. If the package lookup fails,
                // the trace is printed and both stay empty.
                PackageInfo pi = Papaya.getApplicationContext().getPackageManager().getPackageInfo(
                        Papaya.getApplicationContext().getPackageName(), 0);
                version = pi.versionName;
                ApplicationInfo ai = Papaya.getApplicationContext()
                        .getPackageManager()
                        .getApplicationInfo(Papaya.getApplicationContext().getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle MANIFEST_METADATA = ai.metaData;
                // When the manifest has no meta-data the source stays empty.
                source = MANIFEST_METADATA == null ? "" : MANIFEST_METADATA.getString(SOURCE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The MAC and IMEI may be null; they are then sent as empty strings.
            String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
            String request = null;

            try {
                // Renames package to eventpackage before adding the shared fields. Every put
                // overwrites, so calling this method again yields the same keys.
                this.jsonObj = replacekeys(this.jsonObj);
                this.jsonObj.put(LOG_VERSION, LOG_VERSION_VALUE);
                this.jsonObj.put(INSTALL_PACKAGE, Papaya.getApplicationContext().getPackageName());
                this.jsonObj.put(DEVICEID, LangUtils.getDeviceID(Papaya.getApplicationContext()));
                this.jsonObj.put(IMEI, szImei == null ? "" : szImei);

                this.jsonObj.put(MAC, m_szWLANMAC == null ? "" : m_szWLANMAC);
                this.jsonObj.put(SOURCE, source == null ? "" : source);
                this.jsonObj.put(VER, version == null ? "" : version);
                // A NULL extra column, as in rows from updateEventCountRecord, arrives without the
                // key. It gets the text "{}" here so the key is present in every body.
                if (!this.jsonObj.has(EXTRA)) {
                    this.jsonObj.put(EXTRA, "{}");
                }

                String events = this.jsonObj.toString();
                // The JSON text is encrypted by WebUtils.encrypt and then URL-encoded. URLEncoder
                // writes a space as "+", which is rewritten to "%20", so "a b" becomes "a%20b".
                events = WebUtils.encrypt(events);

                String params = LangUtils.format("c=%s&e=%s", category, URLEncoder.encode(events, "UTF-8").replace(
                        "+", "%20"));
                request = params;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return request;
        }

        /**
         * Moves each oldkeys entry to the newkeys entry at the same index, so the two arrays must
         * stay equal in length and order. A JSONException is logged, and the object is returned as
         * it stands.
         */
        private JSONObject replacekeys(JSONObject obj) {
            String[] newkeys = new String[] { "eventpackage" };
            String[] oldkeys = new String[] { "package" };
            try {
                for (int i = 0; i < newkeys.length; i++) {
                    if (obj.has(oldkeys[i])) {
                        String value = obj.getString(oldkeys[i]);
                        obj.put(newkeys[i], value);
                        obj.remove(oldkeys[i]);
                    }
                }
            } catch (JSONException e) {
                LogUtils.e("PPYCheckinEventDB replacekeys error : %s", e.toString());
            }
            return obj;
        }
    }

    /**
     * Returns up to num stored events ordered by the strftime value of event_time, or null when
     * num is zero or negative. The array length comes from the cursor count, so an empty table
     * gives an empty array, not null.
     */
    public CheckinEvent[] pickEvents(int num) {
        if (num <= 0) {
            return null;
        } else {
            // No selection is given, so rows of every category come back together. The limit is
            // passed as text.
            Cursor c = db.query(EVENT_TABLE_NAME, null, null, null, null, null, "strftime(" + TIME + ")", String
                    .valueOf(num));
            int count = 0;
            CheckinEvent[] retEv = new CheckinEvent[c.getCount()];
            while (c.moveToNext()) {
                JSONObject jsonobj = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {

                    try {
                        // Every column, id included, is copied as a string. A NULL column gives a
                        // null value, which leaves no key.
                        jsonobj.put(c.getColumnName(i), c.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The constructor pulls id and category out of this object.
                CheckinEvent ev = new CheckinEvent(jsonobj);
                retEv[count++] = ev;

            }
            c.close();
            return retEv;
        }

    }

    /**
     * Deletes the row behind a picked event by its id. It returns true whenever the id is usable,
     * whether or not a row was removed. It returns false for null or for an event with no id.
     */
    public boolean deleteEvent(CheckinEvent event) {
        if (event != null && event.id > -1) {
            // Valid event to be deleted

            db.delete(EVENT_TABLE_NAME, "id == ?", new String[] { String.valueOf(event.id) });
            return true;
        } else {
            return false;
        }
    }

    /************ Many function for different event type *************/

    /**
     * Records an "openmarket" event for the given store choice, counting repeats within the same second.
     * 
     * @param stores
     *            stores offered to the user
     * @param pickedStore
     *            store the user picked
     * @param query
     *            query searched by user
     */
    public void track3rdPartyStore(String[] stores, String pickedStore, String query) {
        Calendar calendar = Calendar.getInstance();
        String extra;
        try {
            // The stores array is kept as its JSON array text inside this object, so the extra
            // column holds a string within a string, e.g. {"stores":"[\"a\",\"b\"]",…}.
            JSONObject tmp = new JSONObject();
            JSONArray tmp2 = new JSONArray();
            for (String str : stores) {
                tmp2.put(str);
            }
            tmp.put("stores", tmp2.toString());
            tmp.put("picked", pickedStore);
            tmp.put("query", query);
            extra = tmp.toString();
        } catch (JSONException e) {
            LogUtils.w("failed to build json string!");
            return;
        }
        tryToInitFormat();
        String time = format.format(calendar.getTime());
        String eventType = "openmarket";
        // createCondition fills the five $ marks in order. Rows merge only when second, package,
        // user, type and extra all match, so a different pick or query in the same second starts
        // its own row.
        String condition = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?", TIME,
                PACKAGE, USER, EVENT_TYPE, EXTRA);
        String[] args = new String[] { time, Papaya.getApplicationContext().getPackageName(), CheckinUtil.getUser(),
                eventType, extra, };
        Cursor c = db.query(true, EVENT_TABLE_NAME, new String[] { COUNT }, condition, args, null, null, null, null);
        int nCnt = 0;
        // A match gets cnt + 1, e.g. 2 becomes 3. The update uses the same condition, so every
        // matching row gets the new count.
        if (c.moveToFirst()) {
            nCnt = c.getInt(0);
            c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COUNT, nCnt + 1);
            db.update(EVENT_TABLE_NAME, contentValues, condition, args);
        } else {
            // No match, so insert with cnt 1. No category is set here, so the row is read back as
            // checkin_papaya.
            c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER, CheckinUtil.getUser());
            contentValues.put(EVENT_TYPE, eventType);
            contentValues.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext()
                    .getPackageName()));
            contentValues.put(PACKAGE, Papaya.getApplicationContext().getPackageName());
            contentValues.put(TIME, time);
            contentValues.put(EXTRA, extra);
            contentValues.put(COUNT, 1);
            db.insert(EVENT_TABLE_NAME, null, contentValues);
        }

    }

    // Does nothing.
    public void trackFloatingAdEvent(String event, AdInfo ad) {

    }

    /**
     * Same counting scheme as track3rdPartyStore, with the caller's event as the type and extra
     * like {"action":"show","aid":12}. Unlike that method, it ends by calling resetPowerSaveMode.
     */
    public void trackPopAdEvent(String event, String action, int aid) {

        Calendar calendar = Calendar.getInstance();
        String param;
        try {
            JSONObject tmp = new JSONObject();
            tmp.put("action", action);
            tmp.put("aid", aid);
            param = tmp.toString();
        } catch (JSONException e) {
            LogUtils.w("failed to build json string!");
            return;
        }
        tryToInitFormat();
        String time = format.format(calendar.getTime());
        String eventType = event;
        String condition = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?", TIME,
                PACKAGE, USER, EVENT_TYPE, EXTRA);
        String[] args = new String[] { time, Papaya.getApplicationContext().getPackageName(), CheckinUtil.getUser(),
                eventType, param, };
        Cursor c = db.query(true, EVENT_TABLE_NAME, new String[] { COUNT }, condition, args, null, null, null, null);
        int nCnt = 0;
        if (c.moveToFirst()) {
            nCnt = c.getInt(0);
            c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COUNT, nCnt + 1);
            db.update(EVENT_TABLE_NAME, contentValues, condition, args);
        } else {
            c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER, CheckinUtil.getUser());
            contentValues.put(EVENT_TYPE, eventType);
            contentValues.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext()
                    .getPackageName()));
            contentValues.put(PACKAGE, Papaya.getApplicationContext().getPackageName());
            contentValues.put(TIME, time);
            contentValues.put(EXTRA, param);
            contentValues.put(COUNT, 1);
            db.insert(EVENT_TABLE_NAME, null, contentValues);
        }
        EventDispatcher.getInstance().resetPowerSaveMode();
    }

    /**
     * This wrapper and the ones below count one occurrence for the given package under a fixed
     * event type, with the current user, through updateEventCountRecord.
     */
    public void appLaunched(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_APPLAUNCH);
    }

    public void bannerShown(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_SHOW);

    }

    public void bannerClicked(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLICK);
    }

    public void bannerClosed(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLOSE);

    }

    public void bannerClosedTemporary(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BLOCK_TEMP);
    }

    public void bannerClosedPermanent(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BLOCK_PERMANANT);
    }

    public void networkInvalid(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_NETWORK_INVALID);
    }

    /**
     * Same empty-user mapping as the two-argument updateEventCountRecord, written out inline.
     */
    public void loginUserBannerShown(String packagename) {

        String userString = CheckinUtil.getUser();
        if (LangUtils.isEmpty(userString)) {
            userString = "";
        }
        updateEventCountRecord(packagename, EVENTTYPE_LOGIN_USER_BANNER_SHOW, userString);
    }

    /**
     * Always records an empty user, so these rows never merge with rows stored for a logged-in
     * user.
     */
    public void unloginUserBannerShown(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_UNLOGIN_USER_BANNER_SHOW, "");
    }

    public void connectionFailed(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_NETWORK_CONNECT_ERROR);
    }

    /**
     * Whatever LangUtils.isEmpty treats as empty becomes "", so the stored user and the match
     * argument agree.
     */
    public void updateEventCountRecord(String packagename, String eventType) {
        String userString = CheckinUtil.getUser();
        if (LangUtils.isEmpty(userString)) {
            userString = "";
        }
        updateEventCountRecord(packagename, eventType, userString);
    }

    /**
     * Fills in checkin_papaya as the category.
     */
    public void updateEventCountRecord(String packagename, String eventType, String userStr) {
        updateEventCountRecord(packagename, eventType, userStr, CATEGORY_CHECKIN);
    }

    /**
     * Records one app_installed row, guarded by the "uploaded" flag in the ppyinst preferences.
     * The flag is set right after the local insert, so it marks the event as stored, not as sent.
     * Clearing the app's data clears the flag.
     */
    public void sendInstallEvent() {
        SharedPreferences preference = Papaya.getApplicationContext().getSharedPreferences(
                "ppyinst", Context.MODE_PRIVATE);
        // if has been uploaded.
        if (preference.getBoolean("uploaded", false)) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        tryToInitFormat();
        String time = format.format(calendar.getTime());
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER, CheckinUtil.getUser());
        contentValues.put(EVENT_TYPE, "app_installed");
        contentValues.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
        contentValues.put(PACKAGE, Papaya.getApplicationContext().getPackageName());
        contentValues.put(TIME, time);
        contentValues.put(CATEGORY, CATEGORY_CHECKIN);
        contentValues.put(COUNT, 1);
        // A plain insert with no counting; only the flag check above keeps it from repeating.
        db.insert(EVENT_TABLE_NAME, null, contentValues);
        // mark the install event as recorded

        preference.edit().putBoolean("uploaded", true).commit();
        EventDispatcher.getInstance().resetPowerSaveMode();

    }

    /**
     * Core counter: calls for the same package, user and type within one second share a row whose
     * cnt grows. For example, three bannerShown calls in one second leave one row with cnt 3, and
     * a call in the next second starts a new row with cnt 1. extra is not part of the match.
     */
    public void updateEventCountRecord(String packagename, String eventType, String userStr, String category) {
        Calendar calendar = Calendar.getInstance();
        tryToInitFormat();
        // Second resolution in GMT-07:00; this same string is both stored and matched.
        String time = format.format(calendar.getTime());
        String condition = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ?", TIME, PACKAGE, USER,
                EVENT_TYPE);
        // The match uses userStr, the same user that is stored in the row.
        String[] args = new String[] { time, packagename, userStr, eventType };
        Cursor c = db.query(true, EVENT_TABLE_NAME, new String[] { COUNT }, condition, args, null, null, null, null);
        int nCnt = 0;
        if (c.moveToFirst()) {
            nCnt = c.getInt(0);
            c.close();
            ContentValues contentValues = new ContentValues();
            // The update rewrites every column, category included, so the category of the latest
            // call is the one kept.
            contentValues.put(USER, userStr);
            contentValues.put(EVENT_TYPE, eventType);
            contentValues.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext()
                    .getPackageName()));
            contentValues.put(PACKAGE, packagename);
            contentValues.put(TIME, time);
            contentValues.put(COUNT, nCnt + 1);
            contentValues.put(CATEGORY, category);
            db.update(EVENT_TABLE_NAME, contentValues, condition, args);
        } else {
            c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER, userStr);
            contentValues.put(EVENT_TYPE, eventType);
            contentValues.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext()
                    .getPackageName()));
            contentValues.put(PACKAGE, packagename);
            contentValues.put(TIME, time);
            contentValues.put(CATEGORY, category);
            contentValues.put(COUNT, 1);
            db.insert(EVENT_TABLE_NAME, null, contentValues);
        }
        // Called after every counted event, whether it updated or inserted.
        EventDispatcher.getInstance().resetPowerSaveMode();
    }

    /**
     * Created on first use. The zone is fixed to GMT-07:00, so stored times do not follow the
     * device's zone setting.
     */
    private void tryToInitFormat() {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT-07:00"));
        }
    }

    // Replaces each "$" in turn with the given column names.
    private String createCondition(String condition, String... vars) {
        // Example: " $ == ? and $ == ?" with TIME and PACKAGE gives " event_time == ? and package
        // == ?". Extra names are ignored, and too few names leave "$" in the text.
        String ret = condition;
        for (String s : vars) {
            ret = ret.replaceFirst("\\$", s);
        }
        return ret;
    }

    /**
     * Moves a "package" value to "eventpackage" in the same object and returns that object. A
     * JSONException is logged, and the object is returned as it stands.
     */
    private JSONObject replacekeys(JSONObject obj) {
        String[] newkeys = new String[] { "eventpackage" };
        String[] oldkeys = new String[] { "package" };
        try {
            for (int i = 0; i < newkeys.length; i++) {
                if (obj.has(oldkeys[i])) {
                    String value = obj.getString(oldkeys[i]);
                    obj.put(newkeys[i], value);
                    obj.remove(oldkeys[i]);
                }
            }
        } catch (JSONException e) {
            LogUtils.e("PPYCheckinEventDB replacekeys error : %s", e.toString());
        }
        return obj;
    }

    /**
     * Posts each event separately to event_address, with the same added fields and encoding as
     * getRequestParam. A row is deleted only when the response body is exactly "1".
     */
    private void sendEvent(String category, JSONObject[] events) {
        TelephonyManager TelephonyMgr = (TelephonyManager) Papaya.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String szImei = TelephonyMgr.getDeviceId();
        WifiManager wm = (WifiManager) Papaya.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String source = "";
        String version = "";
        try {
            PackageInfo pi = Papaya.getApplicationContext().getPackageManager().getPackageInfo(
                    Papaya.getApplicationContext().getPackageName(), 0);
            version = pi.versionName;
            ApplicationInfo ai = Papaya.getApplicationContext().getPackageManager().getApplicationInfo(
                    Papaya.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle MANIFEST_METADATA = ai.metaData;
            source = MANIFEST_METADATA.getString(SOURCE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        // Each event has its own try block, so a failed post or delete prints a trace and the loop
        // moves on. That event's row stays in the table.
        for (JSONObject evItem : events) {
            try {
                evItem = replacekeys(evItem);
                evItem.put(LOG_VERSION, LOG_VERSION_VALUE);
                evItem.put(INSTALL_PACKAGE, Papaya.getApplicationContext().getPackageName());
                evItem.put(DEVICEID, LangUtils.getDeviceID(Papaya.getApplicationContext()));
                evItem.put(IMEI, szImei == null ? "" : szImei);
                evItem.put(MAC, m_szWLANMAC == null ? "" : m_szWLANMAC);
                evItem.put(SOURCE, source == null ? "" : source);
                evItem.put(VER, version == null ? "" : version);
                if (!evItem.has(EXTRA)) {
                    evItem.put(EXTRA, "{}");
                }

                String encryptEvents = evItem.toString();
                encryptEvents = WebUtils.encrypt(encryptEvents);

                String params = LangUtils.format("c=%s&e=%s", category, URLEncoder.encode(encryptEvents, "UTF-8").replace("+",
                        "%20"));

                URLConnection conn = new URL(event_address).openConnection();
                // setDoOutput makes the connection send a request body, which for HTTP means a
                // POST.
                conn.setDoOutput(true);

                // Get the output stream from the connection you created
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                // Write your data to the output stream
                wr.write(params);
                wr.flush();

                // Close the writer; you're done writing data
                wr.close();

                // Reading the response completes the exchange. Any body other than "1" leaves the
                // row in place.
                String rspsCode = IOUtils.stringFromStream(conn.getInputStream());
                if ("1".equals(rspsCode)) {
                    // The id is read from the event JSON itself. If the key is missing, getString
                    // throws, the catch below handles it, and nothing is deleted.
                    db.delete(EVENT_TABLE_NAME, "id == ?", new String[] { evItem.getString("id") });
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public void trackFloatingAdEvent(String type, int aid, int st,
			String category, String extra) {
	}
}
