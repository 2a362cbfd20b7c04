/*
 * Stores serialized objects in a kv table with a per-row expiry, and keeps a best score on top of
 * that table. kvSaveObject serializes the value through util.dumps and writes it with REPLACE, so
 * each key holds a single row. kvGet reads a row back only while it is unexpired and rebuilds the
 * object through util.loads. newKV and kvInt narrow the stored object to a String and then to an
 * int, so a value stored as any other type reaches kvInt as null.
 */
package com.jalvedex.db;

import android.database.Cursor;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

public class PPYGameDatabase  extends Database {



    public int getBestScore() {
        return kvInt("__bestscore__", 0);
    }

    /**
     * Writes only when the new score is higher and returns the larger of the two. With 50 stored,
     * a score of 40 saves nothing and returns 50; a score of 70 is saved and returns 70.
     */
    public int setBestScore(int score) {
        int old = getBestScore();
        if (old < score) {
            kvSaveInt("__bestscore__", score, -1);
        }
        return Math.max(old, score);
    }

    /**
     * Scope codes that PPYGameDatabaseManager uses to choose a file name; any value other than 1,
     * 2 or 3 gets the same naming as ATTR_USER_PRIVATE there.
     */
    public static class ATTR {
        public static final int ATTR_USER_PRIVATE = 0;
        public static final int ATTR_GLOBAL_PUBLIC = 1;
        public static final int ATTR_USER_PUBLIC= 2;
        public static final int ATTR_GLOBAL_PRIVATE = 3;
    }

    public PPYGameDatabase(String dbFilename) {
        super(dbFilename);
    }
    @Override
    public int kvInt(String key, int defaultValue) {
        return LangUtils.intValue(newKV(key), defaultValue);
    }

    @Override
    protected void createInitialTables() {
        // key is the primary key, so REPLACE in kvSaveObject overwrites the earlier row. utime is
        // in seconds, life is a duration in seconds, and -1 means the row never expires.
        createTable("create table if not exists kv (key text, value blob, utime integer, life integer, primary key(key))");

    }

    public synchronized void kvSaveObject(String key, Object value, long time, int life) {
        if (db != null) {
            try {
                db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[] {key, util.dumps(value), time, life});
            } catch (Exception exc) {
                // The failure is logged and not rethrown, so callers can't tell a failed write
                // from a successful one.
                LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, time, life);
            }
        }
    }

    public synchronized void kvSaveObject(String key, Object value) {
        // Stamps the row with the current time in seconds and a life of -1, so it never expires.
        kvSaveObject(key, value, System.currentTimeMillis() / 1000, -1);
    }

    @Override
    public synchronized void kvSave(String key, String value, long time, int life) {
        kvSaveObject(key, value, time, life);
    }

    @Override
    public synchronized String newKV(String key) {
        Object obj = kvGet(key);
        // A value stored as a non-String object comes back as null here, the same as a missing
        // key.
        return (obj instanceof String) ? (String)obj : null;
    }

    public synchronized Object kvGet(String key) {
        Object ret = null;
        if (key != null) {
            byte[] bytes = null;
            if (db != null) {
                Cursor cursor = null;
                try {
                    // The current time is placed into the SQL text. A row with utime 1000 and life
                    // 60 is found at time 1059 but not at 1060, because the test is strictly
                    // greater.
                    String sql = LangUtils.format(
                            "SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
                            System.currentTimeMillis() / 1000);
                    cursor = db.rawQuery(sql, new String[] { key });
                    if (cursor != null && cursor.moveToNext()) {
                        bytes = cursor.getBlob(0);
                    }
                } catch (Exception exc) {
                    LogUtils.e(exc, "Failed to execute newKV %s", key);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (bytes != null) {
                // A null from loads means the blob could not be rebuilt into an object; the method
                // then returns null, the same as for a missing key.
                ret = util.loads(bytes);
                if (ret == null) {
                    LogUtils.e("Failed to load byte[] for %s", key);
                }
            }
        }
        return ret;
    }

}
