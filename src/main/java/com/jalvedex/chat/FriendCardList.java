package com.jalvedex.chat;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The registered users among the contacts.
 */
public class FriendCardList extends UserCardList {
	public FriendCardList() {
		setName(Papaya.getString("friend_friends"));
	}

	/**
	 * The first friend with the id, or null.
	 */
	@CheckForNull
	public synchronized UserCard findByUserID(int userID) {
		for (int i = 0; i < cards.size(); i++) {
			if (cards.get(i).getUserID() == userID) {
				return cards.get(i);
			}
		}
		return null;
	}

	public boolean isFriend(int userID) {
		return findByUserID(userID) != null;
	}

	/**
	 * Sets a friend's status text, written secondsAgo seconds ago.
	 */
	public void updateMiniblog(int userID, String miniblog, int secondsAgo) {
		UserCard c = findByUserID(userID);
		// An unknown user changes nothing and fires no change.
		if (c != null) {
			c.setMiniblog(miniblog);
			// In seconds, not milliseconds: now 1,000,000 s with secondsAgo 60 gives 999,940.
			c.setMiniblogTime(System.currentTimeMillis() / 1000 - secondsAgo);
			fireDataStateChanged();
		}
	}
}
