package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomCardTest {

	/**
	 * Builds a user card with only an ID set, which is all that addUser, removeUser and findUser
	 * are checked against here.
	 */
	private static ChatRoomUserCard user(int id) {
		ChatRoomUserCard u = new ChatRoomUserCard();
		u.userID = id;
		return u;
	}

	@Test
	public void roomUsersJoinLeaveAndLogout() {
		ChatRoomCard room = new ChatRoomCard();
		room.setState(1);
		ChatRoomUserCard a = user(1);
		room.addUser(a);
		room.addUser(user(2));
		// A second card with ID 1 must not add a row, so users stays at two.
		room.addUser(user(1));
		assertEquals(2, room.users.size());
		room.removeUser(2);
		assertNull(room.findUser(2));
		assertEquals(1, room.findUser(1).userID);
		// logout both empties users and puts the state back to 0.
		room.logout();
		assertEquals(0, room.users.size());
		assertEquals(0, room.getState());
	}

	@Test
	public void sectionsFindTheirCards() {
		ChatRoomCardList rooms = new ChatRoomCardList();
		ChatRoomCard room = new ChatRoomCard();
		room.roomID = 9;
		rooms.add(room);
		assertSame(room, rooms.findByRoomID(9));
		assertNull(rooms.findByRoomID(8));
	}
}
