/*
 * Backs an expandable friends list in which each group is one of the session's card lists whose
 * section header is visible, and each child is a card in that list. The adapter registers itself
 * with the session, and each data-state change rebuilds the visible group list and redraws. While
 * the adapter is paused, the views keep their last snapshot until it is resumed. Expanded group
 * rows carry action buttons, and their clicks go through one shared listener that switches on the
 * action id. Child clicks open a chat screen or, for contacts, an invite link; chat rooms are
 * first gated behind accepting their rule.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.PausableAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseExpandableListAdapter implements PausableAdapter, DataStateMonitor, ExpandableListView.OnChildClickListener {
  // chat group actions
  public static final int ACTION_CHAT_GROUP_CREATE = 0;
  public static final int ACTION_CHAT_GROUP_SEARCH = 1;
  // im group actions
  public static final int ACTION_IM_SIGN_IN = 2;
  public static final int ACTION_IM_SIGN_OUT = 3;
  public static final int ACTION_IM_SIGNING_IN = 4;
  public static final int ACTION_IM_DELETE = 5;

  private Activity ctx;
  private LayoutInflater inflater;
  /**
   * Snapshot of the session lists shown as groups. Every group position handed to the getters and
   * click handlers is an index into this list, not into the session's full list.
   */
  private List<CardList> visibleCardLists = new ArrayList<CardList>();

  public FriendsAdapter(Activity ctx) {
    this.ctx = ctx;
    inflater = LayoutInflater.from(ctx);

    // Filled before registering, so the list view sees the groups on its first query.
    refreshVisibleCardLists();
    Papaya.getSession().registerMonitor(this);
  }

  // ****************************************************************************
  // ** PausableAdapter implement
  // ****************************************************************************
  protected boolean paused;
  public boolean isPaused() {
    return paused;
  }
  /**
   * Resuming triggers one refresh to catch up on any changes that were skipped while paused.
   */
  public void setPaused(boolean paused) {
    this.paused = paused;
    if (!paused) {
      notifyDataSetChanged();
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // While paused, both the snapshot and the views are left alone, so the positions the list view
    // holds still match visibleCardLists.
    if (!paused) {
      refreshVisibleCardLists();
      super.notifyDataSetChanged();
    }
  }

  // ****************************************************************************
  // ** DataStateMonitor implement
  // ****************************************************************************
  public boolean onDataStateChanged(DataStateProvider provider) {
    // Called by the session after its data changes; it refreshes through the pause-aware path
    // above.
    notifyDataSetChanged();
    return false;
  }

  // ****************************************************************************
  // ** BaseExpandableListAdapter implement
  // ****************************************************************************
  public int getGroupCount() {
    return visibleCardLists.size();
  }

  public int getChildrenCount(int groupPosition) {
    return visibleCardLists.get(groupPosition).size();
  }

  public Object getGroup(int groupPosition) {
    return visibleCardLists.get(groupPosition);
  }

  public Object getChild(int groupPosition, int childPosition) {
    return visibleCardLists.get(groupPosition).get(childPosition);
  }

  /**
   * Ids are just positions, so child ids repeat across groups; hasStableIds reports false to
   * match.
   */
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  public boolean hasStableIds() {
    return false;
  }

  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(RR.layoutID("friends_group"), null);
      convertView.setTag(new FriendsGroupViewHolder(convertView));
    }
    FriendsGroupViewHolder holder = (FriendsGroupViewHolder) convertView.getTag();
    CardList cardList = visibleCardLists.get(groupPosition);
    holder.iconView.setImageDrawable(cardList.getIcon());
    holder.labelView.setText(cardList.getLabel());
    // An empty state set selects the indicator's collapsed look.
    holder.groupIndicatorView.setImageState(isExpanded ? new int[]{android.R.attr.state_expanded } : new int[]{}, false);
    if (isExpanded) {
      holder.actionsContentView.setVisibility(View.VISIBLE);
      // A recycled group view may still hold another group's buttons, so the buttons are rebuilt
      // from the card list's actions on every bind.
      holder.actionsContentView.removeAllViews();
      List<Action> actions = cardList.getActions();
      if (actions != null) {
        for (int i = 0; i < actions.size(); i++) {
          Action action = actions.get(i);
          TextView button = new TextView(ctx);
          // The shared listener reads the Action back from this tag to decide what to do.
          button.setTag(action);
          button.setText(action.label);
          button.setOnClickListener(groupButtonListener);
          button.setEnabled(action.enabled);
          // Kept unfocusable so the buttons do not take focus away from the list row.
          button.setFocusable(false);
          button.setBackgroundDrawable(Papaya.getDrawable("gray_button_bgs"));
          button.setTextColor(Color.BLACK);
          button.setGravity(Gravity.CENTER_VERTICAL);
          button.setPadding(ViewUtils.rp(3), ViewUtils.rp(0), ViewUtils.rp(3), ViewUtils.rp(0));
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParams.rightMargin = ViewUtils.rp(4);
          holder.actionsContentView.addView(button, layoutParams);
        }
      }
    } else {
      holder.actionsContentView.setVisibility(View.GONE);
    }
    return convertView;
  }

  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(RR.layoutID("friends_child"), null);
      convertView.setTag(new FriendsChildViewHolder(convertView));
    }

    FriendsChildViewHolder holder = (FriendsChildViewHolder) convertView.getTag();
    Card card = visibleCardLists.get(groupPosition).get(childPosition);
    holder.imageView.refreshWithCard(card);
    holder.titleView.setText(card.getTitle());
    holder.subtitleView.setText(card.getSubtitle());
    holder.timeView.setText(card.getTimeLabel());
    // The badge shows only a positive unread count; for example, 3 becomes "3". Cards with no
    // message list or zero unread get null, which clears a badge left over from a recycled row.
    if (card.messages != null && card.messages.getUnread() > 0)
      holder.unreadView.setBadgeValue(String.valueOf(card.messages.getUnread()));
    else
      holder.unreadView.setBadgeValue(null);

    return convertView;
  }

  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Always consumes the click. A chat room that has a rule, is in state 0, and whose room id is
   * not yet in the session's accepted set opens a rule dialog instead of the chat. Every other
   * card goes straight to startChat.
   */
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    Card card = visibleCardLists.get(groupPosition).get(childPosition);
    final Session session = Papaya.getSession();
    if (card instanceof ChatRoomCard) {
      final ChatRoomCard room = (ChatRoomCard) card;
      if (room.rule != null && room.state == 0 && !session.getAcceptedChatRoomRules().contains(room.roomID)) {
        new CustomDialog.Builder(ctx).setTitle(Papaya.getString("accept_roomrule")).setMessage(room.rule).setPositiveButton(Papaya.getString("accept"),
            new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
                // Positions are looked up again at accept time, from the chat-room list object and
                // the room itself, because the visible groups may have been rebuilt while the
                // dialog was open.
                int group = visibleCardLists.indexOf(session.getChatRooms());
                int child = session.getChatRooms().indexOf(room);
                // Recorded before the chat starts, so later clicks on this room skip the dialog.
                session.getAcceptedChatRoomRules().add(room.roomID);
                startChat(group, child);
              }
            }).setNegativeButton(Papaya.getString("cancel"), null).show();
        return true;
      }
    }
    startChat(groupPosition, childPosition);
    return true;
  }

  // ****************************************************************************
  // ** Inner Methods
  // ****************************************************************************
  private void refreshVisibleCardLists() {
    List<CardList> cardLists = Papaya.getSession().getCardLists();
    visibleCardLists.clear();
    for (int i = 0; i < cardLists.size(); i++) {
      CardList cardList = cardLists.get(i);
      if (cardList.sectionHeaderVisible())
        visibleCardLists.add(cardList);
    }
  }

  /**
   * A card from the contacts list, matched by identity, opens an invite link built from its
   * contact id. Any other card is added to the session's chatting list, and its index there goes
   * to ChatActivity as the "active" extra. Both change events fire before the activity starts, and
   * they also reach this adapter through onDataStateChanged.
   */
  private void startChat(int groupPosition, int childPosition) {
    Session session = Papaya.getSession();
    CardList cardList = visibleCardLists.get(groupPosition);
    if (cardList == session.getContacts()) {
      UserCard userCard = session.getContacts().get(childPosition);
      PPYActivityManager.openPRIALink(null, "static_invite?method=3&cid=" + userCard.contactID);
    } else {
      Card card = cardList.get(childPosition);
      session.getChattings().add(card);
      Intent intent = new Intent(ctx, ChatActivity.class);
      intent.putExtra("active", session.getChattings().indexOf(card));
      intent.putExtra("no_title", true);
      session.getChattings().fireDataStateChanged();
      session.fireDataStateChanged();
      PPYActivityManager.startActivity(ctx, intent);
    }
  }

  /**
   * Shared by all group-row buttons; each button's tag is the Action it was built from.
   */
  private View.OnClickListener groupButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      Action action = ((Action) v.getTag());
      switch (action.id) {
      case ACTION_CHAT_GROUP_CREATE:
        PPYActivityManager.openPRIALink(ctx, "static_newchatgroup");
        break;
      case ACTION_CHAT_GROUP_SEARCH:
        PPYActivityManager.openPRIALink(ctx, "static_searchchatgroup");
        break;
      case ACTION_IM_SIGN_IN:
        final IMCardList im = (IMCardList) action.data;
        // The state moves to signing-in first, which swaps the group's buttons for one disabled
        // button. Then the account's protocol and credentials are sent, and the session fires so
        // the adapter redraws.
        im.setImState(IMCardList.IM_STATUS_LOGIN);
        Papaya.send(4, im.protocal, im.username, im.password);
        Papaya.getSession().fireDataStateChanged();
        break;
      case ACTION_IM_SIGN_OUT:
        IMCardList imc = (IMCardList) action.data;
        // Sends the account's IM id, then closes the account in the session.
        Papaya.send(5, imc.imID);
        Papaya.getSession().closeIM(imc);
        break;
      case ACTION_IM_SIGNING_IN:
        // The signing-in button is built disabled; this case only keeps its id out of the
        // unknown-id log.
        break;
      case ACTION_IM_DELETE:
        final IMCardList im2 = (IMCardList) action.data;
        if (im2 != null) {
          // After confirmation, the account is closed and removed from the session's account list,
          // and the reduced list is written back to storage. The card lists are rebuilt before
          // firing so that the adapter's refresh sees the removal.
          new CustomDialog.Builder(ctx).setMessage(Papaya.getString("im_delete_confirm")).setPositiveButton(Papaya.getString("delete"),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Papaya.getSession().closeIM(im2);
                  Papaya.getSession().getIms().remove(im2);
                  Papaya.getSession().getIms().saveToFile("papayaim1");
                  Papaya.getSession().refreshCardLists();
                  Papaya.getSession().fireDataStateChanged();
                }
              }).setNegativeButton(Papaya.getString("btn_cancel"), null).show();
        }
        break;
      default:
        // Any other id is only logged.
        LogUtils.e("unknown action id: " + action.id);
      }
    }
  };
}
