package com.jalvedex.chat;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Syncs the contacts with the device's phone book: import adds the phone book's people that the
 * contact list lacks, export writes the contacts that the phone book lacks, merge does both.
 * Each shows its overlay dialog (1-3) while it runs.
 */
public class ContactManagerWrapper {
	private static final int PHONE_KEY = 7; // UserCard.si "Mobile*"
	private static final int EMAIL_KEY = 13; // UserCard.si "Email"
	private static final ContactManagerWrapper instance = new ContactManagerWrapper();

	public static ContactManagerWrapper getContactManager() {
		return instance;
	}

	private ContentResolver resolver() {
		return Papaya.getApplicationContext().getContentResolver();
	}

	public void importContacts() {
		run(PPYActivityManager.DIALOG_TYPE_SYNC_IMPORT, true, false);
	}

	public void exportContacts() {
		run(PPYActivityManager.DIALOG_TYPE_SYNC_EXPORT, false, true);
	}

	public void mergeContacts() {
		run(PPYActivityManager.DIALOG_TYPE_SYNC_MERGE, true, true);
	}

	private void run(final int dialog, final boolean in, final boolean out) {
		PPYActivityManager.showOverlayDialog(dialog);
		new Thread() {
			public void run() {
				try {
					HashMap<String, String> book = readPhoneBook();
					UserCardList contacts = Papaya.getSession().getContacts();
					if (out) {
						for (UserCard c : contacts.toList()) {
							String phone = (String) c.ui.get(PHONE_KEY);
							if (phone != null && !book.containsKey(phone)) {
								writeContact(c.getName(), phone);
							}
						}
					}
					if (in) {
						for (UserCard c : contacts.toList()) {
							book.remove(c.ui.get(PHONE_KEY));
						}
						for (String phone : book.keySet()) {
							HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
							ui.put(1, book.get(phone));
							ui.put(PHONE_KEY, phone);
							contacts.insertSort(new UserCard(ui));
						}
						contacts.fireDataStateChanged();
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to sync contacts");
				} finally {
					PPYActivityManager.removeOverlayDialog(dialog);
				}
			}
		}.start();
	}

	/**
	 * The phone book's numbers, each with its person's name.
	 */
	private HashMap<String, String> readPhoneBook() {
		HashMap<String, String> book = new HashMap<String, String>();
		Cursor c = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					book.put(c.getString(1), c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return book;
	}

	private void writeContact(String name, String phone) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone).build());
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * Hands up to n phone numbers and e-mail addresses of the contacts to the page that asked,
	 * as its onContacts(list).
	 */
	public void collectPhonesEmails(int n) {
		JSONArray list = new JSONArray();
		for (UserCard c : Papaya.getSession().getContacts().toList()) {
			for (int key : new int[] { PHONE_KEY, EMAIL_KEY }) {
				if (list.length() < n && c.ui.get(key) != null) {
					list.put(c.ui.get(key));
				}
			}
		}
		Activity a = PPYActivityManager.getActiveActivity();
		if (a instanceof WebActivity) {
			((WebActivity) a).getWebViewController().callJS("onContacts(" + list + ")");
		}
	}
}
