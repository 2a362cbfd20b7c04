package com.jalvedex.chat;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class ChatRoomCardList extends CardList<ChatRoomCard> {
	public ChatRoomCardList() {
		setName(Papaya.getString("friend_chatroom"));
	}

	/**
	 * The first room with the id, or null when none.
	 */
	@CheckForNull
	public synchronized ChatRoomCard findByRoomID(int roomID) {
		for (int i = 0; i < cards.size(); i++) {
			if (cards.get(i).roomID == roomID) {
				return cards.get(i);
			}
		}
		return null;
	}
}
