/*
 * Shows a card's picture in a lazily loaded image view, with a small state badge painted over its
 * bottom-right corner. refreshWithCard binds a card: it takes the card's default drawable, image
 * URL and state, then, for cards carrying a user or group id, asks the shared ImageVersion for
 * that id's current version. A known version becomes a versioned image URL. An unknown one
 * registers this view as a delegate, so onImageUpdated can set the URL once the version arrives.
 * The type and id fields are the key that ties those later callbacks to the card now shown.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CardImageView extends LazyImageView implements ImageVersion.Delegate {
	/**
	 * Key of the image version this view follows: type 2 with a user id, type 4 with a group id,
	 * or -1 and -1 when the card maps to neither. onImageUpdated acts only when both parts match.
	 */
	private int type = -1;
	private int id = -1;
	/**
	 * Last bound card, compared by reference in refreshWithCard to choose between a light refresh
	 * and a full rebind.
	 */
	private Card card;
	/**
	 * Badge painted in onDraw; null when the current state has no badge.
	 */
	private Drawable stateDrawable;

	public CardImageView(Context context) {
		super(context);
	}

	public CardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (stateDrawable != null) {
			int width = getWidth();
			int height = getHeight();
			// The badge is a square whose side is 16 rp, capped at a third of the width, so a
			// 30-pixel-wide view gets a badge of at most 10 pixels.
			int drawableSize = Math.min(ViewUtils.rp(16), width / 3);
			stateDrawable.setBounds(width - drawableSize, height - drawableSize, width, height);
			stateDrawable.draw(canvas);
		}
	}

	public void refreshWithCard(@CheckForNull Card thecard) {
		// Same card as before: only the badge and grayscale can have changed, so the image is not
		// reloaded.
		if (thecard == card) {
			setStateDrawable(thecard == null ? 1 : thecard.getState());
			setGrayScaled(thecard == null ? false : thecard.isGrayScaled());
		} else {
			this.card = thecard;
			ImageVersion imageVersion = CacheManager.getImageVersion();
			if (thecard == null) {
				setDefaultDrawable(null);
				setImageDrawable(null);
				setGrayScaled(false);
				setStateDrawable(1);
				// Unregisters with the type and id left over from the previous card, so updates
				// for that card no longer reach this view.
				imageVersion.removeDelegate(this, type, id);
			} else {
				// The card's own drawable and URL are set first, so a versioned URL from setUserID
				// or setChatGroupID below replaces them.
				setDefaultDrawable(thecard.getDefaultDrawable());
				setImageUrl(thecard.getImageUrl());
				setStateDrawable(thecard.getState());
				// Clears the previous key so that a card without an id, such as a UserCard whose
				// id is 0, does not match updates meant for the old card.
				type = -1;
				id = -1;
				if (thecard instanceof UserCard) {
					UserCard userCard = (UserCard) thecard;
					// A user id of 0 is skipped, leaving the key at -1 and the card's own image in
					// place.
					if (userCard.getUserID() != 0) {
						setUserID(userCard.getUserID());
					}
				} else if (thecard instanceof ChatRoomUserCard) {
					setUserID(((ChatRoomUserCard) thecard).userID);
				} else if (thecard instanceof PrivateChatUserCard) {
					setUserID(((PrivateChatUserCard) thecard).userID);
				} else if (thecard instanceof ChatGroupUserCard) {
					setUserID(((ChatGroupUserCard) thecard).userID);
				} else if (thecard instanceof ChatGroupCard) {
					setChatGroupID(((ChatGroupCard) thecard).groupID);
				}
				setGrayScaled(thecard.isGrayScaled());
			}
		}
	}

	@Override
	public boolean onImageUpdated(int type, int id, int version) {
		// Ignores updates for any key other than the one this view is showing.
		if (this.type == type && this.id == id) {
			if (type == 2) {
				if (version > 0) {
					setImageUrl(LangUtils.format("getavatarhead?uid=%d&v=%d", id, version));
				} else {
					// For user avatars, any version that is not positive falls back to the default
					// avatar.
					setDefaultDrawable(Papaya.getBitmapDrawable("avatar_default"));
				}
			} else if (type == 4) {
				if (version > 0)
					setImageUrl(LangUtils.format("getgroupicon?cid=%d&v=%d", id, version));
			}
		}
		// Returns true whether or not the update matched.
		return true;
	}

	protected void setStateDrawable(int state) {
		// Only states 2 and 3 have a badge; any other value, such as the 1 used for a null card,
		// leaves none.
		stateDrawable = null;
		if (state == 3)
			stateDrawable = Papaya.getDrawable("state_3");
		else if (state == 2)
			stateDrawable = Papaya.getDrawable("state_2");
	}

	protected void setUserID(int userID) {
		type = 2;
		id = userID;
		ImageVersion imageVersion = CacheManager.getImageVersion();
		// A positive version loads the versioned avatar URL, 0 shows the default avatar, and -1
		// registers this view to be called back through onImageUpdated; other values change
		// nothing.
		int version = imageVersion.getVersion(type, userID);
		if (version > 0) {
			setImageUrl(LangUtils.format("getavatarhead?uid=%d&v=%d", userID, version));
		} else if (version == 0) {
			setDefaultDrawable(Papaya.getBitmapDrawable("avatar_default"));
		} else if (version == -1) {
			imageVersion.addDelegate(this, type, userID);
		}
	}

	protected void setChatGroupID(int groupID) {
		type = 4;
		id = groupID;
		ImageVersion imageVersion = CacheManager.getImageVersion();
		int version = imageVersion.getVersion(type, groupID);
		if (version > 0) {
			setImageUrl(LangUtils.format("getgroupicon?cid=%d&v=%d", groupID, version));
		} else if (version == -1) {
			imageVersion.addDelegate(this, type, groupID);
		}
	}
}
