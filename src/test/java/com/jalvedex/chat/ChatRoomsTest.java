package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jalvedex.AppDriver;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.StandInClient;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomsTest {

	@Test
	public void openingARoomJoinsItAndClosingItLeaves() throws Exception {
		final AppDriver app = new AppDriver();
		app.startAndLogIn("13800000001", "secret1");
		final Session session = Papaya.getSession();
		StandInClient bobsPhone = new StandInClient("13800000002", "secret2");
		// Bob's phone sends 27 with 1 and reads the answer before the app acts, so it is already
		// there when findUser(1002) is checked below.
		bobsPhone.send(27, 1);
		bobsPhone.receive(27);

		PPYActivityManager.openPRIALink(null, "friends://");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(FriendsActivity.class) != null && session.getChatRooms().findByRoomID(1) != null;
			}
		}));
		ExpandableListView list = (ExpandableListView) ViewUtils.find(app.find(FriendsActivity.class), "friends_list");
		FriendsAdapter adapter = (FriendsAdapter) list.getExpandableListAdapter();
		final ChatRoomCard lobby = session.getChatRooms().findByRoomID(1);
		// The group is found by identity rather than assumed; if the rooms list were no group, -1
		// would reach onChildClick.
		int group = -1;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (adapter.getGroup(i) == session.getChatRooms()) {
				group = i;
			}
		}
		// The child position is the lobby's index in the rooms list, so the adapter's children are
		// taken to follow that list's order.
		adapter.onChildClick(list, null, group, session.getChatRooms().indexOf(lobby), 0);
		// the room's rule is accepted first
		((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Joining is asynchronous: both state 1 and an open ChatActivity must be seen before the
		// members are checked.
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return lobby.getState() == 1 && app.find(ChatActivity.class) != null;
			}
		}));
		assertNotNull(lobby.findUser(1001));
		assertNotNull(lobby.findUser(1002));
		bobsPhone.send(22, 1, "welcome, Alice");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return lobby.messages.toString().contains("welcome, Alice");
			}
		}));

		ChatActivity chat = app.find(ChatActivity.class);
		ActionsImageButton actions = null;
		ViewGroup bar = (ViewGroup) ViewUtils.find(chat, "chat_title").getParent();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ActionsImageButton) {
				actions = (ActionsImageButton) bar.getChildAt(i);
			}
		}
		// Closing goes through the title bar's action delegate, as a tap on Close would, and the
		// state must drop to 0 at once, without running the looper.
		actions.getActionDelegate().onActionSelected(actions, new Action(ChatActivity.ACTION_CLOSE, null, "Close"));
		assertEquals(0, lobby.getState());
		assertTrue(!session.getChattings().contains(lobby));
		// Bob sees Alice leave, and what he says no longer reaches her
		assertEquals("login", ((List<?>) bobsPhone.receive(25).get(2)).get(0));
		List<?> logout = (List<?>) bobsPhone.receive(25).get(2);
		assertEquals("logout", logout.get(0));
		assertEquals(1001, logout.get(1));
		bobsPhone.send(22, 1, "still there?");
		// Gives the late message a full second, since the condition never ends the wait early; the
		// lobby must still be out of the chattings after it.
		app.runUntil(1000, new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		});
		assertTrue(!session.getChattings().contains(lobby));
		bobsPhone.close();
	}
}
