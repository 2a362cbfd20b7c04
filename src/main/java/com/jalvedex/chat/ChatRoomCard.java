package com.jalvedex.chat;

/**
 * A chat room and the users in it; state 0 means not joined.
 */
public class ChatRoomCard extends Card {
	public int roomID;
	public String name;
	public int activeUserCount;
	public int capacity;
	public int attribute;
	public boolean admin;
	public String rule;
	public boolean allowPrivateChat = true;
	public final CardList<ChatRoomUserCard> users = new CardList<ChatRoomUserCard>();

	/**
	 * Drops any user with the same userID first, so a user is never listed twice.
	 */
	public void addUser(ChatRoomUserCard user) {
		removeUser(user.userID);
		users.add(user);
	}

	public void removeUser(int userID) {
		ChatRoomUserCard user = findUser(userID);
		if (user != null) {
			users.remove(user);
		}
	}

	/**
	 * The first user with the id, or null.
	 */
	public ChatRoomUserCard findUser(int userID) {
		for (ChatRoomUserCard user : users.toList()) {
			if (user.userID == userID) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Leaves the room here: no users, not joined.
	 */
	public void logout() {
		users.clear();
		setState(0);
		fireDataStateChanged();
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getTimeLabel() {
		return null;
	}

	@Override
	public boolean isGrayScaled() {
		// Gray while not joined.
		return state == 0;
	}
}
