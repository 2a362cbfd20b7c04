/*
 * Holds user cards and looks them up under the list's lock, either by contact id or by matching a
 * card's name and other fields against unchecked entries.
 */
package com.jalvedex.chat;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class UserCardList extends CardList<UserCard> {
  @CheckForNull
  public synchronized UserCard findByContactID(int contactID) {
    for (int i = 0; i < cards.size(); i++) {
      UserCard userCard = cards.get(i);
      if (userCard.getContactID() == contactID)
        return userCard;
    }
    return null;
  }

  @CheckForNull
  public synchronized UserCard existUserCard(UserCard c) {
    for (int i = 0; i < cards.size(); i++) {
      UserCard uc = cards.get(i);
      if (uc.checked)
        continue;
      boolean exist = true;
      if (!LangUtils.equal(c.getName(), uc.getName()))
        exist = false;
      // A candidate matches only when display names are equal and util.same holds for every key
      // from 2 through the last si index; the first match is returned.
      for (int j = 2; j < UserCard.si.size() && exist; j++) {
        if (exist && util.same(c.ui.get(j), uc.ui.get(j), true))
          exist = true;
        else
          exist = false;
      }
      if (exist)
        return uc;

    }
    return null;
  }
}
