/*
 * A card for one member of a chat group, titled by its nickname, shown with the unknown-avatar
 * image and grayed out while offline.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public class ChatGroupUserCard extends Card {
	public int userID;
	public String name;
	public boolean admin;
	@SuppressWarnings("unused")
	public int attribute;

	public Drawable getDefaultDrawable() {
		return Papaya.getBitmapDrawable("avatar_unknown");
	}

	public String getTitle() {
		return name;
	}

	public String getTimeLabel() {
		return null;
	}

	public boolean isGrayScaled() {
		return state == Card.STATE_OFFLINE;
	}
}
