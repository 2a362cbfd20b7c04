package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * A user in a chat room.
 */
public class ChatRoomUserCard extends Card {
	public int userID;
	public int sid;
	public String nickname;
	public boolean myFriend;
	public boolean admin;

	/**
	 * A listed room user starts in state 1.
	 */
	public ChatRoomUserCard() {
		state = 1;
	}

	@Override
	public Drawable getDefaultDrawable() {
		// The placeholder avatar for every room user.
		return Papaya.getBitmapDrawable("avatar_unknown");
	}

	@Override
	public String getTitle() {
		return nickname;
	}

	@Override
	public String getTimeLabel() {
		return null;
	}

	@Override
	public boolean isGrayScaled() {
		return false;
	}
}
