/*
 * Wraps an Android SQLiteDatabase that is held in memory when the filename is null and is
 * otherwise an app-private file, and always creates a kv table of string values with expiry. If
 * opening the file fails, the constructor deletes it and reopens it once, unless failRecover is
 * false. The synchronized helpers log SQL errors and report them through return values (false, -1
 * or null) instead of throwing. The kv methods store times as Unix seconds, and a life of -1 means
 * the entry never expires.
 */
package com.jalvedex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Closeable;

public class Database implements Closeable {

	/**
	 * Integer scope levels kept in _scope through setScope; Undefined is 0, which is also the
	 * field's default.
	 */
	public static final class Scope {
		public static final int Undefined = 0;
		public static final int Page = 1;
		public static final int Window = 2;
		public static final int Connection = 3;
		public static final int Session = 4;
		public static final int User = 5;
		public static final int Global = 6;
	}

	SQLiteDatabase db;

	private String _dbId;

	int _scope;

	private boolean _memory;

	private String _dbFilename;

	protected Database(String dbFilename) {
		this(dbFilename, true);
	}

	protected Database(String dbFilename, boolean failRecover) {
		_dbFilename = dbFilename;
		if (dbFilename == null) {
			db = SQLiteDatabase.create(null);
			_memory = true;
		} else {
			_memory = false;
			try {
				db = (Papaya.getApplicationContext().openOrCreateDatabase(
						dbFilename, Context.MODE_PRIVATE, null));
			} catch (Exception e) {
				// A failed open is treated as a corrupted file, so the file is deleted. With
				// failRecover the second open creates an empty database; otherwise the cause is
				// rethrown inside a RuntimeException. An exception from the second open
				// propagates.
				LogUtils.e(e, "Failed to open " + dbFilename);
				IOUtils.deleteFile(Papaya.getApplicationContext()
						.getDatabasePath(dbFilename));
				LogUtils.i("deleted corrupted db " + dbFilename);
				if (!failRecover) {
					throw new RuntimeException(e);
				}
				db = (Papaya.getApplicationContext().openOrCreateDatabase(
						dbFilename, Context.MODE_PRIVATE, null));
			}
		}
		// Runs from the constructor, so a subclass override executes before that subclass's own
		// field initializers.
		createInitialTables();
	}

	public String getDbId() {
		return _dbId;
	}

	public void setDbId(String id) {
		_dbId = id;
	}

	public int getScope() {
		return _scope;
	}

	public void setScope(int scope) {
		_scope = scope;
	}

	public boolean isMemory() {
		return _memory;
	}

	public String getDbFilename() {
		return _dbFilename;
	}

	protected void createInitialTables() {
		createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
	}

	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (db != null) {
			try {
				db.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
			}
		}
		return ret;
	}

	public synchronized int countForTable(String table) {
		// -1 signals a missing database or a failed query, which keeps it apart from an empty
		// table's 0.
		int count = -1;
		if (db != null) {
			try {
				SQLiteStatement stmt = db.compileStatement("select count(1) from "
						+ table);
				count = (int) stmt.simpleQueryForLong();
			} catch (SQLException e) {
				LogUtils.e(e, "failed to execute countForTable %s", table);
			}
		}
		return count;
	}

	public void setSynchronousLevel(int level) {
		update("PRAGMA synchronous=" + level);
	}

	public synchronized boolean update(String sql, Object... args) {
		boolean ret = false;
		if (db != null) {
			try {
				// execSQL with bind arguments needs an array, so null becomes an empty one; only
				// SQLException is caught, and other exceptions propagate.
				if (args == null)
					args = new Object[0];
				db.execSQL(sql, args);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "failed to update %s, args %s", sql,
						LangUtils.toString(args));
			}
		}
		return ret;
	}

	/**
	 * Returns every cell as a String, with the row count taken from getCount. The result is null
	 * when there is no database or the query fails, and partly filled if reading stops midway.
	 */
	public synchronized Object[][] newQueryResult(String sql, Object[] args) {
		Object[][] ret = null;
		if (db != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, convertBindArgs(args));
			} catch (Exception e) {
				LogUtils.e(e, "Failed to rawQuery %s: %s", sql,
						LangUtils.toString(args));
			}
			if (cursor != null) {
				try {
					int cols = cursor.getColumnCount();
					int count = cursor.getCount();
					ret = new Object[count][cols];
					for (int row = 0; cursor.moveToNext(); row++)
						for (int i = 0; i < cols; i++)
							ret[row][i] = cursor.getString(i);
				} catch (Exception e) {
					LogUtils.e(e, "Failed to execute newQueryResult");
				} finally {
					cursor.close();
				}
			}
		}
		return ret;
	}

	public synchronized void kvSave(String key, String value, long utime,
			int life) {
		if (db != null) {
			try {
				// REPLACE depends on key being the primary key, so saving an existing key
				// overwrites its value, time and life.
				db.execSQL(
						"REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
						new Object[] { key, value, Long.valueOf(utime),
								Integer.valueOf(life) });
			} catch (Exception e) {
				LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value,
						Long.valueOf(utime), Integer.valueOf(life));
			}
		}
	}

	/**
	 * Stamps the current time in seconds with life -1, so the entry never expires.
	 */
	public void kvSave(String key, String value) {
		kvSave(key, value, System.currentTimeMillis() / 1000L, -1);
	}

	public void kvSave(String key, String value, int life) {
		kvSave(key, value, System.currentTimeMillis() / 1000L, life);
	}

	public void kvSaveInt(String key, int intVal, int life) {
		kvSave(key, String.valueOf(intVal), System.currentTimeMillis() / 1000L,
				life);
	}

	public synchronized String newKV(String key) {
		String value = null;
		if (key == null) {
			return null;
		}
		if (db != null) {
			Cursor cursor = null;
			try {
				// Example: utime 1000 with life 60 keeps the value visible while the current time
				// is below 1060 seconds, and life -1 always matches; a missing or expired key
				// returns null.
				String sql = LangUtils
						.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
								System.currentTimeMillis() / 1000L);
				cursor = db.rawQuery(sql, new String[] { key });
				if ((cursor != null) && (cursor.moveToNext()))
					value = cursor.getString(0);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to execute newKV %s", key);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return value;
	}

	public int kvInt(String key, int val) {
		return LangUtils.intValue(newKV(key), val);
	}

	public boolean deleteKv(String key) {
		return update("delete from kv where key=?", new Object[] { key });
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	@CheckForNull
	public static String[] convertBindArgs(Object[] args) {
		if (args == null) {
			return null;
		}
		String[] ret = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object v = args[i];
			// Android cannot bind null here, so null is sent as an empty string with a logged
			// warning. A null array returns null, which rawQuery accepts as no arguments.
			if (v == null) {
				LogUtils.w(
						"null binding is not supported on Android, %s",
						new Object[] { LangUtils.toString(args) });
				ret[i] = "";
			} else {
				ret[i] = v.toString();
			}
		}
		return ret;
	}

	public static Database openMemoryDatabase() {
		return new Database(null);
	}

	public static Database openFileDatabase(String filename) {
		return new Database(filename);
	}

	public SQLiteDatabase getDB() {
		return this.db;
	}

	/**
	 * Deletes the database file named at construction through the application context and reports
	 * whether it was removed.
	 */
	public boolean dropDatabase() {
		return Papaya.getApplicationContext().deleteDatabase(
				this._dbFilename);
	}
}
