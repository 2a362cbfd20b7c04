package com.jalvedex.chat;

import com.jalvedex.Papaya;

/**
 * The open conversations, of any card type. Opening a room's chat here joins the room (the
 * server's answer 27 marks it joined), and closing it leaves the room.
 */
public class ChattingCardList extends CardList<Card> {
	public ChattingCardList() {
		setName(Papaya.getString("friend_chatting"));
	}

	@Override
	public synchronized boolean add(Card card) {
		boolean added = super.add(card);
		if (added && card instanceof ChatRoomCard && card.getState() == 0) {
			Papaya.send(27, ((ChatRoomCard) card).roomID);
		}
		return added;
	}

	@Override
	public synchronized boolean remove(Card card) {
		boolean removed = super.remove(card);
		// Leave (34) is sent before logout clears the room here.
		if (removed && card instanceof ChatRoomCard) {
			Papaya.send(34, ((ChatRoomCard) card).roomID);
			((ChatRoomCard) card).logout();
		}
		return removed;
	}
}
