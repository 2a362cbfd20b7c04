/*
 * Caches PPYGameDatabase instances per scope so that each database file is opened only once.
 * openDatabase looks up the file name built by getDBName in that scope's map. When the name is
 * absent, createDatabase opens the file, tags it with that name and scope, and registers it.
 * openDatabase, findDatabase, addDatabase and clear synchronize on the instance around _scopeMap;
 * clear closes every cached database and drops the singleton.
 */
package com.jalvedex.db;

import com.jalvedex.base.Session;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class PPYGameDatabaseManager  implements Clearable {

    /**
     * The dbId used by the shorter openDatabase overloads; its md5 still goes into the file name.
     */
    final static String DEFAULTDATABASE = "__default__";
    static private  PPYGameDatabaseManager ourInstance = null;
    /**
     * The outer key is the scope code. The inner key is the file name from getDBName, which is
     * also the dbId set on each database.
     */
    private HashMap<Integer, HashMap<String, PPYGameDatabase>> _scopeMap;


    public synchronized static PPYGameDatabaseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PPYGameDatabaseManager();
        }
        return ourInstance;
    }

    public PPYGameDatabaseManager() {
        _scopeMap = new HashMap<Integer, HashMap<String, PPYGameDatabase>>();
    }

    /**
     * Creates a scope's inner map on first use, so addDatabase always has a map to write into.
     */
    protected HashMap<String, PPYGameDatabase>  ensureMap(int scope) {
        HashMap<String, PPYGameDatabase> dict = _scopeMap.get(scope);
        if (dict == null) {
            dict = new HashMap<String, PPYGameDatabase>();
            _scopeMap.put(scope, dict);
        }
        return dict;
    }

    private String getDBName(String dbId, int gameid, int scope) {
        // dbId only appears in the file name as its md5. For example, ATTR_GLOBAL_PRIVATE with
        // game id 42 gives game.42.<md5>.db, while ATTR_USER_PRIVATE, or any unlisted scope, also
        // adds the user ID after the game id.
        String md5 = IOUtils.md5(dbId);
        String fn;
        if (scope == PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC) {
            fn = LangUtils.format("game.%s.db", md5);
        } else if (scope == PPYGameDatabase.ATTR.ATTR_GLOBAL_PRIVATE) {
            fn = LangUtils.format("game.%d.%s.db", gameid, md5);//global identified by game-id
        } else if (scope == PPYGameDatabase.ATTR.ATTR_USER_PUBLIC) {
            // The user ID is read from Session.SELF_CARD at open time, so the name follows
            // whichever user that card holds then.
            fn = LangUtils.format("game.%d.%s.db", Session.SELF_CARD.getUserID(), md5);//user identified by user-id
        } else {
            fn = LangUtils.format("game.%d.%d.%s.db",
                              gameid, Session.SELF_CARD.getUserID(), md5);//private database, user identified by user-id
        }
        return fn;
    }
    protected PPYGameDatabase createDatabase(String dbId, int gameid, int scope) {
        String fn = getDBName(dbId, gameid, scope);
        PPYGameDatabase db = new PPYGameDatabase(fn);
        // The file name doubles as the dbId, which is the key that findDatabase recomputes, so
        // lookups match registrations.
        db.setDbId(fn);
        db.setScope(scope);
        addDatabase(db, scope);
        return db;
    }

    public synchronized PPYGameDatabase findDatabase(String dbId, int gameid, int scope) {
        PPYGameDatabase db = null;
        HashMap<String, PPYGameDatabase> map = _scopeMap.get(scope);
        if (map != null) {
            // The lookup recomputes the file name instead of keying by dbId, so one dbId under
            // different game ids or users maps to separate databases.
            db = map.get(getDBName(dbId, gameid, scope));
        }
        return db;
    }

    public synchronized PPYGameDatabase openDatabase(int scope) {

        // Uses game id 0, so every caller of this overload shares one default file per scope, and
        // per user where the scope includes the user ID.
        return openDatabase(DEFAULTDATABASE, 0, scope);
    }
    public synchronized PPYGameDatabase openDatabase(int gameid, int scope) {

        return openDatabase(DEFAULTDATABASE, gameid, scope);
    }

    public synchronized PPYGameDatabase openDatabase(String dbId, int gameid, int scope) {
        PPYGameDatabase db = findDatabase(dbId, gameid, scope);
        if (db == null) {
            db = createDatabase(dbId, gameid, scope);
        }
        return db;
    }

    public synchronized void addDatabase(PPYGameDatabase db, int scope) {
        if (db == null || db.getDbId() == null) {
            LogUtils.e("db or db name is null %s", db);
        } else {
            HashMap<String, PPYGameDatabase> map = ensureMap(scope);
            // A second database under the same name is not stored; the first one stays cached and
            // the duplicate is only logged.
            if (!map.containsKey(db.getDbId())) {
                map.put(db.getDbId(), db);
            } else {
                LogUtils.w("key already exists %s", db.getDbId());
            }
        }
    }

    public synchronized void clear() {

        Collection<HashMap<String, PPYGameDatabase>> dbMaps = _scopeMap.values();
        for (HashMap<String, PPYGameDatabase> map : dbMaps) {
            Iterator<PPYGameDatabase> iterator = map.values().iterator();
            while(iterator.hasNext()) {
                Database db = iterator.next();
                db.close();
            }
        }
        _scopeMap.clear();
        // Nulling the singleton makes the next getInstance build a new manager; references held
        // elsewhere still point at the cleared one.
        ourInstance = null;
    }
    public void dropDB(PPYGameDatabase db) {
        // Removes the database from the cache before closing and dropping it, so a later
        // openDatabase creates a new file instead of returning the dropped instance.
        HashMap<String, PPYGameDatabase> map = _scopeMap.get(db.getScope());
        if (map != null) {
            map.remove(db.getDbId());
        }
        db.close();
        db.dropDatabase();
    }

}
