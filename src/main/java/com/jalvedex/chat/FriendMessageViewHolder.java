package com.jalvedex.chat;

import android.view.View;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

/**
 * A peer's message row (layout message_friend): SelfMessageViewHolder with the friend bubbles.
 */
public class FriendMessageViewHolder extends SelfMessageViewHolder {
  public FriendMessageViewHolder(View messageView) {
    super(messageView);
  }

  @Override
  public void setBubbleBackground(int bubbleType) {
    // A type outside the friend bubble names falls back to 0.
    if (bubbleType < 0
        || bubbleType >= PPYChatConfig.Bubble_Friend_Color_Name.length) {
      bubbleType = 0;
    }
    messageView.setBackgroundResource(RR
        .drawableID(PPYChatConfig.Bubble_Friend_Color_Name[bubbleType]));
    // Padding is set after the background, since setting a background resource replaces the
    // padding with the drawable's.
    messageView.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(16),
        ViewUtils.rp(8));
  }
}
