/*
 * Models a contact or chat user as a card whose fields live in an integer-keyed map. The name,
 * phone and email getters read keys equal to the positions of the matching labels in si, and
 * constants such as REGISTER and CONTACT_TYPE key the user id and contact type. The overridden
 * display methods build title, subtitle, time label, gray state and default picture from that map
 * and from the miniblog text and time. updateOnline keeps an online counter that drives the
 * inherited state, and setState(0) clears the counter.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserCard extends Card {
  public static final int REGISTER = 100;
  public static final int GOODFRIEND = 101;
  public static final int SESSIONID = 102;
  public static final int CREATED = 200;
  public static final int MODIFIED = 201;
  public static final int CONTACT_TYPE = -1;

  /**
   * Each label's index in this list is the map key of that field, so reordering it shifts which
   * keys UserCardList compares, since it walks keys 2 to size-1.
   */
  public static final List<String> si = Arrays.asList(new String[] {
    "Family Name*",
    "Given Name*",
    "Company",
    "Title",
    "Telephone",
    "Telephone(Home)",
    "Telephone(Work)",
    "Mobile*",
    "Mobile(Home)",
    "Mobile(Work)",
    "Fax",
    "Fax(Home)",
    "Fax(Work)",
    "Email",
    "Email(Home)",
    "Email(Work)",
    "URL",
    "URL(Home)",
    "URL(Work)",
    "Birthday",
    "Note",
  });

  // true only when every character lies outside the Latin-1 range
  private static boolean isAsicII(String str) {
    // Returns false at the first char at or below 0xFF; an empty string yields true, which is why
    // getName checks the length first.
    for (int i = 0; i < str.length(); i++)
      if (str.charAt(i) <= 0xFF)
        return false;
    return true;
  }

  public static final int CONTACT_TYPE_PHONE = 0;
  public static final int CONTACT_TYPE_NOPHONE = 1;
  public boolean checked;
  public UserCard() {
    ui = new HashMap<Integer, Object>(0);
  }
  public UserCard(@NonNull HashMap<Integer, Object> rgd) {
    // The map is kept by reference, not copied, so later changes through the caller's reference
    // show up on this card.
    ui = rgd;
  }
  protected int contactID;
  public int getContactID() {
    return contactID;
  }
  public void setContactID(int id) {
    contactID = id;
  }
  public int getUserID() {
    // Reads the REGISTER key with 0 as the fallback; the methods below treat 0 as a card without a
    // registered user.
    return LangUtils.intValue(ui.get(REGISTER), 0);
  }

  public void setUserID(int id) {
    ui.put(REGISTER, id);
  }
  public String getName() {
    String fn = (String)ui.get(0);
    String gn = (String)ui.get(1);
    if (fn == null)
      fn = "";
    if (gn == null)
      gn = "";
    String name;
    // A non-empty family name made only of chars above 0xFF is joined to the given name with no
    // space; otherwise it is given, space, family, so family "B" and given "A" give "A B".
    if (fn.length() > 0 && isAsicII(fn))
      name = fn + gn;
    else
      name = gn + " " + fn;
    // Trimming drops the lone space when one part is empty, so only given "A" yields "A" and not
    // "A ".
    name = name.trim();
    // With both name parts missing or blank, the title falls back to this placeholder.
    if (name.length() == 0)
      name = "[New]";
    return name;
  }
  public HashMap<Integer, Object> getUI() {
    return ui;
  }
  public void setUI(HashMap<Integer, Object> user) {
    ui = user;
  }
  protected String miniblog;
  protected long   miniblogTime = 0;
  protected HashMap<Integer, Object> ui;

  public String getMiniblog() {
    return miniblog;
  }
  public void setMiniblog(String mini) {
    miniblog = mini;
  }
  public long getMiniblogTime() {
    return miniblogTime;
  }
  public void setMiniblogTime(long timestamp) {
    miniblogTime = timestamp;
  }
  protected int online, appID;

  @Override
  public boolean isGrayScaled() {
    // Gray only for a registered user (id not 0) whose state is 0, which updateOnline sets once
    // the online count reaches zero.
    return getUserID() != 0 && state == 0;
  }
  @Override
  public CharSequence getSubtitle() {
    return miniblog;
  }

  @Override
  public String getTitle() {
    return getName();
  }

  @Override
  public String getTimeLabel() {
    if (miniblogTime > 0) {
      // Elapsed seconds, so miniblogTime is taken as seconds since the epoch; a value of 0 or
      // below skips all of this and returns null.
      long dur = ((System.currentTimeMillis() / 1000) - miniblogTime);
      if (dur < 1)
        return Papaya.getString("currently");
      else
        if (dur < 60)
          return Papaya.getString("moment");
        else if (dur < 0xE10)  {
          // 0xE10 is 3600 and 0x3C is 60: a dur of 150 lands here and gives 2 minutes, with the
          // plural suffix since d is not 1.
          int d =(int)dur / 0x3C;
          return new StringBuilder().append(String.valueOf(d)).append(' ').append(Papaya.getString("minute")).append(d == 1 ? "" : Papaya.getString("plural")).append(' ').append(Papaya.getString("ago")).toString();
        } else if (dur < 0x15180) {
          // 0x15180 is 86400; a dur of 7500 gives 7500 / 3600 = 2 hours.
          int d = (int)dur / 0xE10;
          return new StringBuilder().append(String.valueOf(d)).append(' ').append(Papaya.getString("hour")).append(d == 1 ? "" : Papaya.getString("plural")).append(' ').append(Papaya.getString("ago")).toString();
        } else if (dur < 0x278d00) {
          int d = (int)dur / 0x15180;
          return new StringBuilder().append(String.valueOf(d)).append(' ').append(Papaya.getString("day")).append(d == 1 ? "" : Papaya.getString("plural")).append(' ').append(Papaya.getString("ago")).toString();
        } else {
          // Months are counted as 30 days: a dur of 5184000 is 60 days and gives 2 months.
          int d = (int)dur / 0x15180 / 0x1E;
          return new StringBuilder().append(String.valueOf(d)).append(' ').append(Papaya.getString("month")).append(d == 1 ? "" : Papaya.getString("plural")).append(' ').append(Papaya.getString("ago")).toString();
        }
    } else
      return null;
  }

  @Override
  public Drawable getDefaultDrawable() {
    // A card without a user id shows the contacts drawable; a registered user without a picture
    // gets the unknown avatar.
    return getUserID() == 0 ? Papaya.getDrawable("contacts") : Papaya.getBitmapDrawable("avatar_unknown");
  }

  /**
   * Counts true calls against false calls without going below zero: true, true, false leaves
   * online at 1 and state at 1; a further false drops it to 0 and sets state 0.
   */
  public void updateOnline(boolean value) {
    if (value)
      ++online;
    else if (online > 0) {
      --online;
    }
    if ((online > 0) && (state != 1))
      state = 1;

    if (online == 0) {
      state = 0;
    }
  }
  @Override
  public int compareTo(Card card) {
    // The session's own card always sorts before any other, whichever side of the comparison it is
    // on.
    if (getUserID() == Session.SELF_CARD.getUserID())
      return -1;
    if ((card instanceof UserCard) && ((UserCard)card).getUserID() == Session.SELF_CARD.getUserID())
      return 1;
    return super.compareTo(card);
  }
  public int getType() {
    Object v =ui.get(CONTACT_TYPE);
    return v != null? LangUtils.intValue(v, 0) : 0;
  }

  public boolean hasuserid() {
    return getUserID() > 0;
  }
  public String[] gettel() {
    int len = 0;
    // Two passes over keys 4 to 9 (the telephone and mobile labels in si): the first sizes the
    // array, the second fills it in the same order, skipping null or empty entries.
    for (int j = 4; j <= 9; j++) {
      if (ui.get(new Integer(j)) != null && ((String)ui.get(new Integer(j))).length() > 0)
        len ++;
    }
    // null rather than an empty array when no number is set; gettel1 maps that to "".
    if (len == 0)
      return null;
    String[] s = new String[len];
    int i = 0;
    for (int j = 4; j <= 9; j++) {
      if (ui.get(new Integer(j)) != null && ((String)ui.get(new Integer(j))).length() > 0)
        s[i++] = (String)ui.get(new Integer(j));
    }

    return s;
  }

  @NonNull public String gettel1() {
    String r[] = gettel();
    return r == null || r.length == 0 ? "" : r[0];
  }

  @NonNull public String getemail() {
    // Tries keys 13, 14, 15 (Email, Email(Home), Email(Work)) in turn, falling back to "~" so the
    // result is never null.
    String email = (String)ui.get(new Integer(13));
    if (email == null || email.length() == 0)
      email = (String)ui.get(new Integer(14));
    if (email == null || email.length() == 0)
      email = (String)ui.get(new Integer(15));
    if (email == null || email.length() == 0)
      email = "~";
    return email;
  }

  @Override
  public void setState(int st) {
    super.setState(st);
    // Going to state 0 also clears the online counter and appID, so the next updateOnline(true)
    // counts from zero.
    if (st == 0) {
      online = 0;
      appID = 0;
    }
  }
}
