/*
 * Holds the views of one of the user's own message rows; the month label starts hidden and is
 * shown only by setMonth.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CardImageView;

public class SelfMessageViewHolder {
  public CardImageView imageView;
  public TextView messageView;
  public TextView timeView;
  public SelfMessageViewHolder(View messageView) {
    this.imageView = (CardImageView) ViewUtils.find(messageView, "image");
    this.messageView = (TextView) ViewUtils.find(messageView, "message");
    this.timeView = (TextView) ViewUtils.find(messageView, "month_day");
    this.timeView.setVisibility(View.GONE);
  }
  
  public void setMonth(String month){
    this.timeView.setVisibility(View.VISIBLE);
    this.timeView.setText(month);
  }
  
  public void removeMonth(){
    this.timeView.setVisibility(View.GONE);
  }
  
  /**
   * Out-of-range types fall back to the first bubble: with eight names, type 8 or -1 uses index 0.
   * Padding is set after the background because setting a background resource can replace the
   * view's padding.
   */
  public void setBubbleBackground(int bubbleType) {
    if (bubbleType < 0
        || bubbleType >= PPYChatConfig.Bubble_Self_Color_Name.length) {
      bubbleType = 0;
    }
    messageView.setBackgroundResource(RR
        .drawableID(PPYChatConfig.Bubble_Self_Color_Name[bubbleType]));
    messageView.setPadding(ViewUtils.rp(16), ViewUtils.rp(5), ViewUtils.rp(10),
        ViewUtils.rp(8));
  }
}
