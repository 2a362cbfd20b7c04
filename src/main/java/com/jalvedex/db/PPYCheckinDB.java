/*
 * Keeps a private SQLite record of installed packages, each tagged with a type code from Types,
 * plus a table of plugin priorities, behind one shared instance. Install and uninstall calls add
 * rows or flip the installed flag, and new rows start as unknown. A background task gathers
 * installed unknown packages, posts them to the server and writes back the type the server returns
 * for each one. Queries then read those types to answer game checks and build JSON package lists.
 * Database access is serialized on the lock field, and the initialized flag records whether the
 * last server pass finished.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PPYCheckinDB {
    /**
     * Values stored in the apptype column; a new row defaults to unknown (2) until the server
     * gives it a type.
     */
    public interface Types {
        public static final int game = 0;
        public static final int nongame = 1;
        public static final int unknown = 2;
        public static final int notfound = 3;
        public static final int firstparty = 4;
    }

    private static final String DBFILE="checkinDB";
    private static final String APP_TABLE_NAME="apps";
    private static final String PACKAGE="package";
    private static final String APPTYPE="apptype";
    private static final String APPNAME="name";
    private static final String INSTALLED="installed";
    private static final String CHECKIN_TABLE_NAME="checkins";
    private static final String CHECKIN_TIME="checkintime";
    private static final String REPORT_STATUS="reportstatus";
    private static final String PRIORITY_TABLE_NAME="plugins";
    private static final String PLUGIN_NAME="pluginname";
    private static final String CHECKINS="checkin";
    private static final String PRIORITY="priority";


    private static PPYCheckinDB dbInstance=null;
    private static Object init_lock =new Object();

    /**
     * Set by the server update once it completes or finds nothing to send, and cleared when it
     * throws; updateIfNeeded checks it to decide whether to run.
     */
    private boolean initialized =false;

    private SQLiteDatabase db;
    /**
     * Guards every use of db so that queries and writes from the UI thread and the background
     * update do not interleave.
     */
    private Object lock =new Object();
    private static final String SUB_URL = "misc/check_package";
    private static final String UPDATE_URL = PapayaConfig.DEFAULT_WEB_HOST + SUB_URL;

    /**
     * Opens or creates the database in app-private mode and creates the three tables only when
     * they are missing, so existing rows survive each new instance.
     */
    private PPYCheckinDB() {
        synchronized (lock){
            db = Papaya.getApplicationContext().openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);

            // installed defaults to 0 and apptype to 2 (unknown); addAPP sets installed to 1
            // explicitly.
            SQLiteStatement statement=db.compileStatement("create table if not exists apps (package nchar(50),name nchar(50),installed int DEFAULT 0,apptype int DEFAULT 2)");
            statement.execute();
            statement =db.compileStatement("create table if not exists plugins (pluginname nchar(50),priority int DEFAULT 0)");
            statement.execute();
            statement=db.compileStatement("create table if not exists checkins (package nchar(50) ,checkin int DEFAULT 0,checkintime INTEGER ,reportstatus INTEGER DEFAULT 0)");
            statement.execute();
        }
    }
	public boolean isInitialized(){
		return initialized;
	}
    /**
     * Lazy singleton; init_lock ensures concurrent first callers share a single instance, and
     * after closeDB the next call builds and reopens a new one.
     */
    public static PPYCheckinDB getDBInstance(){
        synchronized (init_lock){
            if(dbInstance==null){
                dbInstance=new PPYCheckinDB();
            }
        }
        return dbInstance;
    }

    public void initialize(){
    }
	
    private void addAPP(String appname,String packagename,int type){
        ContentValues contentValues=new ContentValues();
        contentValues.put(PACKAGE,packagename);
        contentValues.put(APPNAME, appname);
        contentValues.put(APPTYPE, type);
        contentValues.put(INSTALLED, 1);
        synchronized (lock){
            db.insert(APP_TABLE_NAME, null, contentValues);
        }

    }


    /**
     * Returns the distinct names of installed packages whose type equals the argument, as a JSON
     * array such as ["a.b","c.d"], or [] when none match.
     */
    public JSONArray getAppsByType(int type){
        JSONArray appArray=new JSONArray();
        synchronized(lock){
            Cursor cursor=db.query(true, APP_TABLE_NAME, new String[]{PACKAGE}, createCondition("$ == ? and $ == 1",APPTYPE,INSTALLED),new String[]{String.valueOf(type)}, null, null, null, null);
            int columnIndex=cursor.getColumnIndex(PACKAGE);
            while(cursor.moveToNext()){
                String packagename=cursor.getString(columnIndex);
                appArray.put(packagename);
            }
            cursor.close();
        }
        return appArray;
    }


    /**
     * Excludes only nongame (1), so installed packages of type game, unknown, notfound and
     * firstparty are all returned, serialized to a JSON string.
     */
    public String getAllGames(){
        JSONArray appArray=new JSONArray();
        synchronized (lock){
            Cursor cursor=db.query(true, APP_TABLE_NAME, new String[]{PACKAGE}, createCondition("$ != ? and $ == 1",APPTYPE,INSTALLED),new String[]{String.valueOf(1)}, null, null, null, null);
            int columnIndex=cursor.getColumnIndex(PACKAGE);
            while(cursor.moveToNext()){
                String packagename=cursor.getString(columnIndex);
                appArray.put(packagename);
            }
            cursor.close();
        }
        return appArray.toString();
    }

    /**
     * Deletes every row for the package, unlike applicationUninstalled, which keeps the row and
     * clears its flag.
     */
    public void removeApp(String packagename){
        synchronized (lock){
            db.delete(APP_TABLE_NAME,createCondition("$ == ?", PACKAGE),new String[]{packagename});
        }
    }


    /**
     * A null package name is ignored.
     */
    public void insertOrUpdate(String packagename,String appname){
        if(packagename!=null){
            boolean insert=false;
            synchronized (lock){
                Cursor cursor=db.query(true, APP_TABLE_NAME, new String[]{}, createCondition("$ ==?", PACKAGE),new String[]{packagename}, null, null, null, null);
                // True when a row for the package already exists; that row then only gets
                // installed set back to 1 and keeps its type and name, otherwise a new unknown row
                // is added.
                insert=cursor.getCount()>0;
                cursor.close();
            }
            if(insert){
                updateAppInstallStatus(packagename, 1);
            }else{
                addAPP(appname,packagename, Types.unknown);
            }
        }

    }
    /**
     * Does nothing for a package with no row; otherwise its installed flag becomes 0 so type
     * queries skip it while its type is kept.
     */
    public void applicationUninstalled(String packagename){
        synchronized (lock){
            Cursor cursor=db.query(APP_TABLE_NAME, new String[]{PACKAGE}, createCondition("$ == ?", PACKAGE),new String[]{packagename}, null, null, null);
            if(cursor.moveToFirst()){
                cursor.close();
            }else{
                cursor.close();
                return ;
            }
        }
        updateAppInstallStatus(packagename, 0);
    }

    public synchronized String getFirstPartyGames(){
        return null;
    }
    public synchronized String getThirdPartyGames(){
        return null;
    }

    /**
     * True only when a row for the package has type game (0) or firstparty (4); installed is not
     * checked, so an uninstalled game still counts.
     */
    public boolean isGame(String packageName) {
        if (packageName == null) {
            return false;
        }
        boolean isGame = false;
        synchronized (lock) {
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition("$ == ? and ($ == ? or $ ==?)", PACKAGE, APPTYPE, APPTYPE),
                    new String[]{packageName, String.valueOf(Types.game), String.valueOf(Types.firstparty)}, null, null, null, null);
            isGame = cursor.getCount() > 0;
            cursor.close();
        }
        return isGame;
    }

    /**
     * Matches type firstparty (4) only, without checking the installed flag.
     */
    public boolean isFirstPartyGame(String packageName) {
        if (packageName == null) {
            return false;
        }
        boolean isFirstPartyGame = false;
        synchronized (lock) {
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition("$ == ? and $ == ?", PACKAGE, APPTYPE),
                    new String[]{packageName, String.valueOf(Types.firstparty)}, null, null, null, null);
            isFirstPartyGame = cursor.getCount() > 0;
            cursor.close();
        }
        return isFirstPartyGame;
    }

    /**
     * Starts the server update on a background thread only while initialized is false, so repeated
     * calls after a successful pass do nothing.
     */
    public void updateIfNeeded() {
        if (!initialized) {
            (new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    updateAppTypesFromServer();
                    return null;
                }
            }).execute();
        }
    }

    /**
     * Always runs the server update; afterwards initialized is set true whatever the outcome,
     * since updateAppTypesFromServer catches its own errors.
     */
    public void forceUpdate() {
        (new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateAppTypesFromServer();
                initialized = true;
                return null;
            }
        }).execute();
    }

    private void updateAppTypesFromServer() {
        String applist = getUnknownApps();
        // "[]" is what getUnknownApps yields when no installed package is unknown, so there is
        // nothing to ask the server about.
        if (applist.equals("[]")) {
            initialized = true;
            return;
        }
        // Serializes whole request-and-update passes on the instance, separately from the database
        // lock taken inside each update.
        synchronized (this) {
            try {
                URL url = new URL(UPDATE_URL);
                // Sends a form body with one field, packages, holding the URL-encoded JSON array,
                // for example ["a.b"] becomes packages=%5B%22a.b%22%5D.
                String data = URLEncoder.encode("packages", "UTF-8") + "=" + URLEncoder.encode(applist, "UTF-8");
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // The reply is read as a JSON object mapping each package name to its new type
                // code.
                JSONObject result = new JSONObject(IOUtils.stringFromStream(conn.getInputStream()));
                // An empty reply object makes names() return null, which throws and leaves
                // initialized false through the catch below.
                for (int i = 0; i < result.names().length(); i++) {
                    String packagename = result.names().getString(i);
                    int type = result.getInt(packagename);
                    updateAppType(packagename, type);
                }
                initialized = true;
            } catch (Exception e) {
                // Any network, parsing or type error lands here; types already written for earlier
                // packages in this reply are kept.
                initialized = false;
                e.printStackTrace();
            }
        }
    }

    private String getUnknownApps() {
        JSONArray appArray=new JSONArray();
        synchronized(lock){
            // Selects only installed rows still at the unknown type, so packages the server
            // already typed are not sent again.
            Cursor cursor=db.query(true, APP_TABLE_NAME, new String[]{PACKAGE}, createCondition(" $ == 1 and $ == ?", INSTALLED,APPTYPE),new String[]{String.valueOf(Types.unknown)}, null, null, null, null);
            int columnIndex=cursor.getColumnIndex(PACKAGE);
            while(cursor.moveToNext()){
                String packagename=cursor.getString(columnIndex);
                appArray.put(packagename);
            }
            cursor.close();
        }
        return appArray.toString();
    }


    /**
     * Sets the type on every row with this package name; a package the server returns without a
     * row changes nothing.
     */
    private void updateAppType(String packagename,int new_type){
        ContentValues contentValues=new ContentValues();
        contentValues.put(PACKAGE, packagename);
        contentValues.put(APPTYPE,new_type);
        synchronized(lock){
            db.update(APP_TABLE_NAME, contentValues, createCondition("$ == ? ",PACKAGE), new String[]{packagename});
        }
    }
    /**
     * Used with 1 on reinstall and 0 on uninstall; type and name stay untouched.
     */
    private void updateAppInstallStatus(String packagename,int new_status){
        ContentValues contentValues=new ContentValues();
        contentValues.put(PACKAGE, packagename);
        contentValues.put(INSTALLED,new_status);
        synchronized(lock){
            db.update(APP_TABLE_NAME, contentValues, createCondition("$ == ? ",PACKAGE), new String[]{packagename});
        }
    }
    // Replaces each "$" in the condition, in order, with the given column names.
    private String createCondition(String condition,String... parameters){
        // For example "$ == ? and $ == 1" with apptype and installed becomes "apptype == ? and
        // installed == 1"; extra names beyond the number of "$" are ignored.
        for(String parameter:parameters){
            condition=condition.replaceFirst("\\$", parameter);
        }
        return condition;
    }


    /**
     * Takes a JSON array of objects with pluginname and priority keys and writes one row per
     * plugin, with priority 0 when the key is absent.
     */
    public synchronized void updatePluginPriorities(String jsonString){
        try {
            JSONArray pluginArray=new JSONArray(jsonString);
            for(int i=0;i<pluginArray.length();i++){
                boolean newPlugin=false;
                JSONObject plugin=pluginArray.getJSONObject(i);
                if(plugin.optString(PLUGIN_NAME)!=null){
                    Cursor cursor=db.query(PRIORITY_TABLE_NAME, new String[]{},createCondition("$ == ?", PLUGIN_NAME),new String[]{plugin.optString(PLUGIN_NAME)}, null, null, null);
                    // True when the plugin already has a row; that row is then updated in place,
                    // otherwise a new row is inserted, so each name keeps a single entry.
                    newPlugin=cursor.getCount()>0;
                    if(newPlugin){
                        ContentValues contentValues=new ContentValues();
                        contentValues.put(PLUGIN_NAME, plugin.optString(PLUGIN_NAME));
                        contentValues.put(PRIORITY, plugin.optInt(PRIORITY, 0));
                        db.update(PRIORITY_TABLE_NAME, contentValues, createCondition("$ == ?",PLUGIN_NAME), new String[]{plugin.optString(PLUGIN_NAME)});
                    }else{
                        ContentValues contentValues=new ContentValues();
                        contentValues.put(PLUGIN_NAME, plugin.optString(PLUGIN_NAME));
                        contentValues.put(PRIORITY, plugin.optInt(PRIORITY, 0));
                        db.insert(PRIORITY_TABLE_NAME, null, contentValues);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns a map of plugin name to priority, or null rather than an empty map when the table
     * has no rows.
     */
    public Map<String, Integer> getPriorities(){
        Map<String, Integer> priorities=null;
        synchronized(lock){
            Cursor cursor=db.query(PRIORITY_TABLE_NAME, new String[]{PLUGIN_NAME,PRIORITY}, null, null, null, null, null);
            if(cursor.getCount()>0){
                priorities=new HashMap<String, Integer>();
                while(cursor.moveToNext()){
                    priorities.put(cursor.getString(cursor.getColumnIndex(PLUGIN_NAME)), cursor.getInt(cursor.getColumnIndex(PRIORITY)));
                }
                cursor.close();
            }else{
                cursor.close();
            }
        }
        return priorities;
    }



    /**
     * Closes the database and clears the shared instance, so later calls on this object cannot use
     * db.
     */
    @Override
    public void finalize() {
        db.close();
        db = null;
        dbInstance =null;
    }
    /**
     * Closes the current instance, if any; the next getDBInstance call opens the database again.
     */
    public static void closeDB() {
        if (dbInstance != null) {
            dbInstance.finalize();
            dbInstance = null;
        }
    }
}
