/*
 * Stores unsent EventRecord objects as text in a private SQLite table and hands them back for
 * resending. initialize must run once with a context before getInstance, which otherwise throws.
 * Records get their table id when saved or loaded, and delEvent needs that id to remove them.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.analytics.EventRecord;

import java.util.List;
import java.util.Vector;

/**
 * The Event Data Base is a light weight localized store for event records that have not been sent yet. It uses the
 * default sqlite engine.
 * 
 */
public class PPYEventDataBase {
    /**
     * One open handle shared by every call; it is closed only in finalize.
     */
    private SQLiteDatabase _db;

    private static PPYEventDataBase instance;

    private PPYEventDataBase(Context context) {
        _db = context.openOrCreateDatabase("ppy_events", Context.MODE_PRIVATE, null);
        _db.execSQL("create table if not exists events (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, value text)");
    }

    /**
     * Throws IllegalStateException until initialize has run.
     */
    public static PPYEventDataBase getInstance() {
        if (instance == null) {
            throw new IllegalStateException("database must be initialized first!");
        }
        return instance;
    }

    /**
     * Later calls keep the first instance and ignore the new context.
     */
    public static void initialize(Context context) {
        if (context == null)
            throw new IllegalStateException("you must not provide a null context to initilize db!!");
        if (instance == null) {
            instance = new PPYEventDataBase(context);
        }
    }

    @Override
    protected void finalize() {
        _db.close();
        _db = null;
    }

    /**
     * Reads every row. Rows whose text EventRecord.parseJson rejects with null are skipped but
     * stay in the table. Each returned record carries its row id and history "1".
     */
    public List<EventRecord> getUnSentEvents() {
        Vector<EventRecord> ret = new Vector<EventRecord>();

        Cursor c = _db.query("events", new String[] { "id", "value" }, null, null, null, null, null, null);

        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndex("id"));
            String value = c.getString(c.getColumnIndex("value"));
            EventRecord record = EventRecord.parseJson(value);
            if (record != null) {
                record.setId(id);
                record.setHistory("1");
                ret.add(record);
            }
        }
        c.close();
        return ret;
    }

    /**
     * Needs the id set by saveEvent or getUnSentEvents, and throws without one.
     */
    public void delEvent(EventRecord record) {
        if (record.getId() == null)
            throw new IllegalStateException("the record must have an id for db to delete!");
        _db.delete("events", "id == ?", new String[] { record.getId() });
    }

    public void saveEvent(EventRecord record) {
        ContentValues value = new ContentValues();
        value.put("value", record.toDbSaveString());
        // insert returns the new rowid, or -1 on failure. After a failure the query below finds
        // nothing and the record gets no id.
        long row_id = _db.insert("events", "", value);

        // get id from rowid.
        Cursor c = _db.query("events", new String[] { "id" }, "rowid == " + row_id, null, null, null, null);
        if (c.moveToFirst()) {
            record.setId(c.getString(0));
        } // otherwise do nothing.
        c.close(); // don't close the db of course. We need it globally.
    }
}
