/*
 * Caches the views of one friends-list child row, looked up once by id name. FriendsAdapter stores
 * it as the row's tag and refills these views each time the row is reused for another card.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.BadgeView;
import com.jalvedex.view.CardImageView;

public class FriendsChildViewHolder {
  public CardImageView imageView;
  public TextView titleView;
  public TextView subtitleView;
  public TextView timeView;
  public BadgeView unreadView;
  public FriendsChildViewHolder(View childView) {
    imageView = (CardImageView) ViewUtils.find(childView, "image");
    titleView = (TextView) ViewUtils.find(childView, "title");
    subtitleView = (TextView) ViewUtils.find(childView, "subtitle");
    timeView = (TextView) ViewUtils.find(childView, "time");
    unreadView = (BadgeView) ViewUtils.find(childView, "unread");
  }
}
