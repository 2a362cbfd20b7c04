/*
 * Keeps one Database per id and scope for the web layer. Scope 3 and below open in memory; higher
 * scopes open as files named from the scope, the md5 of the id and, except for scope 6, the user
 * ID. openDatabase returns a cached instance or creates and registers one, and sessionDB,
 * connectionDB and settingDB are fixed ids at scopes 4, 3 and 6. Server messages can run SQL in a
 * database or store feature flags in the session database. initialize deletes leftover scope-4
 * files and registers the manager as a connection delegate, so losing the connection closes the
 * scope-3 databases.
 */
package com.jalvedex.db;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class WebDatabaseManager implements Clearable, PotpConnectionDelegate {
    private static WebDatabaseManager ourInstance;

    /**
     * The outer key is the scope; the inner key is the caller's dbId, not the file name.
     */
    private HashMap<Integer, HashMap<String, Database>> scopeMap;

    public synchronized static WebDatabaseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new WebDatabaseManager();
        }
        return ourInstance;
    }

    private WebDatabaseManager() {
        scopeMap = new HashMap<Integer, HashMap<String, Database>>();
    }

    public void initialize(@NonNull Context ctx) {
        try {
            // remove leftover scope 4 database files
            String prefix = "4."; // scope 4

            // createDatabase names scope-4 files 4.<user_id>.<md5>.db, so this match removes every
            // session file left from an earlier run, and the session database starts empty on each
            // initialize.
            for (String dbName: ctx.databaseList()) {
                if (dbName.startsWith(prefix) && dbName.endsWith(".db")) {
                    if (!ctx.deleteDatabase(dbName)) {
                        LogUtils.w("Failed to delete database %s", dbName);
                    } else {
                        LogUtils.d("Deleted database %s", dbName);
                    }
                }
            }

            // This registration is what makes onConnectionLost run; clear removes it.
            Papaya.papaya.addConnectionDelegate(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in WebDatabaseManager.initialize");
        }
    }
    protected HashMap<String, Database> ensureMap(int scope) {
        HashMap<String, Database> dict = scopeMap.get(scope);
        if (dict == null) {
            dict = new HashMap<String, Database>();
            scopeMap.put(scope, dict);
        }
        return dict;
    }

    protected Database createDatabase(String dbId, int scope) {
        Database db;
        // Memory databases don't persist, so scope 3 and lower lose their contents when closed.
        if (scope <= 3) {
            // scopes up to 3 live in memory
            if (scope != 3) {
                LogUtils.w("DB with scope below connection SHOULD be managed at other places, %s, %d", dbId, scope);
            }
            db = Database.openMemoryDatabase();
            db.setDbId(dbId);
            db.setScope(scope);
            addDatabase(db);
        } else {
            /*
                local file database, the scope is part of the file name:

                * <scope>.<user_id>.<md5>.db       scope other than 6
                * <scope>.<md5>.db                 scope 6
             */


            String md5 = IOUtils.md5(dbId);
            String fn;
            // Scope 6, the setting database, is shared by all users; other file scopes get one
            // file per user, so scope 4 for user 7 becomes 4.7.<md5>.db.
            if (scope == 6) {
                fn = LangUtils.format("%d.%s.db", scope, md5);
            } else {
                fn = LangUtils.format("%d.%d.%s.db", scope, Papaya.getSession().getUserID(), md5);
            }

            db = Database.openFileDatabase(fn);
            db.setDbId(dbId);
            db.setScope(scope);

            // Within this branch the test holds only for scope 4, since the branch requires a
            // scope above 3.
            if (scope <= 4)
                db.setSynchronousLevel(0); // reduce disk io.

            addDatabase(db);
        }
        return db;
    }

    public synchronized Database findDatabase(String dbId, int scope) {
        Database db = null;
        HashMap<String, Database> map = scopeMap.get(scope);
        if (map != null) {
            db = map.get(dbId);
        }
        return db;
    }

    public synchronized Database openDatabase(String dbId, int scope) {
        Database db = findDatabase(dbId, scope);
        if (db == null) {
            db = createDatabase(dbId, scope);
        }
        return db;
    }

    public synchronized void addDatabase(Database db) {
        if (db == null || db.getDbId() == null) {
            LogUtils.e("db or db name is null %s", db);
        } else {
            HashMap<String, Database> map = ensureMap(db.getScope());
            if (!map.containsKey(db.getDbId())) {
                map.put(db.getDbId(), db);
            } else {
                LogUtils.w("key already exists %s", db.getDbId());
            }
        }
    }
    public Database sessionDB() {
        return openDatabase(SESSIONDB, 4);
    }
    public Database connectionDB() {
        return openDatabase("__connection__", 3);
    }

    public synchronized void serverPushedUpdate(Vector data) {
        String dbId = (String)data.get(1);
        int scope = LangUtils.intValue(data.get(2));
        // Index 1 holds the dbId, index 2 the scope, index 3 the SQL and the optional index 5 a
        // Vector of bind arguments. Pushes for scopes below 3 are ignored.
        if (scope >= 3) {
            // Opens the database when needed, so a push can create a new scope-3 memory database
            // or a file for a higher scope.
            Database db = openDatabase(dbId, scope);
            Object[] args = null;
            if (data.size() > 5) {
                Vector<Object> v = (Vector<Object>)data.get(5);
                args = v.toArray(new Object[v.size()]);
            }
            db.update((String)data.get(3), args);
        }
    }

    public synchronized void updateFeatureVisible(Vector data) {
        Vector visibles = (Vector)data.get(1);

        Database db = sessionDB();
        // The list is flat name/value pairs. ["chat", 1, "shop", 0] saves k_visible_chat=1 and
        // k_visible_shop=0 with no expiry.
        for (int i = 0; i < visibles.size(); i += 2) {
            String feature = (String)visibles.get(i);
            int visible = LangUtils.intValue(visibles.get(i+1), 0);
            db.kvSaveInt("k_visible_" + feature, visible, -1);
        }
    }

    public synchronized int featureVisible(String feature) {
        Database db = sessionDB();
        // -1 marks a flag that has not been received yet. The method then sends code 109 with the
        // feature name and returns 0 until updateFeatureVisible stores the real value.
        int ret = db.kvInt("k_visible_" + feature, -1);
        if (ret == -1) {
            Papaya.papaya.send(109, feature);
            ret = 0;
        }
        return ret;
    }

    @Override
    public synchronized void clear() {
        try {
            if (Papaya.papaya != null) {
                Papaya.papaya.removeConnectionDelegate(this);
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to removeConnectionDelegate");
        }
        try {
            // Closes the databases of every scope, including the scope-4 and scope-6 files;
            // ourInstance is kept, so the same manager is reused after clear.
            Collection<HashMap<String, Database>> dbMaps = scopeMap.values();
            for (HashMap<String, Database> map: dbMaps) {
                for (Database db: map.values()) {
                    db.close();
                }
            }
            scopeMap.clear();
        } catch (Exception e) {
            LogUtils.e("Failed to close databases: " + e);
        }
    }

    @Override
    public void onConnectionEstablished() {
    }

    @Override
    public synchronized void onConnectionLost() {
        // close all connection db once connection lost
        HashMap<String, Database> map = scopeMap.get(3);
        if (map != null) {
            for (Database db: map.values()) {
                db.close();
            }
            // Dropping the map means the next connectionDB call or scope-3 push creates a fresh,
            // empty memory database.
            scopeMap.remove(Integer.valueOf(3));
        }
    }

    public Database settingDB() {
        return openDatabase(SETTINGDB, 6);
    }

    /**
     * Ids of the session and setting databases; only their md5 reaches the file name.
     */
    private static final String SESSIONDB = "__session__";
    private static final String SETTINGDB = "__setting__";
}
