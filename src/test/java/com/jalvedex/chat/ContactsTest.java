package com.jalvedex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.jalvedex.AddressBook;
import com.jalvedex.AppDriver;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Returns the one contact whose tel1 is phone, or null; fails if two share it, so an import
	 * must not list a person twice.
	 */
	private static UserCard withPhone(Session session, String phone) {
		UserCard found = null;
		for (UserCard c : session.getAllContacts().toList()) {
			if (phone.equals(c.gettel1())) {
				assertTrue("listed twice: " + phone, found == null);
				found = c;
			}
		}
		return found;
	}

	@Test
	public void importedPeopleAreKeptWithTheirIdsAndCanBePicked() throws Exception {
		AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		book.addPerson(1, "Dave", "13900000004", "dave@example.com");
		// Erin has no phone, so withPhone cannot find her; she is matched by email below.
		book.addPerson(2, "Erin", null, "erin@example.com");
		book.addPerson(3, "Bob", "13800000002", null);

		final AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		final Session session = Papaya.getSession();
		WebViewController c = app.tab(entry, "home").getWebViewController();
		c.openUrl("papaya://synccontactsimport");
		// The import is done once all four contacts are present and nothing is left waiting to be
		// added.
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return session.getAllContacts().size() == 4 && session.getWaitAdds().size() == 0;
			}
		}));
		UserCard dave = withPhone(session, "13900000004");
		assertTrue(dave.getContactID() > 0);
		assertEquals("dave@example.com", dave.getemail());
		// Bob's address book entry must be tied to the existing user 1002, not kept as a bare
		// contact.
		assertEquals(1002, withPhone(session, "13800000002").getUserID());
		UserCard erin = null;
		for (UserCard u : session.getContacts().toList()) {
			if ("erin@example.com".equals(u.getemail())) {
				erin = u;
			}
		}
		assertTrue(erin.getContactID() > 0);

		// Dave can be picked, and unticking him takes him out again
		c.openUrl("papaya://showaddressbook");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(AddFromContactActivity.class) != null;
			}
		}));
		AddFromContactActivity pick = app.find(AddFromContactActivity.class);
		ListView list = (ListView) ViewUtils.find(pick, "phonelist");
		// Only one row is offered; the result below shows it is Dave's.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Clicks on view 3 tick, untick and tick again; the row is fetched anew before the third,
		// and the submitted list must hold his number only once.
		row.findViewById(3).performClick();
		row.findViewById(3).performClick();
		row = list.getAdapter().getView(0, null, list);
		row.findViewById(3).performClick();
		ViewUtils.find(pick, "submit_b").performClick();
		assertArrayEquals(new String[] { "13900000004" }, shadowOf(pick).getResultIntent().getStringArrayExtra("vcard"));
	}
}
