package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The private chats with chat room users, by session id.
 */
public class PrivateChatCardList extends CardList<PrivateChatUserCard> {
	@CheckForNull
	public synchronized PrivateChatUserCard findBySID(int sid) {
		for (int i = 0; i < cards.size(); i++) {
			if (cards.get(i).sid == sid) {
				return cards.get(i);
			}
		}
		return null;
	}
}
