package com.jalvedex.chat;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Syncs the contacts with the device's phone book: import adds the phone book's people that the
 * kept contacts lack, export writes the contacts that the phone book lacks, merge does both.
 * Each shows its overlay dialog (1-3) while it runs.
 */
public class ContactManagerWrapper {
	private static final int PHONE_KEY = 7; // UserCard.si "Mobile*"
	private static final int EMAIL_KEY = 13; // UserCard.si "Email"
	/**
	 * One shared instance for the whole app.
	 */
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

	/**
	 * Runs on a new thread, since provider queries and batch writes block. Export runs before
	 * import. The overlay dialog is removed in finally, on success or failure alike.
	 */
	private void run(final int dialog, final boolean in, final boolean out) {
		PPYActivityManager.showOverlayDialog(dialog);
		new Thread() {
			public void run() {
				try {
					Collection<HashMap<Integer, Object>> book = readPhoneBook();
					Session session = Papaya.getSession();
					if (out) {
						// Only phone numbers are compared, as exact strings, so a number written
						// differently in the phone book is exported again.
						HashSet<Object> inBook = new HashSet<Object>();
						for (HashMap<Integer, Object> person : book) {
							inBook.add(person.get(PHONE_KEY));
						}
						for (UserCard c : session.getContacts().toList()) {
							String phone = (String) c.ui.get(PHONE_KEY);
							// Contacts without a phone number are never exported.
							if (phone != null && !inBook.contains(phone)) {
								writeContact(c.getName(), phone);
							}
						}
					}
					if (in) {
						// people already kept (friends too) are not imported again; the rest wait
						// for the server's contact ids (its answer 1), which adds them
						HashSet<Object> kept = new HashSet<Object>();
						for (UserCard c : session.getAllContacts().toList()) {
							kept.add(c.ui.get(PHONE_KEY));
							kept.add(c.ui.get(EMAIL_KEY));
						}
						// Without this, a phone book person with neither phone nor e-mail would
						// match a kept card lacking both and never be imported.
						kept.remove(null);
						Vector<Object> add = new Vector<Object>();
						// The leading 1 is the command; the people follow it.
						add.add(1);
						for (HashMap<Integer, Object> person : book) {
							if (!kept.contains(person.get(PHONE_KEY)) && !kept.contains(person.get(EMAIL_KEY))) {
								// Queued as a waiting add before the send, so the server's answer
								// finds it.
								session.getWaitAdds().add(new UserCard(person));
								add.add(person);
							}
						}
						// Sends only when at least one person follows the command.
						if (add.size() > 1) {
							Papaya.send(add);
						}
					}
				} catch (Exception e) {
					// Any failure ends the whole sync; contacts already written to the phone book
					// stay.
					LogUtils.e(e, "Failed to sync contacts");
				} finally {
					PPYActivityManager.removeOverlayDialog(dialog);
				}
			}
		}.start();
	}

	/**
	 * The phone book's people, each as the ui of a card: its name, first phone number and first
	 * e-mail address.
	 */
	private Collection<HashMap<Integer, Object>> readPhoneBook() {
		// Keyed by contact id, so one person's data rows merge into one map, in the provider's
		// order.
		LinkedHashMap<Long, HashMap<Integer, Object>> people = new LinkedHashMap<Long, HashMap<Integer, Object>>();
		Cursor c = resolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.DATA1 },
				ContactsContract.Data.MIMETYPE + " IN (?, ?)",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
				null);
		// A null cursor yields an empty collection.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					HashMap<Integer, Object> person = people.get(c.getLong(0));
					if (person == null) {
						person = new HashMap<Integer, Object>();
						// Key 1 holds the display name.
						person.put(1, c.getString(1));
						people.put(c.getLong(0), person);
					}
					// Only phone and e-mail rows are queried, so any row that is not a phone row
					// is an e-mail row.
					int key = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(2)) ? PHONE_KEY : EMAIL_KEY;
					// Only the first number and the first address of each person are kept; later
					// rows are ignored.
					if (!person.containsKey(key)) {
						person.put(key, c.getString(3));
					}
				}
			} finally {
				c.close();
			}
		}
		return people.values();
	}

	/**
	 * One batch: a raw contact with no account, then the name and phone rows, which take its id
	 * through back reference 0. applyBatch throws if it fails.
	 */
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
		// n caps the total over both kinds, phone before e-mail per contact. With n 3 and two
		// contacts having both, the list is phone 1, e-mail 1, phone 2. n of 0 or less gives an
		// empty list.
		JSONArray list = new JSONArray();
		for (UserCard c : Papaya.getSession().getContacts().toList()) {
			for (int key : new int[] { PHONE_KEY, EMAIL_KEY }) {
				if (list.length() < n && c.ui.get(key) != null) {
					list.put(c.ui.get(key));
				}
			}
		}
		Activity a = PPYActivityManager.getActiveActivity();
		// The list is dropped when the active screen is not a WebActivity.
		if (a instanceof WebActivity) {
			((WebActivity) a).getWebViewController().callJS("onContacts(" + list + ")");
		}
	}
}
