package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalvedex.AppDriver;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.StandInClient;
import com.jalvedex.base.Session;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.utils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void peerMessagesAreUnreadUntilTheirChatIsOpen() throws Exception {
		// Carol writes while Alice is away: it reaches her as history
		StandInServer.ensureStarted();
		StandInClient carolsPhone = new StandInClient("13800000003", "secret3");
		// Sent before the app starts, so the message can only reach Alice as stored history when
		// startChat opens Carol's chat.
		carolsPhone.send(6, -1, 1001, "did you see my note?", String.valueOf(System.currentTimeMillis()));
		carolsPhone.close();

		final AppDriver app = new AppDriver();
		app.startAndLogIn("13800000001", "secret1");
		final Session session = Papaya.getSession();
		List<CardList> sections = session.getCardLists();
		// Only the ends of the section order are pinned: the chattings first, friends and contacts
		// last; sections in between may vary.
		assertSame(session.getChattings(), sections.get(0));
		assertSame(session.getFriends(), sections.get(sections.size() - 2));
		assertSame(session.getContacts(), sections.get(sections.size() - 1));
		final UserCard bob = session.getFriends().findByUserID(1002);
		assertEquals("Bob", bob.getName());
		// the friends screen tells a status line's age in words
		session.getFriends().updateMiniblog(1002, "at work", 60);
		assertEquals("1 minute ago", bob.getTimeLabel());
		session.getFriends().updateMiniblog(1002, "at work", 300);
		assertEquals("5 minutes ago", bob.getTimeLabel());
		final UserCard carol = session.getFriends().findByUserID(1003);
		session.startChat(1003, 0, 0);
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return carol.messages != null && carol.messages.toString().contains("did you see my note?");
			}
		}));

		// Logging Bob's phone in is what turns his card online; that is awaited before the friends
		// screen opens.
		final StandInClient bobsPhone = new StandInClient("13800000002", "secret2");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.getState() == Card.STATE_ONLINE;
			}
		}));
		// the friends screen hears of a new message
		PPYActivityManager.openPRIALink(null, "friends://");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(FriendsActivity.class) != null;
			}
		}));
		// Counts the adapter's change callbacks, to show the friends screen was told of the new
		// message.
		final AtomicInteger changes = new AtomicInteger();
		((ExpandableListView) ViewUtils.find(app.find(FriendsActivity.class), "friends_list")).getExpandableListAdapter()
				.registerDataSetObserver(new DataSetObserver() {
					public void onChanged() {
						changes.incrementAndGet();
					}
				});
		// Dave is no friend of Alice's: his message, relayed before Bob's, makes no card
		int friends = session.getFriends().size();
		StandInClient davesPhone = new StandInClient("13800000004", "secret4");
		// Dave's message goes out before Bob's, so once Bob's has arrived Dave's has had its turn;
		// the unchanged friends count and the null lookup for 1004 show it made no card.
		davesPhone.send(6, -1, 1001, "hi, I'm Dave", String.valueOf(System.currentTimeMillis()));
		davesPhone.close();
		bobsPhone.send(6, -1, 1001, "are you there?", String.valueOf(System.currentTimeMillis()));
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.messages != null && bob.messages.size() == 1;
			}
		}));
		assertTrue(changes.get() > 0);
		assertEquals(friends, session.getFriends().size());
		assertEquals(null, session.getFriends().findByUserID(1004));
		// Bob's chat is not open yet, so his message counts as unread and his card joins the
		// chattings.
		assertEquals(1, bob.messages.getUnread());
		assertTrue(session.getChattings().contains(bob));
		// touching the notification opens Bob's chat
		NotificationManager nm = (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's intent must carry Bob's current index in the chattings, which here is
		// 1.
		assertEquals(session.getChattings().indexOf(bob),
				shadowOf(n.contentIntent).getSavedIntent().getIntExtra(ChatActivity.EXTRAS_INT_ACTIVE, -1));
		assertEquals(1, session.getChattings().indexOf(bob));

		// Opening the chat clears the unread count, and a message arriving while it is active is
		// not counted.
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
				return bob.messages.toString().contains("hello?");
			}
		}));
		assertEquals(0, bob.messages.getUnread());
		bobsPhone.close();

		// the admin's message comes in a card of its own, and its row shows the text
		StandInClient adminsPhone = new StandInClient("13800000055", "secret55");
		adminsPhone.send(6, -1, 1001, "welcome to chat", String.valueOf(System.currentTimeMillis()));
		adminsPhone.close();
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				UserCard admin = session.getFriends().findByUserID(55);
				return admin != null && admin.messages != null && admin.messages.size() == 1;
			}
		}));
		// A fresh adapter pointed at that card lets row 0's view holder be read without opening
		// the chat.
		ChatAdapter adapter = new ChatAdapter(app.find(ChatActivity.class));
		adapter.refreshWithCard(session.getFriends().findByUserID(55));
		View row = adapter.getView(0, null, null);
		assertEquals("welcome to chat", ((FriendMessageViewHolder) row.getTag()).messageView.getText().toString());
	}
}
