package com.jalvedex.chat;

/**
 * A friend's name and user id, ordered by name.
 */
public class FriendCard implements Comparable<FriendCard> {
	private final String name;
	private final int userId;

	public FriendCard(String name, int userId) {
		// A null name is stored as "", so compareTo never meets null.
		this.name = name == null ? "" : name;
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Case-insensitive, so "ann" and "Ann" compare equal whatever their ids.
	 */
	public int compareTo(FriendCard other) {
		return name.compareToIgnoreCase(other.name);
	}
}
