package com.jalvedex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's address book (ContactsContract's data rows) for a test, in the columns that a
 * device's contacts provider answers; a test registers it under ContactsContract.AUTHORITY.
 */
public class AddressBook extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// An in-memory database that lives as long as this provider; addPerson needs onCreate to
		// have run first.
		db = SQLiteDatabase.create(null);
		// One row per contact method. The column names are those of ContactsContract.Data's
		// CONTACT_ID, DISPLAY_NAME, MIMETYPE and DATA1.
		db.execSQL("create table data (contact_id integer, display_name text, mimetype text, data1 text)");
		return true;
	}

	/** A person with a phone number and an e-mail address, either of which may be null. */
	public void addPerson(long id, String name, String phone, String email) {
		// A person with both gets two rows sharing id and name; with neither, no row.
		if (phone != null) {
			db.execSQL("insert into data values (?, ?, ?, ?)",
					new Object[] { id, name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone });
		}
		if (email != null) {
			db.execSQL("insert into data values (?, ?, ?, ?)",
					new Object[] { id, name, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email });
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The URI is ignored and every query reads the data table; naming any other column makes
		// SQLite throw.
		return db.query("data", projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		// The remaining operations do nothing, so callers can only read.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
