/*
 * A card for a chat group that is always online, titled by its name and subtitled with an
 * administrator label or its description. It hands out member cards from a cache kept per group.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;

public class ChatGroupCard extends Card {
	public static final int BIT_BLOCK = 0;
	public boolean isTemporary;
	public int groupID;
	public int attribute;
	public int memberAttribute;
	public String name;
	public String description;
	public boolean isAdmin;
	public String adminName;
	@SuppressWarnings("unused")
	public int size;
	public int activeUserCount;

	private SparseArray<WeakReference<ChatGroupUserCard>> cachedUserCards;

	public ChatGroupCard() {
		isTemporary = false;
		state = Card.STATE_ONLINE;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return Papaya.getDrawable("chatgroup_default_1");
	}

	public String getTitle() {
		return name;
	}

	public CharSequence getSubtitle() {
		return isAdmin ? Papaya.getString("administrator") : description;
	}

	public String getTimeLabel() {
		return null;
	}

	public boolean isGrayScaled() {
		return false;
	}

	/**
	 * Looks up a member card in a weak-reference cache keyed by userID; if the cached card was
	 * collected, its entry is dropped and a fresh online card is created and cached. The nickname
	 * is written on every call, so the returned card always carries the latest name.
	 */
	@NonNull
	public ChatGroupUserCard getUserCard(int userID, String nickname) {
		if (cachedUserCards == null) {
			cachedUserCards = new SparseArray<WeakReference<ChatGroupUserCard>>();
		}
		ChatGroupUserCard c = null;
		WeakReference<ChatGroupUserCard> reference = cachedUserCards
				.get(userID);
		if (reference != null) {
			c = reference.get();
			if (c == null) {
				cachedUserCards.remove(userID);
			}
		}
		if (c == null) {
			c = new ChatGroupUserCard();
			c.userID = userID;
			c.name = nickname;
			c.state = Card.STATE_ONLINE;
			cachedUserCards.put(userID, new WeakReference<ChatGroupUserCard>(c));
		}
		c.name = nickname;
		return c;
	}
}
