/*
 * Represents one IM account shown as a group of contact cards. Its state decides which action
 * buttons the group offers and, when set to offline, empties the contacts. Cards whose state is 1
 * on insert are also kept in a second online list, and showAll switches size and get between all
 * cards and that online subset.
 */
package com.jalvedex.chat;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.view.Action;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;

public class IMCardList extends CardList<IMUserCard> {
  public static final int IM_STATUS_OFFLINE = 1;
  public static final int IM_STATUS_LOGIN = 2;
  public static final int IM_STATUS_ONLINE = 3;
  public static final int IM_STATUS_LOGIN_FAIL = 4;

  public int imID;
  public int protocal;
  public String username;
  public String password;
  public boolean showAll = true;

  private int imState = IM_STATUS_OFFLINE;
  private ArrayList<IMUserCard> onlineCards = new ArrayList<IMUserCard>();
  public IMCardList() {
    setReserveGroupHeader(true);
    actions = new ArrayList<Action>(3);
    setImState(IM_STATUS_OFFLINE);
  }
  /**
   * Offline shows Sign in and Delete and drops all contacts. A failed login shows the same buttons
   * but keeps the contacts. Online shows Sign out, and signing in shows one disabled button. Any
   * other value leaves no buttons.
   */
  public void setImState(int imState) {
    this.imState = imState;
    if (this.imState == IM_STATUS_OFFLINE) {
      cards.clear();
      onlineCards.clear();
    }
    actions.clear();
    if (this.imState == IM_STATUS_ONLINE) {
      actions.add(createAction(FriendsAdapter.ACTION_IM_SIGN_OUT, Papaya.getString("action_im_sign_out")));
    } else if (this.imState == IM_STATUS_OFFLINE || this.imState == IM_STATUS_LOGIN_FAIL) {
      actions.add(createAction(FriendsAdapter.ACTION_IM_SIGN_IN, Papaya.getString("action_im_sign_in")));
      actions.add(createAction(FriendsAdapter.ACTION_IM_DELETE, Papaya.getString("action_im_delete")));
    } else if (this.imState == IM_STATUS_LOGIN) {
      Action action = createAction(FriendsAdapter.ACTION_IM_SIGNING_IN, Papaya.getString("action_im_signing_in"));
      action.enabled = false;
      actions.add(action);
    }
  }

  public int getImState() {
    return imState;
  }
  public String getName() {
    return username;
  }
  /**
   * Online membership is decided only here, from the card's state at insert time.
   */
  public boolean add(@NonNull IMUserCard card) {
    // state 1: the contact is online
    if (card.getState() == 1)
      onlineCards.add(card);
    return super.add(card);
  }
  public IMUserCard remove(int i) {
    IMUserCard ret = super.remove(i);
    onlineCards.remove(ret);
    return ret;
  }
  public boolean remove(IMUserCard card) {
    onlineCards.remove(card);
    return super.remove(card);
  }
  public int size() {
    return showAll ? cards.size() : onlineCards.size();
  }
  public IMUserCard get(int i) {
    return showAll ? cards.get(i) : onlineCards.get(i);
  }

  @NonNull
  public IMUserCard getIMUser(String username) {
    for (int i = 0; i < cards.size(); i++) {
      IMUserCard ret = cards.get(i);
      if (LangUtils.equal(ret.username, username))
        return ret;
    }

    IMUserCard ret = new IMUserCard();
    ret.username = username;
    ret.im = this;
    insertSort(ret);
    return ret;
  }

  private Action<IMCardList> createAction(int actionID, String label) {
    Action<IMCardList> action = new Action<IMCardList>(actionID, null, label);
    action.data = this;
    return action;
  }
}
