package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvedex.AppDriver;
import com.jalvedex.Papaya;
import com.jalvedex.StandInClient;
import com.jalvedex.base.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void peerMessagesAreUnreadUntilTheirChatIsOpen() throws Exception {
		final AppDriver app = new AppDriver();
		app.startAndLogIn("13800000001", "secret1");
		final Session session = Papaya.getSession();
		List<CardList> sections = session.getCardLists();
		assertSame(session.getChattings(), sections.get(0));
		assertSame(session.getFriends(), sections.get(sections.size() - 2));
		assertSame(session.getContacts(), sections.get(sections.size() - 1));
		final UserCard bob = session.getFriends().findByUserID(1002);
		assertEquals("Bob", bob.getName());

		StandInClient bobsPhone = new StandInClient("13800000002", "secret2");
		bobsPhone.send(6, -1, 1001, "are you there?", String.valueOf(System.currentTimeMillis()));
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.messages != null && bob.messages.size() == 1;
			}
		}));
		assertEquals(1, bob.messages.getUnread());
		assertTrue(session.getChattings().contains(bob));

		session.startChat(1002, 0, 0);
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(ChatActivity.class) != null && bob.isChatActive();
			}
		}));
		assertEquals(0, bob.messages.getUnread());
		bobsPhone.send(6, -1, 1001, "hello?", String.valueOf(System.currentTimeMillis()));
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.messages.size() == 2;
			}
		}));
		assertEquals(0, bob.messages.getUnread());
		bobsPhone.close();
	}
}
