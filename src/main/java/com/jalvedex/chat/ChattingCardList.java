package com.jalvedex.chat;

import com.jalvedex.Papaya;

/**
 * The open conversations, of any card type.
 */
public class ChattingCardList extends CardList<Card> {
	public ChattingCardList() {
		setName(Papaya.getString("friend_chatting"));
	}
}
