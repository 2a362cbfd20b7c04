/*
 * Holds the signed-in user's chat session: profile fields, the contact, friend, IM, room, group
 * and private-chat card lists, and the saved login and contact data. It registers with the shared
 * connection thread as a command handler and connection delegate. handleServerResponse reads the
 * integer at index 0 of each server reply, updates the matching cards and then fires data-state
 * notifications so views refresh. Outgoing actions go through Papaya.send with numeric command
 * codes. initialize must run after construction to register commands and build cardLists, and
 * loadCoreData restores the saved login and contacts before login is called.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYEventHandler;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.CardList;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupCardList;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatMessageIndicatorService;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomCardList;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactCardList;
import com.jalvedex.chat.FriendCardList;
import com.jalvedex.chat.IMAccountList;
import com.jalvedex.chat.IMCardList;
import com.jalvedex.chat.IMUserCard;
import com.jalvedex.chat.PrivateChatCardList;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.UserCardList;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.service.AppManager;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class Session extends AbstractDataStateProvider implements CmdHandler, MainThreadCallback, PotpConnectionDelegate {
    /**
     * Static card for the current user, shared by every Session instance, whose name is always the
     * localized "me" string. Case 0 sets its user ID, clearSessionData resets it to 0, and
     * getUserID reads it from here.
     */
    public static final UserCard SELF_CARD = new UserCard() {
        @Override
        public String getName() {
            return Papaya.getString("me");
        }
    };

    /**
     * Contact-list revision, where -1 means none is known. It is sent with the login request,
     * replaced by reply 2, saved as the first element of the stored contacts and reset to -1 by
     * clearSessionData.
     */
    private int revision = -1;
    /**
     * A non-empty value is what isLoggedIn tests. A successful reply 0 sets it and
     * clearSessionData nulls it.
     */
    private String sessionID;
    private String dispname;
    private String phone;
    /**
     * Raw password bytes. login sends them, saveLogin stores them under the account key, and reply
     * 10001 fills them from a string.
     */
    private byte[] pass;
    private String birthDay;
    private int gender;

    /**
     * Filled only by loadCards from the stored old-format section and never saved back by
     * saveCards.
     */
    private UserCardList oldUsers = new UserCardList();
    /**
     * Holds every contact card. friends holds the cards with a nonzero user ID and contacts holds
     * the rest, and insertUserCard and removeUserCard keep the three lists in step.
     */
    private UserCardList allContacts = new UserCardList();
    private FriendCardList friends = new FriendCardList();
    private ContactCardList contacts = new ContactCardList();
    private ChattingCardList chattings = new ChattingCardList();
    private ChatRoomCardList chatRooms = new ChatRoomCardList();
    private ChatGroupCardList chatGroups = new ChatGroupCardList();
    private PrivateChatCardList privateChats = new PrivateChatCardList();
    private IMAccountList ims = new IMAccountList();
    /**
     * Ordered view rebuilt by refreshCardLists. Each IM account is its own entry, so the view must
     * be rebuilt whenever ims gains or loses a list.
     */
    private List<CardList> cardLists = new ArrayList<CardList>();

    /**
     * Reply 37 accepts private-chat messages only from user IDs in this set. A message from any
     * other ID is answered with command 62 and its sid, then dropped.
     */
    private HashSet<Integer> privateChatWhiteList = new HashSet<Integer>(100);
    private HashSet<Integer> acceptedChatRoomRules = new HashSet<Integer>(4);
    /**
     * Replaced by loadMiscData from storage, with an empty map when nothing is stored, and written
     * back by saveGameGuide.
     */
    public HashMap<Integer, Integer> displayGuide = new HashMap<Integer, Integer>();


    /**
     * Queue of cards that are waiting for a server contact ID. Reply 1 takes the front card for
     * each contact ID it does not already know.
     */
    private UserCardList waitAdds = new UserCardList();
    /**
     * Contact-data batches buffered by reply 7. The next reply 2 applies them in arrival order and
     * then clears the list.
     */
    private List<List> updates = new ArrayList<List>();

    /**
     * Papaya.papaya must already exist here. Registering as a delegate makes onConnectionLost
     * reach this session, while command registration waits for initialize.
     */
    public Session() {
        Papaya.papaya.addConnectionDelegate(this);
    }

    public void initialize() {
        registerCommands();
        refreshCardLists();
    }

    /**
     * Order: chattings first, then each IM account list, then groups, rooms, friends and contacts.
     * privateChats is never added.
     */
    public void refreshCardLists() {
        cardLists.clear();
        cardLists.add(chattings);
        cardLists.addAll(ims);
        cardLists.add(chatGroups);
        cardLists.add(chatRooms);
        cardLists.add(friends);
        cardLists.add(contacts);
    }

    /**
     * Logged-in sessions are saved before the delegate is removed. Otherwise only a quit event is
     * recorded. The null check lets quit run after the connection thread is gone.
     */
    public void quit() {
        if (isLoggedIn()) {
            saveData();
        } else {
            PPYEventHandler.onEvent("sessionquit", null);
        }
        if (Papaya.papaya != null) {
            Papaya.papaya.removeConnectionDelegate(this);
        }
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getDispname() {
        return dispname;
    }

    public void setDispname(String dispname) {
        this.dispname = dispname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public byte[] getPass() {
        return pass;
    }

    public void setPass(byte[] pass) {
        this.pass = pass;
    }

    public UserCardList getAllContacts() {
        return allContacts;
    }

    public FriendCardList getFriends() {
        return friends;
    }

    public ContactCardList getContacts() {
        return contacts;
    }

    public ChattingCardList getChattings() {
        return chattings;
    }

    public ChatRoomCardList getChatRooms() {
        return chatRooms;
    }

    public ChatGroupCardList getChatGroups() {
        return chatGroups;
    }

    public IMAccountList getIms() {
        return ims;
    }

    public PrivateChatCardList getPrivateChats() {
        return privateChats;
    }

    public List<CardList> getCardLists() {
        return cardLists;
    }

    public HashSet<Integer> getPrivateChatWhiteList() {
        return privateChatWhiteList;
    }

    public HashSet<Integer> getAcceptedChatRoomRules() {
        return acceptedChatRoomRules;
    }

    public UserCardList getWaitAdds() {
        return waitAdds;
    }

    public boolean isLoggedIn() {
        return !LangUtils.isEmpty(sessionID);
    }

    public int getUserID() {
        return SELF_CARD.getUserID();
    }

    /**
     * Log time holds the oldest known message time, with -1 meaning unset, so it only moves down.
     * The command then depends on the card type. For example, a UserCard with user ID 42 at time
     * 1000 sends (6, -1, 42, msg, "1000"), while an IM user card reuses command 6 with its IM ID
     * in place of -1 and no time.
     */
    public void sendChatMessage(Card c, String msg, long time) {
        if (c.getLogTime() == -1 || c.getLogTime() > time) {
            c.setLogTime(time);
        }
        String t = String.valueOf(time);
        if (c instanceof UserCard) {
            Papaya.send(6, -1, ((UserCard) c).getUserID(), msg,t);
        } else if (c instanceof IMUserCard) {
            Papaya.send(6, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, msg);
        } else if (c instanceof ChatRoomCard) {
            Papaya.send(22, ((ChatRoomCard) c).roomID, msg);
        } else if (c instanceof PrivateChatUserCard) {
            Papaya.send(32, ((PrivateChatUserCard) c).sid, msg,t);
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(308, ((ChatGroupCard) c).groupID, msg,t);
        } else {
            // Unknown card types are only logged, but the log time set above still applies.
            LogUtils.e("Unknown card to send text: " + c);
        }
    }

    /**
     * A non-negative time is lowered by one before sending, so 5000 goes out as 4999, while -1 is
     * sent unchanged. Only user and group cards send a request. Their progress indicator is shown
     * on the handler thread, and replies 800 and 802 dismiss it.
     */
    public void requestChatRecord(final Card c, long time) {
        if (time >= 0) time -= 1;
        if (c instanceof UserCard) {
            Papaya.send(800, ((UserCard) c).getUserID(), time);

            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    c.showPB();
                }
            });
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(802, ((ChatGroupCard) c).groupID, time);

            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    c.showPB();
                }
            });
        }
    }

    /**
     * Sends only for UserCard targets. The server's answer arrives as reply 801, which updates the
     * blocked flag and shows a toast.
     */
    public void blockSB(Card c) {
        if (c instanceof UserCard) {
            Papaya.send(801, ((UserCard) c).getUserID());
        }
    }

    /**
     * Group photos put -2 in the IM-ID slot, the same marker reply 11 uses to route an echoed
     * message to chatGroups, while -1 marks a friend. The "sending photo" system message is added
     * only when a command was actually sent.
     */
    public void sendPhoto(Card c, byte[] bytes, String format) {
        boolean sent = true;
        if (c instanceof UserCard) {
            Papaya.send(7, -1, ((UserCard) c).getUserID(), bytes, format);
        } else if (c instanceof IMUserCard) {
            Papaya.send(7, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, bytes, format);
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(7, -2, ((ChatGroupCard) c).groupID, bytes, format);
        } else {
            sent = false;
        }
        if (sent) {
            c.addSystemMessage(Papaya.getString("chat_msg_sending_photo"));
            c.fireDataStateChanged();
        }
    }

    /**
     * Picks one of three paths. With no phone and a valid FacebookWrapper session, it sends 10001
     * with the access token, and reply 10001 supplies phone and pass before calling login again.
     * With no phone and no such session, it opens LoginWebActivity. With a phone, it sends command
     * 0 with the credentials, the current revision and the screen size. Nothing happens while the
     * connection thread is null.
     */
    public void login() {
        PapayaThread papaya = Papaya.papaya;
        if (papaya != null) {
            if (phone == null && FacebookWrapper.isSessionValid()) {
                PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
                Papaya.send(10001, FacebookWrapper.getAccessToken());
            } else if (phone == null) {
                PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), LoginWebActivity.class));
            } else {
                PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
                PPYEventHandler.loginStart(phone);
                papaya.send(0, 6, PapayaConfig.VERSION, phone, pass, revision, PapayaConfig.SOURCE, SysUtils.WIDTH, "zh_CN", SysUtils.HEIGHT);

                // When a persistent canvas game is open, its game ID is also sent with command 56
                // right after the login request.
                CanvasActivity ca = PPYActivityManager.findSingletonActivity(CanvasActivity.class);
                if (ca != null && ca.canPersistent()) {
                    papaya.send(56, 0, ca.engine.gameid);
                }

            }
        }
    }

    /**
     * Stored keys are deleted before memory is cleared. No logout command is sent and the
     * connection delegate stays registered.
     */
    public void logout() {
        LogUtils.i("Logging out chat service!");
        FacebookWrapper.logout();
        clearRMSData();
        clearSessionData();
    }

    /**
     * Element 0 is the command code and the rest are positional fields read with LangUtils.sget or
     * sgetInt. Every branch that changes cards ends with fireDataStateChanged calls so listeners
     * redraw.
     */
    @Override
    public void handleServerResponse(Vector<Object> s) {
        final int cmd = LangUtils.sgetInt(s, 0);
        switch (cmd) {
        // A String at index 1 means success and carries the session ID. Any other value there is
        // an error code.
        case 0:
            if (s.get(1) instanceof String) {
                // Misc data loads first, so IM accounts and the guide map are in place before the
                // rest of the login steps run.
                loadMiscData();

                sessionID = (String) LangUtils.sget(s, 1);
                dispname = (String) LangUtils.sget(s, 3);
                // The user ID at index 9 falls back to -1 when the reply is shorter.
                int userID = LangUtils.sgetInt(s, 9, -1);
                SELF_CARD.setUserID(userID);
                SELF_CARD.setState(1);
                SELF_CARD.fireDataStateChanged();

                // The friend card matching the user's own ID is removed and reinserted so
                // insertSort places it again.
                UserCard self = friends.findByUserID(userID);
                if (self != null) {
                    friends.remove(self);
                    friends.insertSort(self);
                }

                util.write("papayauserid", util.dumps(userID));
                PPYEventHandler.loginSuccess(System.currentTimeMillis());

                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
                Papaya.send(77, SysUtils.DEVICE_ID, SysUtils.DEVICE_NAME, SysUtils.MODEL_NAME, SysUtils.MODEL_NAME, "Android", SysUtils.VERSION_NAME, util.getmd5(util.utf8_encode(SysUtils.DEVICE_ID + PapayaConfig.ID_STR)));

                // The referral and system-info report sits in its own try block, so a failure
                // there is logged and the steps after it still run.
                try {
                    Application ctx = Papaya.getApplicationContext();
                    Papaya.send(112, PPYReferralReceiver.getReferrer(ctx), SysUtils.getSystemInfo(null, ctx).toString(), SysUtils.getTelephonyInfo(null, ctx).toString());
                    AppManager.sendReport();
                } catch (Exception e) {
                    LogUtils.w("Failed to send 112: " + e);
                }

                Papaya.send(82,new Object[]{});
                PPYBillingManager.getBilling().initPurchaseDB(userID);

                // Credentials are saved only after a successful reply. saveLogin itself skips
                // saving while a FacebookWrapper session is valid.
                saveLogin();
                ViewUtils.showMoreTipToast();
            } else {
                // Error codes 0, 1 and 2 select localized reasons, and code 3 uses the server text
                // at index 2. Any other code keeps the generic failure text, so error 2 shows
                // base_failreason2 while error 7 shows base_loginfail.
                int errCode = LangUtils.sgetInt(s, 1);
                String msg = Papaya.getString(RR.stringID("base_loginfail"));
                if (errCode == 0) {
                    msg = Papaya.getString(RR.stringID("base_failreason"));
                } else if (errCode == 1) {
                    msg = Papaya.getString(RR.stringID("base_failreason1"));
                } else if (errCode == 2) {
                    msg = Papaya.getString(RR.stringID("base_failreason2"));
                } else if (errCode == 3) {
                    msg = (String) s.get(2);
                }
                PPYEventHandler.loginFail(String.valueOf(errCode));

                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
                // A failed login also drops the FacebookWrapper session, reopens the login page
                // with the message and wipes both stored and in-memory session data.
                FacebookWrapper.logout();
                PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), LoginWebActivity.class).putExtra("error", msg));
                clearRMSData();
                clearSessionData();

                chattings.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        case 1:
            // Fields come in pairs of (contactID, userID) starting at index 1, so [1, 7, 42] gives
            // contact 7 user ID 42. A known contact gets state 0 and the new user ID, then is
            // removed and reinserted. An unknown ID takes the oldest waitAdds card. When neither
            // applies, card is null and insertUserCard ignores it.
            for (int i = 1; i < s.size(); i += 2) {
                int contactID = LangUtils.sgetInt(s, i);
                UserCard card = allContacts.findByContactID(contactID);
                if (card != null) {
                    card.setState(0);
                    card.setUserID(LangUtils.sgetInt(s, i + 1, 0));
                    removeUserCard(card);
                } else if (waitAdds.size() > 0) {
                    card = waitAdds.remove(0);
                    if (card != null) {
                        card.setContactID(LangUtils.sgetInt(s, i));
                        card.setUserID(LangUtils.sgetInt(s, i + 1, 0));
                    }
                } else {
                    LogUtils.e("wait add is empty?");
                }
                insertUserCard(card);
            }
            break;
        case 2:
            // Index 1 is the new revision, index 2 an int[] of contact IDs to drop, and index 3 a
            // batch that joins those buffered by reply 7.
            revision = LangUtils.sgetInt(s, 1);
            {
                int[] contactIDs = (int[]) LangUtils.sget(s, 2);
                for (int i = 0; i < contactIDs.length; i++) {
                    removeUserCard(allContacts.findByContactID(contactIDs[i]));
                }
            }
            updates.add((List) s.get(3));
            // Each batch is a flat list of triples (contactID, userID, info map). Existing cards
            // are updated and reinserted to re-sort them, and unknown IDs become new cards.
            for (List<?> data : updates) {
                for (int i = 0; i < data.size(); i += 3) {
                    int contactID = LangUtils.sgetInt(data, i);
                    UserCard card = allContacts.findByContactID(contactID);
                    if (card != null) {
                        card.setUI((HashMap) data.get(i + 2));
                        card.setUserID(LangUtils.sgetInt(data, i + 1));
                        removeUserCard(card);
                        insertUserCard(card);
                    } else {
                        card = new UserCard((HashMap) data.get(i + 2));
                        card.setContactID(contactID);
                        card.setUserID(LangUtils.sgetInt(data, i + 1));
                        insertUserCard(card);
                    }
                }
            }
            // Clearing the buffer and saving here means the stored revision and cards always
            // reflect the same applied set.
            updates.clear();
            saveCards();
            break;
        // Incoming direct message. A String at index 1 marks a stranger and only produces a toast,
        // while an Integer is the sender's user ID. Index 2 holds the text, 3 a value passed to
        // addChatMessage, 4 the time string and 5 the color.
        case 3: {
            String message = (String) LangUtils.sget(s, 2);
            UserCard card = null;
            int uid = 0;
            if (s.get(1) instanceof String) {
                // Toasts are suppressed while ChatActivity is in front, since the chat view shows
                // the message itself.
                if (!(PPYActivityManager.getActiveActivity() instanceof ChatActivity)) {
                    ViewUtils.showToast(LangUtils.format("%s : %s", "stranger", message), Toast.LENGTH_LONG);
                }
            } else if (s.get(1) instanceof Integer) {
                uid = LangUtils.sgetInt(s, 1, 0);
                card = friends.findByUserID(uid);
            }
            int color = LangUtils.sgetInt(s, 5, 0);
            // The admin ID gets a synthetic "Chat Admin" card appended to friends when no friend
            // card exists for it.
            if (card == null && getAdmin(uid)) {
                HashMap<Integer, Object> userInfo = new HashMap<Integer, Object>();
                userInfo.put(0, "");
                userInfo.put(1, "Chat Admin");
                card = new UserCard(userInfo);
                card.setUserID(uid);
                friends.add(card);
            }
            if (card != null) {
                if (!(PPYActivityManager.getActiveActivity() instanceof ChatActivity)) {
                    LogUtils.d("show toast for chat ! %s", LangUtils.format("%s : %s", card.getName(), message));
                    ViewUtils.showToast(LangUtils.format("%s : %s", card.getName(), message), Toast.LENGTH_LONG);
                }
                // A color of -1 means unset, so the first message's color stays with the card.
                if (card.getColor() == -1) {
                    card.setColor(color);
                }
                // The time is sent as a string and parsed with a fallback of 0. The log time then
                // keeps the smaller of the stored and incoming values.
                String t = LangUtils.sget(s, 4, "");
                long time = LangUtils.longValue(t, 0);
                if (card.getLogTime() == -1) {
                    card.setLogTime(time);
                } else if (card.getLogTime() > time) {
                    card.setLogTime(time);
                }

                if (getAdmin(card.getUserID())) {
                    card.addAdminMessage(message, card, time, false);
                } else {
                    card.addChatMessage(message, card, LangUtils.sgetInt(s, 3, 0), time);
                }
                chattings.add(card);
                chattings.fireDataStateChanged();
                card.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // IM login result: index 1 is the IM ID, and 2 and 3 are the protocol and username used to
        // find the account. A positive ID sets state 3. Otherwise the state becomes 1, and the
        // failure notice appears only if the account was in state 2, the pending state set by
        // addIMAccount.
        case 5: {
            IMCardList im = findIM(LangUtils.sgetInt(s, 2), (String) LangUtils.sget(s, 3));
            if (im != null) {
                im.imID = LangUtils.sgetInt(s, 1);
                if (im.imID > 0) {
                    im.setImState(3);
                } else {
                    if (im.getImState() == 2) {
                        PPYActivityManager.showInfo(LangUtils.format(Papaya.getString("info_im_failed_login"), im.username));
                    }
                    im.setImState(1);
                }
                fireDataStateChanged();
            }
            break;
        }
        // IM contact update: IM ID at 1, username at 2, display name at 3 and state at 4. The
        // status text at 5 is read only when the reply has more than five elements.
        case 6:
        {
            IMCardList im = findIM(LangUtils.sgetInt(s, 1));
            if (im != null) {
                IMUserCard c = im.getIMUser((String) s.get(2));
                c.displayName = (String) LangUtils.sget(s, 3);
                c.setState(LangUtils.sgetInt(s, 4));
                if (s.size() > 5) {
                    c.imStatus = (String) LangUtils.sget(s, 5);
                }

                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Contact data is only buffered here and is applied on the next reply 2.
        case 7: {

            updates.add((List) s.get(1));
            break;
        }
        // IM chat message: IM ID at 1, username at 2 and text at 3, stored with color 0 and time
        // 0.
        case 8: {
            IMCardList im = findIM(LangUtils.sgetInt(s, 1));
            if (im != null) {
                IMUserCard c = im.getIMUser((String) s.get(2));
                c.addChatMessage((String) s.get(3), c, 0, 0);
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Echo of the user's own message. Index 1 selects the target: -1 means a friend by user ID
        // at 2, -2 a group by group ID at 2, and any other value an IM account with the username
        // at 2. The text is at 3 and a long time at 4.
        case 11: {
            Card c = null;
            int imID = LangUtils.sgetInt(s, 1);
            if (imID == -1) {
                c = friends.findByUserID(LangUtils.sgetInt(s, 2));
            } else if (imID == -2) {
                c = chatGroups.findByGroupID(LangUtils.sgetInt(s, 2));
            } else {
                IMCardList im = findIM(imID);
                if (im != null) {
                    c = im.getIMUser((String) s.get(2));
                }
            }
            if (c != null) {
                c.addSelfMessage((String) s.get(3), LangUtils.sgetLong(s, 4, 0));
                c.fireDataStateChanged();
            }
            break;
        }
        // Each listed friend is marked online and re-sorted by removing and reinserting it. Case
        // 14 does the same for offline.
        case 13: {
            for (int i = 0; i < s.size(); i++) {
                UserCard c = friends.findByUserID(LangUtils.sgetInt(s, i));
                if (c != null) {
                    c.updateOnline(true);
                    friends.remove(c);
                    friends.insertSort(c);
                    c.fireDataStateChanged();
                }
            }
            friends.fireDataStateChanged();

            fireDataStateChanged();
            break;
        }
        case 14: {
            for (int i = 0; i < s.size(); i++) {
                UserCard c = friends.findByUserID(LangUtils.sgetInt(s, i));
                if (c != null) {
                    c.updateOnline(false);
                    friends.remove(c);
                    friends.insertSort(c);
                    c.fireDataStateChanged();
                }
            }
            friends.fireDataStateChanged();

            fireDataStateChanged();
            break;
        }
        // Single status update: the text is at index 3 and the time is taken as now in seconds.
        case 15: {
            UserCard c = friends.findByUserID(LangUtils.sgetInt(s, 1));
            if (c != null) {
                c.setMiniblog((String) s.get(3));
                c.setMiniblogTime(System.currentTimeMillis() / 1000);
                friends.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // The list at index 1 holds groups of four, with the user ID at 0, text at 2 and age in
        // seconds at 3. The time is now minus the age, so an age of 120 at 1000000 seconds gives
        // 999880.
        case 16:
        {
            List blogs = (List) LangUtils.sget(s, 1);
            for (int i = 0; i < blogs.size(); i += 4) {
                UserCard c = friends.findByUserID(LangUtils.sgetInt(blogs, i));
                if (c != null) {
                    c.setMiniblog((String) blogs.get(i + 2));
                    c.setMiniblogTime(System.currentTimeMillis() / 1000 - LangUtils.sgetInt(blogs, i + 3));
                }
                friends.fireDataStateChanged();
                fireDataStateChanged();
            }
            friends.fireDataStateChanged();
            break;
        }
        case 17:
            break;
        // Room presence event. The content list holds the action at 0, user ID at 1, name at 3,
        // sid at 4 and an admin flag at 5, and only "login" and "logout" change the room.
        case 25: {
            ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
            if (c != null) {
                List content = (List) LangUtils.sget(s, 2);
                String action = (String) LangUtils.sget(content, 0);
                int userID = LangUtils.sgetInt(content, 1);
                String name = (String) LangUtils.sget(content, 3);
                if ("login".equals(action)) {
                    ChatRoomUserCard user = new ChatRoomUserCard();
                    user.userID = userID;
                    user.sid = LangUtils.sgetInt(content, 4);
                    user.nickname = name;
                    user.myFriend = friends.isFriend(userID);
                    user.admin = LangUtils.sgetInt(content, 5) > 0;
                    c.addUser(user);
                    c.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_enter"), name));
                } else if ("logout".equals(action)) {
                    c.removeUser(userID);
                    c.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_left"), name));
                } else {
                    LogUtils.e("unknown chatroom action: %s", action);
                }

                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // A negative user ID means index 3 is a system message. An unknown sender gets a temporary
        // user card that is used for this message but not added to the room.
        case 26: {
            int roomID = LangUtils.sgetInt(s, 1);
            int userID = LangUtils.sgetInt(s, 2);
            ChatRoomCard c = chatRooms.findByRoomID(roomID);
            if (c != null) {
                if (userID < 0) {
                    c.addSystemMessage((String) LangUtils.sget(s, 3));
                } else {
                    ChatRoomUserCard user = c.findUser(userID);
                    if (user == null) {
                        user = new ChatRoomUserCard();
                        user.userID = userID;
                        user.nickname = (String) LangUtils.sget(s, 3);
                    }
                    //["房间号",uid,昵称,消息,字体颜色,时间戳]
                    c.addChatMessage((String) LangUtils.sget(s, 4), user, LangUtils.sgetInt(s, 5, 0), LangUtils.sgetLong(s, 6, 0));
                }
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Full member list after joining. Existing users are replaced and the room state set to 1.
        // Each entry holds the user ID at 0, nickname at 2, sid at 4 and admin flag at 5.
        case 27: {
            ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
            if (c != null) {
                c.users.clear();
                c.setState(1);

                List<List> arrs = (List) LangUtils.sget(s, 2);
                for (int i = 0; i < arrs.size(); i++) {
                    List arr = arrs.get(i);
                    ChatRoomUserCard u = new ChatRoomUserCard();
                    u.userID = LangUtils.sgetInt(arr, 0);
                    u.sid = LangUtils.sgetInt(arr, 4);
                    u.myFriend = friends.isFriend(u.userID);
                    u.nickname = (String) LangUtils.sget(arr, 2);
                    u.admin = LangUtils.sgetInt(arr, 5) > 0;
                    c.addUser(u);
                }
                c.addSystemMessage(Papaya.getString("chat_msg_sys_you_joined") + c.name);
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Cases 28, 29 and 72 set state 2, 1 and 3 on each friend listed from index 1.
        case 28:
            for (int i = 1; i < s.size(); i++) {
                UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
                if (c != null) {
                    c.setState(2);
                }
            }
            fireDataStateChanged();
            break;
        case 29:
            for (int i = 1; i < s.size(); i++) {
                UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
                if (c != null) {
                    c.setState(1);
                }
            }
            fireDataStateChanged();
            break;
        // The server closes the room session and sends a reason at index 3, which is shown as a
        // system message.
        case 34: {
            ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
            if (c != null) {
                c.logout();
                c.addSystemMessage((String) LangUtils.sget(s, 3));
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }

        // Private-chat message. Senders missing from the whitelist are declined with command 62
        // and the message is dropped. An unseen sid creates a card in both chattings and
        // privateChats. A content type of -1 is a chat message using indexes 5 and 6, and any
        // other type becomes a system message.
        case 37: {
            int sid = LangUtils.sgetInt(s, 1);
            int uid = LangUtils.sgetInt(s, 2);
            String name = (String) LangUtils.sget(s, 3);
            List content = (List) LangUtils.sget(s, 4);

            if (!privateChatWhiteList.contains(uid)) {
                Papaya.send(62, sid);
                break;
            }

            PrivateChatUserCard c = privateChats.findBySID(sid);
            if (c == null) {
                c = new PrivateChatUserCard();
                c.sid = sid;
                c.userID = uid;
                c.nickname = name;
                chattings.add(c);
                privateChats.add(c);

                chattings.fireDataStateChanged();
                fireDataStateChanged();
            }

            if (c != null) {
                int type = LangUtils.sgetInt(content, 0);
                String msg = (String) LangUtils.sget(content, 1);
                if (type == -1) {
                    c.addChatMessage(msg, c, LangUtils.sgetInt(s, 5), LangUtils.sgetLong(s, 6, 0));
                } else {
                    c.addSystemMessage(msg);
                }
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }

        // Kick result. The inner list holds room ID, username and result. A positive result
        // removes the user ID found at outer index 3.
        case 56: {
            List arr = (List) LangUtils.sget(s, 1);
            int roomID = LangUtils.sgetInt(arr, 0);
            String username = (String) LangUtils.sget(arr, 1);
            int result = LangUtils.sgetInt(arr, 2);
            int userID = LangUtils.sgetInt(s, 3);
            ChatRoomCard c = chatRooms.findByRoomID(roomID);
            if (c != null) {
                if (result > 0) {
                    c.removeUser(userID);
                    c.addSystemMessage(username + Papaya.getString("base_kickout"));
                } else {
                    c.addSystemMessage(Papaya.getString("chat_msg_sys_fail_kick") + username);
                }
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Registered codes that need no handling here.
        case 57:
        case 58:
        case 200:
            break;
        // The user was removed from the room: the room is logged out and a fixed system notice is
        // added.
        case 59: {
            int roomID = LangUtils.sgetInt(s, 1);
            ChatRoomCard c = chatRooms.findByRoomID(roomID);
            if (c != null) {
                c.logout();
                c.fireDataStateChanged();
                c.addSystemMessage(Papaya.getString("base_meout"));
                fireDataStateChanged();
            }
            break;
        }

        case 72:
            for (int i = 1; i < s.size(); i++) {
                UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
                if (c != null) {
                    c.setState(3);
                }
            }
            fireDataStateChanged();
            break;
        // Flat triples (userID, text, integer) passed straight to friends.updateMiniblog.
        case 80: {
            List miniblogs = (List) s.get(1);
            for (int i = 0; i < miniblogs.size(); i += 3) {
                friends.updateMiniblog(LangUtils.intValue(miniblogs.get(i)), (String) miniblogs.get(i + 1), LangUtils.intValue(miniblogs.get(i + 2)));
            }
            fireDataStateChanged();
            break;
        }
        // Replaces the whole room list. Each entry holds ID, name, active count, capacity,
        // attribute, admin flag and rule text, in that order.
        case 90:
            chatRooms.clear();
            List content = (List) s.get(1);
            for (int i = 0; i < content.size(); i++) {
                List a = (List) LangUtils.sget(content, i);
                ChatRoomCard c = new ChatRoomCard();
                c.roomID = LangUtils.sgetInt(a, 0);
                c.name = (String) LangUtils.sget(a, 1);
                c.activeUserCount = LangUtils.sgetInt(a, 2);
                c.capacity = LangUtils.sgetInt(a, 3);
                c.attribute = LangUtils.sgetInt(a, 4);
                c.admin = LangUtils.sgetInt(a, 5) > 0;
                c.rule = (String) LangUtils.sget(a, 6);
                chatRooms.add(c);
            }
            fireDataStateChanged();
            break;
        // Odd indexes hold room IDs and the next index the active count, so [91, 3, 12, 5, 40]
        // gives room 3 a count of 12 and room 5 a count of 40. Unknown rooms are skipped.
        case 91:
            for (int i = 0; i < s.size(); i++) {
                if (i % 2 == 1) {
                    int roomID = LangUtils.sgetInt(s, i);
                    ChatRoomCard c = chatRooms.findByRoomID(roomID);
                    if (c != null) {
                        c.activeUserCount = LangUtils.sgetInt(s, i + 1);
                        c.fireDataStateChanged();
                    }
                }
            }
            fireDataStateChanged();
            break;
        // Same pairing as case 91 but carrying rule text. Only the affected room cards are
        // notified.
        case 92:
            for (int i = 1; i < s.size(); i++) {
                if (i % 2 == 1) {
                    int roomID = LangUtils.sgetInt(s, i);
                    String rule = (String) LangUtils.sget(s, i + 1);
                    ChatRoomCard c = chatRooms.findByRoomID(roomID);
                    if (c != null) {
                        c.rule = rule;
                        c.fireDataStateChanged();
                    }
                }
            }
            break;
        // Profile fields stored only in this session object.
        case 93:
            gender = LangUtils.sgetInt(s, 1);
            birthDay = LangUtils.stringValue(LangUtils.sget(s, 2));
            break;
        // Case 300 replaces the group list, while case 313 appends to it with the same parser.
        case 300: {
            chatGroups.clear();
            addChatGroups(s);
            break;
        }
        // Leave-group reply. A nonzero value at index 2 shows the server message, or a default
        // when it is missing. Zero sets the CHAT_CHANGE_BLOCK flag and closes an open
        // ChatActivity, and the group itself is removed by a separate reply.
        case 303:
            if (LangUtils.sgetInt(s, 2) != 0) {
                String msg = (String) LangUtils.sget(s, 3);
                if (msg == null) {
                    msg = Papaya.getString("alert_chatgroup_failed_leave");
                }
                PPYActivityManager.showInfo(msg);
            } else {
                ChatActivity.CHAT_CHANGE_BLOCK = true;

                Activity a = PPYActivityManager.getActiveActivity();
                if (a instanceof ChatActivity) {
                    a.finish();
                }
            }
            break;
        // Cases 306, 307 and 314 all drop the group with the ID at index 1 from chatGroups and
        // chattings.
        case 306: {
            int groupID = LangUtils.sgetInt(s, 1);
            removeChatGroup(groupID);
            break;
        }
        case 307: {
            int groupID = LangUtils.sgetInt(s, 1);
            removeChatGroup(groupID);
            break;
        }
        // Group messages for the group ID at index 1. An unknown group gets a placeholder named
        // "group_" plus the ID and marked temporary, which startGroupChat later renames. Entries
        // from index 2 hold user ID, name, text, color and time.
        case 309: {
            int gid = LangUtils.sgetInt(s, 1);
            ChatGroupCard group = chatGroups.findByGroupID(gid);
            if (group == null) {
                group = new ChatGroupCard();
                group.groupID = gid;
                group.name = "group_" +gid;
                group.isTemporary = true;
                chatGroups.add(group);
            }
            if (group != null) {
                for (int i = 2; i < s.size(); i++) {
                    List<Object> data = (List<Object>) LangUtils.sget(s, i);
                    ChatGroupUserCard c = group.getUserCard(LangUtils.sgetInt(data, 0), (String) data.get(1));
                    c.setState(1);
                    String t = LangUtils.sget(data, 4, "");
                    long time = LangUtils.longValue(t, 0);
                    if (group.getLogTime() == -1) {
                        group.setLogTime(time);
                    } else if (group.getLogTime() > time) {
                        group.setLogTime(time);
                    }

                    int color = LangUtils.sgetInt(data, 3);
                    if (c.getColor() == -1) {
                        c.setColor(color);
                    }

                    String msg = (String) LangUtils.sget(data, 2);
                    // Group messages are shown with the sender's title prefixed.
                    msg = c.getTitle() + ": " + msg;
                    group.addChatMessage(msg, c, 0, time);
                }
                group.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
        }
        // Group metadata entries from index 1, laid out like those in addChatGroups. Known groups
        // are updated in place and unknown ones appended.
        case 312:
            for (int i = 1; i < s.size(); i++) {
                List<Object> l = (List<Object>) LangUtils.sget(s, i);
                ChatGroupCard group = chatGroups.findByGroupID(LangUtils.sgetInt(l, 0));
                if (group == null) {
                    group = new ChatGroupCard();
                    chatGroups.add(group);
                }
                group.isAdmin = LangUtils.sgetInt(l, 1) == 1;
                group.attribute = LangUtils.sgetInt(l, 2);
                group.name = (String) LangUtils.sget(l, 3);
                group.activeUserCount = LangUtils.sgetInt(l, 4);
                group.size = LangUtils.sgetInt(l, 5);
                group.description = (String) LangUtils.sget(l, 6);
                group.memberAttribute = LangUtils.sgetInt(l, 7);
                group.fireDataStateChanged();
            }
            fireDataStateChanged();
            break;
        case 313:
            addChatGroups(s);
            break;
        case 314:
        {
            int groupID = LangUtils.sgetInt(s, 1);
            removeChatGroup(groupID);
            break;
        }
        case 317: {
            ChatGroupCard group = chatGroups.findByGroupID(LangUtils.sgetInt(s, 1));
            if (group != null) {
                group.addSystemMessage((String) s.get(2));
                group.fireDataStateChanged();
            }
            break;
        }

        // The whole reply, command code included, goes to the billing manager.
        case 502:
            PPYBillingManager.getBilling().setItems(s);
            break;

        // History reply for a one-to-one chat: user ID at 1, entry list at 2, time string at 3 and
        // color at 4. Each entry holds a sender flag, text and time. The progress indicator is
        // dismissed on the handler thread before anything else runs.
        case 800: {
            int uid = LangUtils.sgetInt(s, 1, 0);
            int color = LangUtils.sgetInt(s, 4, 0);


            final UserCard card = friends.findByUserID(uid);
            Vector<Vector<Object>> l = (Vector) LangUtils.sget(s, 2);
            String t = LangUtils.sget(s, 3, "");
            long time = LangUtils.longValue(t, 0);


            if (card != null) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        card.dismissPB();
                    }
                });

                if (time == -1) {
                    //表明已经是最后一条了
                    card.setEndLog(true);
                }
                // An unchanged log time means no older page arrived. This break leaves the switch
                // after the indicator and end flag are already handled.
                if (card.getLogTime() == time) {
                    break;
                }
                if (card.getLogTime() == -1) {
                    card.setLogTime(time);
                } else if (card.getLogTime() >= time) {
                    card.setLogTime(time);
                }

                card.setLogTime(time);
                if (card.getColor() == -1) {
                    card.setColor(color);
                }
                // A page shorter than 20 entries is treated as the end of the stored history.
                if (l.size() < 20) {
                    card.setEndLog(true);
                }
                for (Vector<Object> i : l) {
                    if (card == null) {
                        break;
                    }
                    t = LangUtils.sget(i, 2, "");
                    time = LangUtils.longValue(t, 0);
                    int from = LangUtils.sgetInt(i, 0, 0);
                    if (from == 1 /*对方的消息*/) {
                        if (getAdmin(card.getUserID())) {
                            card.addAdminMessage(LangUtils.sget(i, 1, ""), card, time, true);
                        } else {
                            card.insertChatMessage(LangUtils.sget(i, 1, ""), card, 0, time);
                        }
                    } else {
                        card.insertSelfMessage(LangUtils.sget(i, 1, ""), time);
                    }
                    chattings.add(card);
                    chattings.fireDataStateChanged();
                    card.fireDataStateChanged();
                }
            }
            break;
        }

        // Block result for the user ID at 1. Result -1 is a failure, 1 means now blocked and any
        // other value means unblocked. Unblocking shows dialog 7 when ChatActivity is active, the
        // peer has blocked this user and the chat is active. Blocking closes ChatActivity. The
        // toast text is formatted with the card's title.
        case 801: {
            final UserCard c = friends.findByUserID(LangUtils.sgetInt(s, 1, 0));
            int result = LangUtils.sgetInt(s, 2);
            String msg = "";
            if (c != null) {
                if (result == -1) {
                    if (c.isBlocked()) {
                        msg = Papaya.getString("chat_block_failed");
                    } else {
                        msg = Papaya.getString("chat_block_failed");
                    }
                } else {
                    boolean block = false;
                    if (result == 1) {
                        block = true;
                    }
                    ChatActivity.CHAT_CHANGE_BLOCK = true;
                    if (!block) {
                        msg = Papaya.getString("chat_unblock_succ");
                        Activity a = PPYActivityManager.getActiveActivity();
                        if (a instanceof ChatActivity && c.isBlockedMe() && c.isChatActive()) {
                            a.showDialog(7);
                        }
                    } else if (block) {
                        msg = Papaya.getString("chat_block_succ");
                        Activity a = PPYActivityManager.getActiveActivity();
                        if (a instanceof ChatActivity) {
                            a.finish();
                        }
                    }
                    msg = LangUtils.format(msg, c.getTitle());
                    c.setBlocked(block);
                }

                ViewUtils.showToast(msg, Toast.LENGTH_LONG);
            }
            break;
        }

        // Group history reply: group ID at 1, entries at 2 and time at 3. Each entry holds color,
        // user ID, name, text and time. Entries from the user's own ID get the localized prefix
        // and go in as self messages, and all others are prefixed with the sender's title.
        case 802:
            int groupid = LangUtils.sgetInt(s, 1, 0);

            final ChatGroupCard group = chatGroups.findByGroupID(groupid);

            Vector<Vector<Object>> g_l = (Vector) LangUtils.sget(s, 2);
            String g_t = LangUtils.sget(s, 3, "");
            long g_time = LangUtils.longValue(g_t, 0);

            if (group != null) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        group.dismissPB();
                    }
                });

                if (g_time == -1) {
                    //表明已经是最后一条了
                    group.setEndLog(true);
                }
                if (group.getLogTime() == g_time) {
                    break;
                }
                if (group.getLogTime() == -1) {
                    group.setLogTime(g_time);
                } else if (group.getLogTime() > g_time) {
                    group.setLogTime(g_time);
                }

                // As with case 800, fewer than 20 entries marks the end of the history.
                if (g_l.size() < 20) {
                    group.setEndLog(true);
                }
                for (Vector<Object> i : g_l) {
                    int g_color = LangUtils.sgetInt(i, 0, 0);
                    int g_uid = LangUtils.sgetInt(i, 1, 0);
                    String g_name = LangUtils.sget(i, 2,"");
                    CharSequence g_mgs = LangUtils.sget(i, 3, "");
                    String _t = LangUtils.sget(i, 4, "");
                    long m_time = LangUtils.longValue(_t, 0);

                    ChatGroupUserCard g_c = group.getUserCard(g_uid,g_name);
                    if (g_c != null) {
                        if (g_c.getColor() == -1) {
                            g_c.setColor(g_color);
                        }
                        if (g_uid != SELF_CARD.getUserID()) {
                            g_mgs = ((ChatGroupUserCard) g_c).getTitle() + ": " + g_mgs;
                            group.insertChatMessage(g_mgs, g_c, 0, m_time);
                        } else {
                            g_mgs = Papaya.getString("chat_msg_prefix") + g_mgs;
                            group.insertSelfMessage(g_mgs, m_time);
                        }
                    }
                    group.setState(1);
                    chattings.fireDataStateChanged();
                    group.fireDataStateChanged();
                }
            }
            break;

        // A positive friend count at index 1 becomes the badge on the "friends" tab. Zero or a
        // missing value leaves the badge unchanged.
        case 803: {
            int size = LangUtils.sgetInt(s, 1, 0);
            if (size > 0) {
                setFriendValue("friends", String.valueOf(size));
            }
            break;
        }

        // Reply to the token login: phone at 2 and the password string at 3, converted with the
        // platform default charset. Calling login again now takes the credential path because
        // phone is set.
        case 10001:
            phone = (String) LangUtils.sget(s, 2);
            pass = ((String) s.get(3)).getBytes();
            login();
            break;

        // Codes registered without a case, such as 305, 310 and 311, end up here and are logged.
        default:
            LogUtils.e("Unknown cmd: " + cmd);
            break;
        }
    }

    /**
     * The badge update runs on the handler thread because it touches an activity, and it does
     * nothing when no EntryActivity exists.
     */
    private void setFriendValue(final String tabName, final String value) {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                EntryActivity a = PPYActivityManager.findActivity(EntryActivity.class);
                if (a != null) {
                    a.setLocalBadgeValue(tabName, value);
                    a.refreshBadgeValues();
                }
            }
        });
    }

    @Override
    public void onConnectionEstablished() {
    }

    /**
     * Resets everything that depends on the live connection: chattings and groups are emptied, IM
     * accounts, rooms, friends and self drop to their offline states, and unread counts are
     * refreshed. Contacts and friends stay in their lists for the next login.
     */
    @Override
    public void onConnectionLost() {
        chattings.clear();
        for (int i = 0; i < ims.size(); i++) {
            ims.get(i).setImState(1);
        }
        SELF_CARD.setState(0);
        chatGroups.clear();
        chatRooms.setCardStates(0);
        friends.setCardStates(0);
        ChatMessageIndicatorService.refreshUnread();
        chattings.fireDataStateChanged();
        SELF_CARD.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * Whether the card leaves friends or contacts depends on its user ID at call time, so that ID
     * must still match the list the card was inserted into.
     */
    public void removeUserCard(UserCard card) {
        if (card != null) {
            allContacts.remove(card);
            if (card.getUserID() != 0) {
                friends.remove(card);
            } else {
                contacts.remove(card);
            }
        }
    }

    public void increaseRevision() {
        revision += 1;
    }

    /**
     * Null is ignored. A nonzero user ID puts the card in friends and zero puts it in contacts,
     * and allContacts gets every card, each via sorted insert.
     */
    public void insertUserCard(@CheckForNull UserCard card) {
        if (card != null) {
            allContacts.insertSort(card);
            if (card.getUserID() != 0) {
                friends.insertSort(card);
            } else {
                contacts.insertSort(card);
            }
        }
    }

    /**
     * Linear scan by the IM ID assigned in reply 5. Returns null when no account matches.
     */
    @CheckForNull
    public IMCardList findIM(int imID) {
        for (int i = 0; i < ims.size(); i++) {
            IMCardList list = ims.get(i);
            if (list.imID == imID) {
                return list;
            }
        }
        return null;
    }

    /**
     * Matches on protocol and username, which addIMAccount uses to refuse a second account with
     * the same pair.
     */
    @CheckForNull
    public IMCardList findIM(int protocol, String username) {
        for (int i = 0; i < ims.size(); i++) {
            IMCardList list = ims.get(i);
            if (list.protocal == protocol && LangUtils.equal(list.username, username)) {
                return list;
            }
        }
        return null;
    }

    /**
     * Duplicates are ignored. A new account is added, cardLists is rebuilt so it appears, the
     * login command 4 is sent, and the account is set to state 2 until reply 5 resolves it. The
     * account list is then saved.
     */
    public void addIMAccount(int protocol, String name, String password) {
        if (findIM(protocol, name) == null) {
            IMCardList im = new IMCardList();
            im.protocal = protocol;
            im.username = name;
            im.password = password;
            ims.add(im);
            refreshCardLists();
            Papaya.send(4, protocol, name, password);
            im.setImState(2);

            fireDataStateChanged();

            ims.saveToFile("papayaim1");
        }
    }

    /**
     * Only removes this account's user cards from chattings and marks it state 1. The account
     * stays in ims and nothing is sent.
     */
    public void closeIM(IMCardList im) {
        for (IMUserCard c : im.toList()) {
            chattings.remove(c);
        }

        im.setImState(1);
        chattings.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * A block value of 1 means true for both flags. The admin ID gets a synthetic friend card if
     * needed. The chat screen opens on the card's index in chattings.
     */
    public void startChat(int uid, int block, int block_me) {
        UserCard c = friends.findByUserID(uid);
        if (c == null && getAdmin(uid)) {
            HashMap<Integer, Object> userInfo = new HashMap<Integer, Object>();
            userInfo.put(0, "");
            userInfo.put(1, "Chat Admin");
            c = new UserCard(userInfo);
            c.setUserID(uid);
            friends.add(c);
        }
        if (c != null) {
            c.setBlocked(block == 1);
            c.setBlockedMe(block_me == 1);
            chattings.add(c);

            PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", chattings.indexOf(c)).putExtra("no_title", true));
        }
    }

    //chat group
    public void startGroupChat(int groupid, String name) {
        // Unknown group IDs get a new card. A temporary placeholder created by reply 309 takes the
        // given name and stops being temporary before the chat opens.
        ChatGroupCard c = chatGroups.findByGroupID(groupid);
        if (c == null) {
            c = new ChatGroupCard();
            c.groupID = groupid;
            c.name = name;
            chatGroups.add(c);
        }

        if (c != null) {
            if(c.isTemporary){
                c.name = name;
                c.isTemporary = false;
            }
            chattings.add(c);
            PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", chattings.indexOf(c)).putExtra("no_title", true));
        }
    }

    /**
     * Contacts are loaded only when saved credentials were found.
     */
    public synchronized void loadCoreData() {
        if (loadLogin()) {
            loadCards();
        }
    }

    /**
     * Exceptions are logged and swallowed, so a failure partway can leave IMs loaded without the
     * guide map or a refreshed cardLists.
     */
    public void loadMiscData() {
        try {
            ims.loadFromFile("papayaim1");
            displayGuide = (HashMap<Integer, Integer>) IOUtils.loadPotpStorage("papayagameguide");
            if (displayGuide == null) {
                displayGuide = new HashMap<Integer, Integer>();
            }
            refreshCardLists();
            fireDataStateChanged();
        } catch (Exception e) {
            LogUtils.e(e, "Failed in loadMiscData");
        }
    }

    /**
     * Skipped while a FacebookWrapper session is valid. The [phone, pass] pair written here is
     * what loadLogin reads back.
     */
    public void saveLogin() {
        if (!FacebookWrapper.isSessionValid()) {
            try {
                Vector s = new Vector();
                s.addElement(phone);
                s.addElement(pass);
                util.write("papayaaccount1", util.dumps(s));
            } catch (Exception e) {
                LogUtils.e(e, "Failed in saveLogin");
            }
        }
    }

    public void saveGameGuide() {
        try {
            util.write("papayagameguide", util.dumps(displayGuide));
        } catch (Exception e) {
            LogUtils.e(e, "Failed insaveGameGuide");
        }
    }

    /**
     * Nothing is written unless a session ID is held.
     */
    public void saveData() {
        if (isLoggedIn()) {
            saveCards();
            saveGameGuide();
            ims.saveToFile("papayaim1");
        }
    }

    /**
     * Layout: revision, an old-format count, the card count, then four slots per card (contact ID,
     * info map, null, 0). loadCards steps through these with j += 4, so two cards give 3 + 8 = 11
     * elements.
     */
    private void saveCards() {
        try {
            Vector v = new Vector();
            v.add(revision);
            v.add(0);// count of old-format entries, always none
            v.add(allContacts.size());
            for (int i = 0; i < allContacts.size(); i++) {
                UserCard c = (UserCard) allContacts.get(i);
                v.add(c.getContactID());
                v.add(c.getUI());
                v.add(null);
                v.add(0);
            }
            util.write("papayacontact1", util.dumps(v));
        } catch (Exception e) {
            LogUtils.e(e, "Failed in saveCards");
        }
    }

    /**
     * Worked example: [5, 0, 1, 12, map, null, 0] gives revision 5 and no old entries. j stays 2,
     * so the count is 1, j becomes 3, and one card is built with contact ID 12 from the map at
     * index 4. Old entries take two slots each and new ones four.
     */
    private void loadCards() {
        try {
            List data = (List) IOUtils.loadPotpStorage("papayacontact1");
            if (data != null) {
                oldUsers.clear();
                allContacts.clear();
                friends.clear();
                contacts.clear();

                revision = (Integer) data.get(0);
                int total = (Integer) data.get(1);
                int i, j = 2;
                for (i = 0; i < total; i++) {
                    UserCard card = new UserCard((HashMap<Integer, Object>) data.get(j + 1));
                    card.setContactID((Integer) data.get(j));
                    oldUsers.add(card);
                    j += 2;
                }
                total = (Integer) data.get(j);
                j++;
                for (i = 0; i < total; i++) {
                    UserCard card = new UserCard((HashMap<Integer, Object>) data.get(j + 1));
                    card.setContactID((Integer) data.get(j));
                    allContacts.add(card);
                    // Cards with a positive user ID go to friends and the rest to contacts, and
                    // both lists are sorted after the loop.
                    if (card.getUserID() > 0) {
                        friends.add(card);
                    } else {
                        contacts.add(card);
                    }
                    j += 4;
                }
                friends.sort();
                contacts.sort();
                LogUtils.i("load storage: old %d, all %d, friends %d, contacts %d", oldUsers.size(), allContacts.size(), friends.size(), contacts.size());
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to load cards from storage");
        }
    }

    /**
     * Prefers the account key and falls back to the register key, which also supplies the display
     * name. Returns false when neither exists or reading fails.
     */
    private boolean loadLogin() {
        try {
            List data = (List) IOUtils.loadPotpStorage("papayaaccount1");
            if (data != null) {
                phone = (String) LangUtils.sget(data, 0);
                pass = (byte[]) LangUtils.sget(data, 1);
                return true;
            }
            data = (List) IOUtils.loadPotpStorage("papayaregister");
            if (data != null) {
                dispname = (String) LangUtils.sget(data, 0);
                phone = (String) LangUtils.sget(data, 1);
                pass = (byte[]) LangUtils.sget(data, 2);
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to load login from storage");
        }
        return false;
    }

    /**
     * Any server reply with one of these codes is routed to handleServerResponse.
     */
    private void registerCommands() {
        Papaya.papaya.registerCmds(this, 0, 1, 2, 3, 5, 6, 7, 8, 11, 13, 14, 15, 16, 17, 25, 26, 27, 28, 29, 34, 37, 56, 57, 58, 59, 72, 80, 90, 91, 92, 93, 200, 300, 303, 305, 306, 307, 309, 310, 311, 312, 313, 314, 317, 502, 800, 801, 802, 803, 10001);
    }

    /**
     * Each element from index 1 is a list of group ID, admin flag (1 means admin), attribute,
     * name, active count, size, description and member attribute. Groups are appended without a
     * duplicate check, which is why case 300 clears the list first.
     */
    private void addChatGroups(@NonNull List s) {
        for (int i = 1; i < s.size(); i++) {
            List l = (List) LangUtils.sget(s, i);
            ChatGroupCard c = new ChatGroupCard();
            c.groupID = LangUtils.sgetInt(l, 0);
            c.isAdmin = LangUtils.sgetInt(l, 1) == 1;
            c.attribute = LangUtils.sgetInt(l, 2);
            c.name = (String) LangUtils.sget(l, 3);
            c.activeUserCount = LangUtils.sgetInt(l, 4);
            c.size = LangUtils.sgetInt(l, 5);
            c.description = (String) LangUtils.sget(l, 6);
            c.memberAttribute = LangUtils.sgetInt(l, 7);
            chatGroups.add(c);
        }
        chatGroups.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * Unknown IDs are a no-op. A known group leaves both chattings and chatGroups.
     */
    private void removeChatGroup(int groupID) {
        ChatGroupCard group = chatGroups.findByGroupID(groupID);
        if (group != null) {
            chattings.remove(group);
            chatGroups.remove(group);
            chattings.fireDataStateChanged();
            fireDataStateChanged();
        }
    }

    /**
     * ims is cleared before refreshCardLists, so the rebuilt cardLists holds no IM lists. Rooms,
     * groups and private chats are not touched here.
     */
    private void clearSessionData() {
        allContacts.clear();
        friends.clear();
        contacts.clear();
        chattings.clear();
        ims.clear();
        refreshCardLists();

        revision = -1;
        sessionID = null;

        SELF_CARD.setUserID(0);
    }

    /**
     * Deletes every storage key this session uses, including keys that nothing else here reads.
     */
    private void clearRMSData() {
        util.del("papayacontact1");
        util.del("papayaaccount1");
        util.del("papayaim1");
        util.del("papayafact");
        util.del("papayacontactorder");
        util.del("papayaregister");
        util.del("papayagameguide");
        util.del("papayamyface");
        util.del("papayauserid");
    }

    /**
     * Only user ID 55 counts as admin. That ID gets a synthetic friend card and its messages go
     * through the admin-message path.
     */
    private boolean getAdmin(int uid) {
        return uid == 55;
    }
}
