/*
 * Card for a private chat partner, titled by nickname and shown with a generic avatar. It starts
 * in state 1 and is never drawn gray, whatever its state.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public class PrivateChatUserCard extends Card {
  public int sid;
  public int userID;
  public String nickname;
  public PrivateChatUserCard() {
    state = 1;
  }
  public Drawable getDefaultDrawable() {
    return Papaya.getBitmapDrawable("avatar_unknown");
  }
  public String getTitle() {
    return nickname;
  }
  public String getTimeLabel() {
    return null;
  }
  public boolean isGrayScaled() {
    return false;
  }
}
