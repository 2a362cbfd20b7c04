/*
 * Caches the views of one friends-list group row: icon, label, expand indicator, and the container
 * that FriendsAdapter fills with action buttons when the group is expanded.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

public class FriendsGroupViewHolder {
  public ImageView iconView;
  public TextView labelView;
  public ImageView groupIndicatorView;
  public LinearLayout actionsContentView;
  public FriendsGroupViewHolder(View groupView) {
    iconView = (ImageView) ViewUtils.find(groupView, "icon");
    labelView = (TextView) ViewUtils.find(groupView, "label");
    groupIndicatorView = (ImageView) ViewUtils.find(groupView, "group_indicator");
    actionsContentView = (LinearLayout) ViewUtils.find(groupView, "actions_content");
  }
}
