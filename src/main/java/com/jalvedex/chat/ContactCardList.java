package com.jalvedex.chat;

import com.jalvedex.Papaya;

/**
 * The contacts that are not registered users.
 */
public class ContactCardList extends UserCardList {
	/**
	 * The section title comes from the string "friend_contacts".
	 */
	public ContactCardList() {
		setName(Papaya.getString("friend_contacts"));
	}
}
