/*
 * A group of chat-group cards shown under the localized chat group name; it keeps its header when
 * empty and offers create and search actions with ids 0 and 1.
 */
package com.jalvedex.chat;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;

public class ChatGroupCardList extends CardList<ChatGroupCard> {
	public ChatGroupCardList() {
		setName(Papaya.getString("friend_chatgroup"));
		setReserveGroupHeader(true);
		actions = new ArrayList<Action>();
		actions.add(new Action(0, null, Papaya.getString("create")));
		actions.add(new Action(1, null, Papaya.getString("search")));
	}

	/**
	 * @param cardID
	 *            group id
	 */
	@CheckForNull
	public ChatGroupCard findByGroupID(int cardID) {
		// A linear scan that returns the first card with this groupID, or null if there is none.
		for (int i = 0; i < cards.size(); i++) {
			ChatGroupCard tmp = cards.get(i);
			if (tmp.groupID == cardID) {
				return tmp;
			}
		}
		return null;
	}
}
