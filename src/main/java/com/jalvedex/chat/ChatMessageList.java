package com.jalvedex.chat;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A card's messages, oldest first, and how many of them are unread.
 */
public class ChatMessageList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Kept apart from the messages: add and insert never raise it, callers call increaseUnread.
	 */
	private int unread;

	public synchronized void add(ChatMessage m) {
		messages.add(m);
	}

	/**
	 * Adds an older message at the head.
	 */
	public synchronized void insert(ChatMessage m) {
		// Index 0 keeps the list oldest first when older history is loaded.
		messages.add(0, m);
	}

	public synchronized int size() {
		return messages.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for i outside 0 to size() - 1.
	 */
	public synchronized ChatMessage get(int i) {
		return messages.get(i);
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public void increaseUnread() {
		unread++;
	}

	@Override
	public synchronized String toString() {
		return messages.toString();
	}
}
