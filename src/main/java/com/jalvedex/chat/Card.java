/*
 * Base model for a chat party that owns its message list, presence state, block flags and chat-log
 * paging state. The add and insert methods build a ChatMessage, create the message list on first
 * use, append or prepend the message, and register the card with the session's chattings.
 * addChatMessage also raises the unread count while the chat is not open, and setChatActive clears
 * it. compareTo puts online cards before offline ones and then orders by title, which CardList
 * sorting relies on.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;

public abstract class Card extends AbstractDataStateProvider implements
		Serializable, Comparable<Card> {
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_ONLINE = 1;
	public static final int STATE_IDLE = 2;
	public static final int STATE_BUSY = 3;

	@CheckForNull
	public ChatMessageList messages;
	protected int state;
	protected boolean chatActive = false;

	private boolean endLog = false;//whether this user's chat log has reached its end
	/**
	 * Starts at -1 and is passed unchanged by getChatRecord when it requests history for this
	 * card.
	 */
	private long logTime = -1;
	private boolean isBlocked = false;//Specifies this user is blocked
	private boolean isBlockedMe = false;//whether blocked by this user

	/**
	 * Transient, so a deserialized card has no progress bar; showPB and dismissPB do nothing until
	 * setPb is called.
	 */
	private transient ProgressBar pb = null;
	/**
	 * A value of -1 means no bubble color was set; ChatAdapter draws friend bubbles with 0 in that
	 * case.
	 */
	private int color = -1;

	/**
	 * Maps the four STATE_ constants to localized labels; any other value gives an empty string.
	 */
	public static String getStateString(int state) {
		String s;
		switch (state) {
		case STATE_OFFLINE:
			s = Papaya.getString("state_offline");
			break;
		case STATE_ONLINE:
			s = Papaya.getString("state_online");
			break;
		case STATE_IDLE:
			s = Papaya.getString("state_idle");
			break;
		case STATE_BUSY:
			s = Papaya.getString("state_busy");
			break;
		default:
			s = "";
		}
		return s;
	}

	public boolean isBlockedMe() {
		return isBlockedMe;
	}

	public void setBlockedMe(boolean isBlockedMe) {
		this.isBlockedMe = isBlockedMe;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setPb(ProgressBar pb) {
		this.pb = pb;
	}

	public void showPB() {
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}
	}

	public void dismissPB() {
		if (pb != null) {
			pb.setVisibility(View.GONE);
		}
	}

	public long getLogTime() {
		return logTime;
	}

	public void setLogTime(long logTime) {
		this.logTime = logTime;
	}

	public boolean isEndLog() {
		return endLog;
	}

	public void setEndLog(boolean isEndLog) {
		this.endLog = isEndLog;
	}

	public void getChatRecord() {
		Papaya.getSession().requestChatRecord(this, logTime);
	}

	@CheckForNull
	public CharSequence getSubtitle() {
		return null;
	}

	@CheckForNull
	public String getImageUrl() {
		return null;
	}

	public boolean isChatActive() {
		return chatActive;
	}

	/**
	 * Opening a chat zeroes the unread count; closing it leaves the count unchanged.
	 */
	public void setChatActive(boolean chatActive) {
		this.chatActive = chatActive;
		if (chatActive) {
			if (messages != null)
				messages.setUnread(0);
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@CheckForNull
	abstract public String getTitle();

	@CheckForNull
	abstract public String getTimeLabel();

	abstract public boolean isGrayScaled();

	@CheckForNull
	public Drawable getDefaultDrawable() {
		return null;
	}

	/**
	 * Builds a type 2 message sent by Session.SELF_CARD with app ID 0; unlike addChatMessage, it
	 * never touches the unread count.
	 */
	public ChatMessage addSelfMessage(CharSequence msg, long t) {
		ChatMessage m = new ChatMessage(2,
				Session.SELF_CARD, msg, 0, t);
		addMessage(m);
		return m;
	}

	public ChatMessage addChatMessage(CharSequence msg, Card c, int appID,
			long time) {
		ChatMessage m = new ChatMessage(3, c, msg,
				appID, time);
		addMessage(m);
		// Only messages that arrive while the chat is not open count as unread and trigger the
		// indicator service.
		if (!chatActive) {
			if (messages != null)
				messages.increaseUnread();
			ChatMessageIndicatorService.indicateUnread(c, msg);
		}
		return m;
	}

	public ChatMessage addSystemMessage(CharSequence msg) {
		ChatMessage m = new ChatMessage(1, null,
				msg, 0, 0);
		addMessage(m);
		return m;
	}

	public ChatMessage addAdminMessage(CharSequence msg, Card c, long time,
			boolean b) {
		ChatMessage m;
		// b selects prepending through insertMessage instead of appending; the message itself is
		// built the same way in both cases.
		if (b) {
			m = new ChatMessage(4, c, msg, 0,
					time);
			insertMessage(m);
		} else {
			m = new ChatMessage(4, c, msg, 0,
					time);
			addMessage(m);
		}
		return m;
	}

	/**
	 * The list is created on first use, so messages stays null for a card that never received a
	 * message.
	 */
	public void addMessage(ChatMessage m) {
		if (messages == null)
			messages = new ChatMessageList();
		messages.add(m);
		Papaya.getSession().getChattings().add(this);
	}

	public ChatMessage insertSelfMessage(CharSequence msg, long t) {
		ChatMessage m = new ChatMessage(2,
				Session.SELF_CARD, msg, 0, t);
		insertMessage(m);
		return m;
	}

	public ChatMessage insertChatMessage(CharSequence msg, Card c, int appID,
			long time) {
		ChatMessage m = new ChatMessage(3, c, msg,
				appID, time);
		insertMessage(m);
		return m;

	}

	public ChatMessage insertSystemMessage(CharSequence msg) {
		ChatMessage m = new ChatMessage(1, null,
				msg, 0, 0);
		insertMessage(m);
		return m;
	}

	public void insertMessage(ChatMessage m) {
		if (messages == null)
			messages = new ChatMessageList();
		messages.insert(m);
		Papaya.getSession().getChattings().insert(this);
	}

	/**
	 * Offline cards sort after all others, and cards in the same group compare by title with null
	 * treated as empty. For example, an online "Zed" comes before an offline "Amy", while online
	 * "Amy" and "Bob" compare by title.
	 */
	public int compareTo(Card other) {
		if (this == other) {
			return 0;
		} else if (state == STATE_OFFLINE && other.state != STATE_OFFLINE) {
			return 1;
		} else if (state != STATE_OFFLINE && other.state == STATE_OFFLINE) {
			return -1;
		}
		String t1 = getTitle();
		String t2 = other.getTitle();
		return LangUtils.nullAsEmpty(t1).compareTo(LangUtils.nullAsEmpty(t2));
	}
}
