/*
 * Represents a contact within one IM account. The im field must be set before the default picture
 * is requested, since the picture name is built from that account's protocol; for example,
 * protocol 2 gives "im_face_2".
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public class IMUserCard extends Card {
  public IMCardList im;

  public String username;
  public String displayName;
  public String imStatus;

  public Drawable getDefaultDrawable() {
    return Papaya.getBitmapDrawable("im_face_" + im.protocal);
  }
  public String getTitle() {
    return displayName;
  }
  public CharSequence getSubtitle() {
    return imStatus;
  }
  public String getTimeLabel() {
    return null;
  }
  public boolean isGrayScaled() {
    return state == 0;
  }
}
