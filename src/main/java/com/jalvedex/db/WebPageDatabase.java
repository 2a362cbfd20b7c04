/*
 * Adds a page table to the base tables and reads and writes page content by name. updatePage
 * writes rows with version -1 and no content, marking those pages as stale. savePage stores
 * content stamped with the version kept under k_version. newPageContent with respectVersion set
 * skips the stale rows, so a stale page reads as missing until savePage writes it again.
 */
package com.jalvedex.db;

import android.database.Cursor;

import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Local web page database
 */
public class WebPageDatabase extends Database {
    public WebPageDatabase(String dbFilename) {
        super(dbFilename);
    }

    @Override
    protected void createInitialTables() {
        super.createInitialTables();
        createPageTable();
    }
    protected void createPageTable() {
        // name is the primary key, so each REPLACE below replaces the whole row for that page.
        createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
    }

    /**
     * @param respectVersion whether we will only return record whose version > -1
     */
    public synchronized String newPageContent(String name, boolean respectVersion) {
        String ret = null;
        if (db != null) {
            Cursor cursor;
            if (respectVersion) {
                // Stale rows carry version -1, so with respectVersion a stale page returns null,
                // as if it were missing.
                cursor = db.rawQuery("SELECT content FROM page WHERE name=? and version > -1", new String[]{name});
            } else {
               cursor = db.rawQuery("SELECT content FROM page WHERE name=?", new String[]{name});
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        ret = cursor.getString(0);
                    }
                } catch (Exception e) {
                    LogUtils.w(e, "Failed to newPageContent %s", name);
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * update page with name and type only and version = -1
     * @param name  page name
     * @param type  page type
     */
    public void updatePage(String name, int type) {
        // content is not listed, so REPLACE leaves it NULL and the old content is dropped with the
        // replaced row.
        update("REPLACE INTO page (name, type, version) VALUES(?, ?, -1)", name, type);
    }

    public int getVersion() {
        return kvInt("k_version", 0);
    }

    public void setVersion(int version) {
        kvSaveInt("k_version", version, -1);
    }

    public void savePage(@CheckForNull String name, @CheckForNull String content) {
        // Null names or contents are ignored. The row is stamped with the current database
        // version, which replaces the -1 mark set by updatePage.
        if (name != null && content != null)
            update("REPLACE INTO page (name, content, version) VALUES (?, ?, ?)", name, content, getVersion());
    }
}
