/*
 * Shows one chat conversation at a time, taken from the session's list of open chats, with a text
 * input, emoticon and photo pickers, and a title-bar action menu whose entries depend on whether
 * the active card is a user, chat room or chat group. The activity keeps one monitor on the
 * chattings list and another on whichever card is active. refreshWithCard moves that card monitor,
 * marks the card active and hands it to the ChatAdapter, while closeActiveChat removes the card
 * and moves to a neighbour. Dialogs use the managed showDialog flow: onCreateDialog builds each
 * one once and onPrepareDialog fills it from activeCard every time it is shown. Outgoing text and
 * photos are handed to the Session to send, and text is also added to the card locally.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.ChatGroupUserListView;
import com.jalvedex.view.ChatRoomUserListView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

import java.util.Calendar;

public class ChatActivity extends TitleActivity implements ChatRoomUserListView.Delegate {
	/**
	 * Request codes passed to the camera and gallery launchers and matched again in
	 * onActivityResult.
	 */
	public static final int INTENT_REQUEST_CAMERA = 1;
	public static final int INTENT_REQUEST_GALLERY = 2;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refilled from activeCard in
	 * onPrepareDialog.
	 */
	public static final int DIALOG_EMOTICON = 0;
	public static final int DIALOG_PHOTO = 1;
	public static final int DIALOG_ROOM_USERS = 2;
	public static final int DIALOG_CHAT_GROUP_USERS = 3;
	public static final int DIALOG_CHAT_GROUP_LEAVE = 4;
	public static final int DIALOG_REMOVE_FRIEND = 5;
	public static final int DIALOG_BLOCK=6;
	public static final int DIALOG_BLOCKED_ME=7;

	/**
	 * Ids carried by Action entries: actionsDelegate handles the title-bar menu, and
	 * chatRoomUserActionsDelegate handles the private chat, home and kick entries for a picked
	 * room member.
	 */
	public static final int ACTION_CLOSE = 0;
	public static final int ACTION_HOME = 1;
	public static final int ACTION_PRIVATE_CHAT = 2;
	public static final int ACTION_DELETE_USER = 3;
	public static final int ACTION_KICK = 4;
	public static final int ACTION_ROOM_USERS = 5;
	public static final int ACTION_DISALLOW_PRIVATE_CHAT = 6;
	public static final int ACTION_ALLOW_PRIVATE_CHAT = 7;
	public static final int ACTION_CHAT_GROUP_LEAVE = 8;
	public static final int ACTION_CHAT_GROUP_MANAGE = 9;
	public static final int ACTION_CHAT_GROUP_USERS = 10;
	public static final int ACTION_CHAT_GROUP_BLOCK = 11;
	public static final int ACTION_CHAT_GROUP_UNBLOCK = 12;

	/**
	 * Intent extra giving the index of the card to open in the session's chattings list; it
	 * defaults to 0.
	 */
	public static final String EXTRAS_INT_ACTIVE = "active";
	public static boolean CHAT_CHANGE_BLOCK=false;
	private TextView titleView;
	private View whiteLine;
	private View blackLine;
	private EditText inputView;
	private ListView listView;
	private Button sendButton;
	private ImageButton emoticonButton;
	private ImageButton addButton;
	/**
	 * Usually replaced through refreshWithCard so that cardMonitor follows it; chattingMonitor
	 * assigns it directly when it is null.
	 */
	private Card activeCard;   //current active chat card, may be null.
	private ChatAdapter adapter;
	private ProgressBar pb;
	private Button blockButton;
	private ActionsImageButton chatRoomActionsButton;
	private ActionsImageButton actionsButton;
	/**
	 * Loading dialog shown after leaving a group or blocking someone; it is created on first use,
	 * reused afterwards, and dismissed in onDestroy if still showing.
	 */
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only one ChatActivity is kept: an older instance found through PPYActivityManager is
		// finished before this one builds its views.
		ChatActivity activity = PPYActivityManager.findActivity(ChatActivity.class);
		if (activity != null && activity != this) {
			// finish outdated ChatActivity instance
			activity.finish();
		}
		super.onCreate(savedInstanceState);
		titleView = (TextView) ViewUtils.find(this, "chat_title");
		// Created in code and appended to the title view's parent, so the menu button sits in the
		// title bar beside the title text.
		actionsButton = new ActionsImageButton(this);
		actionsButton.setActionDelegate(actionsDelegate);
		((ViewGroup) titleView.getParent()).addView(actionsButton);
		blockButton=(Button)ViewUtils.find(this ,"ppy_new_chat_clock");
		// Only swaps the background for pressed feedback; returning false lets the click listener
		// below still fire.
		blockButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(RR.drawableID("chat_btn_send_press"));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(0);
				}
				return false;
			}
		});
		// In a one-to-one user chat this opens the block/unblock dialog, and in a group chat the
		// leave confirmation; for any other card kind the tap does nothing.
		blockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(activeCard instanceof UserCard){
					showDialog(DIALOG_BLOCK);
				}else if(activeCard instanceof ChatGroupCard){
					showDialog(DIALOG_CHAT_GROUP_LEAVE);
				}
				
			}
		});
		whiteLine= (View) ViewUtils.find(this, "ppy_chat_whiteline");
		blackLine=(View) ViewUtils.find(this, "ppy_chat_blackline");
		addButton=(ImageButton) ViewUtils.find(this, "add_group");
		
		// Builds a group-chat link from the active card: from a user chat gid is 0 and fid is the
		// user ID (user 123 gives "static_groupchat?gid=0&fid=123"); from a group chat gid is the
		// group ID and fid is 0.
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(activeCard instanceof UserCard){
					String url=LangUtils.format("static_groupchat?gid=0&fid=%d", ((UserCard)activeCard).getUserID());
					PPYActivityManager.openPRIALink(ChatActivity.this,url);
				}else if(activeCard instanceof ChatGroupCard){
					String url=LangUtils.format("static_groupchat?gid=%d&fid=0", ((ChatGroupCard)activeCard).groupID);
					PPYActivityManager.openPRIALink(ChatActivity.this,url);
				}
				
			}
		});
		pb = (ProgressBar) ViewUtils.find(this, "record_progress");
		listView = (ListView) ViewUtils.find(this, "messages");
		adapter = new ChatAdapter(this);
		listView.setAdapter(adapter);
		// Older history loads lazily: when scrolling stops with the first row visible, or the list
		// is empty, the active card is asked for more records unless it reports that its log has
		// ended.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// do nothing
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int size = view.getCount();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& (view.getFirstVisiblePosition() == 0 || size == 0)) {
					// reach top or empty
					if (activeCard != null && !activeCard.isEndLog()) {
						activeCard.getChatRecord();
					}
				}
			}
		});

		// The view found as "photo" acts as the send button: a tap sends the typed text and a long
		// press opens the photo source picker.
		sendButton = (Button) ViewUtils.find(this, "photo"); 
		sendButton.getPaint().setFakeBoldText(true);
		emoticonButton = (ImageButton) ViewUtils.find(this, "emoticon");
		inputView = (EditText) ViewUtils.find(this, "input");
		sendButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							v.setBackgroundResource(RR.drawableID("chat_btn_send_press"));
						}else if(event.getAction() == MotionEvent.ACTION_UP){
							v.setBackgroundResource(RR.drawableID("chat_btn_send"));
						}
				return false;
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		sendButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDialog(DIALOG_PHOTO);
				return true;
			}
		});

		// Returns true for every editor action, so the keyboard action is consumed even when it is
		// not send.
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendText();
				}
				return true;
			}
		});

		// Enter and D-pad center also send; returning false lets the key event continue to the
		// view.
		inputView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					sendText();
				}
				return false;
			}
		});

		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_EMOTICON);
			}
		});

		
		// Second actions button, not added to any layout in this class, used only as a popup for a
		// member picked in the room user list; onChatroomUserSelected fills it and opens it.
		chatRoomActionsButton = new ActionsImageButton(this);
		chatRoomActionsButton.setActionDelegate(chatRoomUserActionsDelegate);

		// chattingMonitor is registered before a card is picked, so later list changes reach this
		// activity; onDestroy unregisters it.
		Session session = Papaya.getSession();
		ChattingCardList chattings = session.getChattings();
		chattings.registerMonitor(chattingMonitor);
		int active = getIntent().getIntExtra(EXTRAS_INT_ACTIVE, 0);
		// An out-of-range index leaves activeCard null, and the setup below is skipped by the null
		// check.
		if (active >= 0 && active < chattings.size()) {
			refreshWithCard(chattings.get(active), false);
		}
		if(activeCard != null){
		// A log time of -1 triggers the first history request for this card.
		if(activeCard.getLogTime() == -1L) {
			activeCard.getChatRecord();
		}
		activeCard.setPb(pb);
		if(activeCard instanceof UserCard){
			// For user ID 55 the block button and its two separator lines are hidden; every other
			// user chat shows them.
			if(((UserCard)activeCard).getUserID() ==55 ){
				blockButton.setVisibility(View.GONE);
				blackLine.setVisibility(View.GONE);
				whiteLine.setVisibility(View.GONE);
			}else{
				blockButton.setVisibility(View.VISIBLE);
				blackLine.setVisibility(View.VISIBLE);
				whiteLine.setVisibility(View.VISIBLE);
			}
			// Blocked is checked before blocked-me, so a card with both flags shows only the block
			// dialog.
			if(activeCard.isBlocked()){
				showDialog(DIALOG_BLOCK);
			}else if(activeCard.isBlockedMe()){
				showDialog(DIALOG_BLOCKED_ME);
			}
		}
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter's paused flag follows the activity: cleared here and set again in onPause.
		adapter.setPaused(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		adapter.setPaused(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (null!=pd&&pd.isShowing()) {
			pd.dismiss();
		}
		// Together with the chattings unregister below, this stops both the list and the card from
		// calling back into a destroyed activity.
		if (activeCard != null) {
			//mark chat inactive and stop monitoring the card
			activeCard.setChatActive(false);
			activeCard.unregisterMonitor(cardMonitor);
		}
		Session session = Papaya.getSession();
		session.getChattings().unregisterMonitor(chattingMonitor);
	}

	@Override
	public void onChatroomUserSelected(ChatRoomUserListView v, ChatRoomUserCard c) {
		// Picking yourself does nothing. The menu is rebuilt on each pick: private chat is offered
		// unless the active room disallows it, home is always offered, and kick only for room
		// admins. The member is stored as payload for chatRoomUserActionsDelegate, and onClick
		// opens the menu.
		if (c.userID != Session.SELF_CARD.getUserID()) {
			chatRoomActionsButton.clearActions();
			if (!(activeCard instanceof ChatRoomCard) || ((ChatRoomCard) activeCard).allowPrivateChat) {
				chatRoomActionsButton.addAction(new Action(ACTION_PRIVATE_CHAT, null, Papaya.getString("chat_action_private_chat")));
			}
			chatRoomActionsButton.addAction(new Action(ACTION_HOME, null, Papaya.getString("chat_action_home")));
			if (activeCard instanceof ChatRoomCard && ((ChatRoomCard) activeCard).admin) {
				chatRoomActionsButton.addAction(new Action(ACTION_KICK, null, Papaya.getString("chat_action_kick")));
			}
			chatRoomActionsButton.payload = c;
			chatRoomActionsButton.onClick(chatRoomActionsButton);
		}
	}
	
	@Override
	protected int myLayout() {
		return RR.layoutID("new_chats");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is created once by the managed-dialog framework, so anything that depends on
		// activeCard is filled in onPrepareDialog, because the card can change between showings.
		Dialog dlg = null;

		switch(id) {

		// Empty shell; its message and buttons are set in onPrepareDialog from the card's current
		// block state.
		case DIALOG_BLOCK:
			dlg = new CustomDialog.Builder(this).create();
			break;
		case DIALOG_BLOCKED_ME:
			// The OK button finishes the activity, leaving the chat.
			dlg = new CustomDialog.Builder(this)
			.setPositiveButton(RR.stringID("base_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();
			break;
		case DIALOG_EMOTICON: {
				EmoticonPanelView panel = new EmoticonPanelView(this);
				panel.setDelegate(emoticonPanelDelegate);
				dlg = new CustomDialog.Builder(this).setView(panel).create();
			}
			break;

		case DIALOG_PHOTO:
			dlg = new CustomDialog.Builder(this).setItems(new CharSequence[] { Papaya.getString("web_up_photo_camera"),
				Papaya.getString("web_up_photo_pictures")}, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the camera and item 1 the gallery; the picture comes back
						// in onActivityResult under the matching request code.
						if (which == 0) {
							ViewUtils.startCameraActivity(ChatActivity.this, INTENT_REQUEST_CAMERA);
						} else {
							ViewUtils.startGalleryActivity(ChatActivity.this, INTENT_REQUEST_GALLERY);
						}
					}
			}).create();
			break;

		case DIALOG_ROOM_USERS:
			ChatRoomUserListView v = new ChatRoomUserListView(this);
			v.setDelegate(this);
			dlg = new CustomDialog.Builder(this).setView(v).create();
			break;

		case DIALOG_CHAT_GROUP_USERS:
			ChatGroupUserListView groupView = new ChatGroupUserListView(this);
			dlg = new CustomDialog.Builder(this).setView(groupView).create();
			break;

		case DIALOG_CHAT_GROUP_LEAVE:
			dlg = new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_leave"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chat is closed first, while activeCard is still the group. Then the
					// group is removed from the session's group list, listeners are notified, the
					// leave request is sent with the group ID, and the loading dialog is shown.
					if (activeCard instanceof ChatGroupCard) {
						ChatGroupCard group = (ChatGroupCard) activeCard;
						closeActiveChat();
						Papaya.getSession().getChatGroups().remove(group);
						Papaya.getSession().fireDataStateChanged();
						Papaya.send(303, group.groupID);
						if (null==pd) {
							pd=ProgressDialog.show(ChatActivity.this, "", Papaya.getString("web_loading"), true,true);
						} else  {
							pd.show();
						}
						
					}
				}
			}).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
			break;

		case DIALOG_REMOVE_FRIEND:
			dlg = new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_remove"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The session drops the card and bumps its revision, the request is sent with
					// the contact ID, and closeActiveChat then removes the card from chattings and
					// moves to a neighbour.
					if (activeCard instanceof UserCard) {
						UserCard c = (UserCard) activeCard;
						Papaya.getSession().removeUserCard(c);
						Papaya.getSession().increaseRevision();
						Papaya.send(19, c.contactID);
						closeActiveChat();
					}
				}
			}).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
			break;

		default:
			LogUtils.e("unknown dialog id: " + id);
			break;
		}
		// Block and blocked-me dialogs ignore outside touches, so the user must press a button;
		// every other dialog closes on an outside touch.
		if(dlg!=null){
			if(id==DIALOG_BLOCK||id==DIALOG_BLOCKED_ME){
				dlg.setCanceledOnTouchOutside(false);
			}else{
				dlg.setCanceledOnTouchOutside(true);
			}
		}
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

		// One dialog toggles between two forms. For a blocked card it offers unblock, and cancel
		// finishes the activity. Otherwise it offers block, shows the loading dialog after
		// sending, and cancel only closes the dialog. Buttons are reattached on every showing so
		// their listeners act on the current card.
		case DIALOG_BLOCK:
			String text_id=null;
			String button_id=null;
			if(activeCard.isBlocked()){
				text_id=Papaya.getString("chat_unblock_sb");
				button_id=Papaya.getString("chat_unblock");
				
			}else{
				text_id=Papaya.getString("chat_block_sb");
				button_id=Papaya.getString("chat_block");
				
				
			}
			// The title is passed twice, so the format string may place the name in two spots.
			text_id=LangUtils.format(text_id,activeCard.getTitle() , activeCard.getTitle());
			if (activeCard instanceof UserCard) {
				((CustomDialog) dialog).setMessage(text_id);
				if(activeCard.isBlocked()){
					((CustomDialog) dialog).setPositiveButton(button_id, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							blockSB(activeCard);
						}
					});
					((CustomDialog) dialog).setNegativeButton(Papaya.getString("base_cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}else{
					((CustomDialog) dialog).setPositiveButton(button_id, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							blockSB(activeCard);
							
							if (null==pd) {
								pd=ProgressDialog.show(ChatActivity.this, "", Papaya.getString("web_loading"), true,true);
							} else  {
								pd.show();
							}
						}
					});
					((CustomDialog) dialog).setNegativeButton(Papaya.getString("base_cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			}
			break;
		case DIALOG_BLOCKED_ME:
			String text=Papaya.getString("chat_blockme");
			text=LangUtils.format(text, activeCard.getTitle());
			if (activeCard instanceof UserCard) {
				((CustomDialog) dialog).setMessage(text);
			}
			break;
		case DIALOG_ROOM_USERS:
			if (activeCard instanceof ChatRoomCard) {
				// The member list is reloaded from the current room on every showing.
				ChatRoomUserListView v = (ChatRoomUserListView) ((CustomDialog) dialog).getCustomView();
				v.refreshWithCard((ChatRoomCard) activeCard);
			}
			break;

		case DIALOG_CHAT_GROUP_USERS:
			if (activeCard instanceof ChatGroupCard) {
				ChatGroupUserListView v = (ChatGroupUserListView) ((CustomDialog) dialog).getCustomView();
				// Same idea for groups: the member view is refreshed from the active group each
				// time.
				v.refreshWithGroup((ChatGroupCard) activeCard);
			}
			break;

		case DIALOG_CHAT_GROUP_LEAVE:
			if (activeCard instanceof ChatGroupCard) {
				ChatGroupCard group = (ChatGroupCard) activeCard;
				((CustomDialog) dialog).setMessage(LangUtils.format(Papaya.getString("alert_chatgroup_leave_confirm"), group.name));
			}
			break;

		case DIALOG_REMOVE_FRIEND:
			if (activeCard instanceof UserCard) {
				((CustomDialog) dialog).setMessage(LangUtils.format(Papaya.getString("alert_remove_friend"), ((UserCard) activeCard).getName()));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery images are both read with bounds of 240 by 240, compressed to JPEG at
		// quality 35 and sent for the active card. The bitmap is recycled after compression. A
		// result other than OK does nothing, and exceptions while decoding or sending are logged
		// and dropped.
		Bitmap bm = null;
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == INTENT_REQUEST_CAMERA) {
					bm = ViewUtils.getCameraBitmap(this, data, 240, 240, true);
				} else if (requestCode == INTENT_REQUEST_GALLERY) {
					bm = ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
				}
				
				if (bm != null) {
					byte[] bytes = ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 35);
					// A null or empty compression result skips sending.
					if(null != bytes && bytes.length>0){
						Papaya.getSession().sendPhoto(activeCard, bytes, "jpg");
					}
					bm.recycle();
				}
			}
		} catch (Exception e) {
		    LogUtils.e(e, "Failed to send photo");
		}
	}

	public void blockSB(Card c) {
		Papaya.getSession().blockSB(c);
	}
	private EmoticonPanelView.Delegate emoticonPanelDelegate = new EmoticonPanelView.Delegate() {
		@Override
		public void onEmoticonSelected(EmoticonPanelView panelView, int index, String emoticonString) {
			// The emoticon text goes at the end of the input, then the panel closes.
			inputView.append(emoticonString);
			dismissDialog(DIALOG_EMOTICON);
		}
	};

	private DataStateMonitor<ChattingCardList> chattingMonitor = new DataStateMonitor<ChattingCardList>() {
		@Override
		public boolean onDataStateChanged(ChattingCardList chattings) {
			// An empty list is ignored. Otherwise, with no card active, the first card is adopted
			// directly without going through refreshWithCard. A card that is no longer in the list
			// is closed; if it is still present, only the title is refreshed.
			if (chattings.size() != 0) {
				//ensured that there would be activeCard as non-null object
				if(activeCard == null){
					activeCard = chattings.get(0);
				}
				if (!chattings.contains(activeCard)) {
					closeActiveChat();
				} else {
					refreshChattingBar(chattings);
				}
			}
			return false;
		}
	};

	/**
	 * Any change on the active card reruns refreshWithCard with the same card, which keeps the
	 * monitor registration and reloads actions, title and messages.
	 */
	private DataStateMonitor<Card> cardMonitor = new DataStateMonitor<Card>() {
		@Override
		public boolean onDataStateChanged(Card card) {
			refreshWithCard(card, false);
			return false;
		}
	};

	private void refreshChattingBar(ChattingCardList chattings) {
		if (chattings.indexOf(activeCard) == -1) {
		}
		// The title view and the activity title both show the card title, or the hinted title when
		// no card is active.
		if (activeCard != null) {
			titleView.setText(activeCard.getTitle());
			setTitle(activeCard.getTitle());
		} else {
			titleView.setText(getHintedTitle());
			setTitle(getHintedTitle());
		}

	}

	/**
	 * When the card changes, the old one is marked inactive and loses cardMonitor, so only one
	 * card reports to this activity at a time. cancelCardBarRefresh skips the title update; every
	 * caller in this class passes false. Exceptions are logged so that a failing card does not
	 * crash the screen.
	 */
	private void refreshWithCard(Card c, boolean cancelCardBarRefresh) {
		try {
			if (activeCard != c) {
				if (activeCard != null) {
					activeCard.setChatActive(false);
					activeCard.unregisterMonitor(cardMonitor);
				}
				activeCard = c;
				activeCard.registerMonitor(cardMonitor);
			}
			activeCard.setChatActive(true);
			refreshActions();

			if (!cancelCardBarRefresh) {
				refreshChattingBar(Papaya.getSession().getChattings());
			}
			adapter.refreshWithCard(activeCard);
		} catch (Exception e) {
		    LogUtils.e(e, "failed to refresh card");
		}
	}

	/**
	 * The title bar's action menu for the active card's kind.
	 */
	private void refreshActions() {
		// Rebuilt from scratch on each refresh, and close is always added last. For a group, bit 0
		// of memberAttribute picks the entry: 2 (bit clear) offers block, 3 (bit set) offers
		// unblock.
		actionsButton.clearActions();
		if (activeCard instanceof UserCard) {
			addAction(ACTION_HOME, "chat_action_home");
			addAction(ACTION_DELETE_USER, "btn_remove");
		} else if (activeCard instanceof ChatRoomCard) {
			addAction(ACTION_ROOM_USERS, "chat_action_room_users");
			addAction(((ChatRoomCard) activeCard).allowPrivateChat ? ACTION_DISALLOW_PRIVATE_CHAT : ACTION_ALLOW_PRIVATE_CHAT,
					((ChatRoomCard) activeCard).allowPrivateChat ? "chat_action_disallow_private" : "chat_action_allow_private");
		} else if (activeCard instanceof ChatGroupCard) {
			ChatGroupCard group = (ChatGroupCard) activeCard;
			addAction(ACTION_CHAT_GROUP_USERS, "chat_action_group_users");
			if (group.isAdmin) {
				addAction(ACTION_CHAT_GROUP_MANAGE, "chat_action_group_manage");
			}
			addAction((group.memberAttribute & 1) == 0 ? ACTION_CHAT_GROUP_BLOCK : ACTION_CHAT_GROUP_UNBLOCK,
					(group.memberAttribute & 1) == 0 ? "chat_action_group_block" : "chat_action_group_unblock");
			addAction(ACTION_CHAT_GROUP_LEAVE, "btn_leave");
		}
		addAction(ACTION_CLOSE, "close");
	}

	private void addAction(int id, String label) {
		actionsButton.addAction(new Action(id, null, Papaya.getString(label)));
	}

	/**
	 * Moves to the following card; on the last card nothing changes.
	 */
	private void goNext() {
		ChattingCardList chattings = Papaya.getSession().getChattings();
		int index = chattings.indexOf(activeCard) + 1;
		if (index < chattings.size()) {
			refreshWithCard(chattings.get(index), false);
		}
	}

	/**
	 * Moves to the preceding card, with the index clamped at 0. A missing card gives indexOf -1,
	 * so -2 becomes 0 and the first card opens.
	 */
	private void goPrevious() {
		ChattingCardList chattings = Papaya.getSession().getChattings();
		int index = chattings.indexOf(activeCard) - 1;
		if (index < 0) {
			index = 0;
		}
		if (index < chattings.size()) {
			refreshWithCard(chattings.get(index), false);
		}
	}

	/**
	 * In a group chat the local copy gets a prefix, but the session is sent the raw text; both use
	 * the same timestamp. Firing the card's change lets cardMonitor refresh the list, and the
	 * input is cleared only after a send.
	 */
	private void sendText() {
		Editable text = inputView.getText();
		String msg = text == null ? null : text.toString();
		long time = getSendTime();
		if (!LangUtils.isEmpty(msg) && activeCard!=null) {
			if (activeCard instanceof ChatGroupCard) {
				activeCard.addSelfMessage(Papaya.getString("chat_msg_prefix")+msg, time);
			} else {
				activeCard.addSelfMessage(msg, time);
			}
			Papaya.getSession().sendChatMessage(activeCard, msg, time);
			activeCard.fireDataStateChanged();
			inputView.setText(null);
		}
	}
	
	/**
	 * Device clock time in milliseconds, used as the message time.
	 */
	private long getSendTime(){
		Calendar calendar=Calendar.getInstance();
		long localTime=calendar.getTimeInMillis();
		return localTime;
	}

	/**
	 * Picks the neighbour to show next. With [A,B,C] and C active at index 2, removal leaves size
	 * 2, so the index drops to 1 and B opens; with B active, C slides into index 1 and opens. If
	 * the sole card is removed the index becomes -1, no card opens and activeCard keeps the
	 * removed card. The removed card fires first, then the list, whose monitor updates the title.
	 */
	private void closeActiveChat() {
		Session session = Papaya.getSession();
		ChattingCardList chattings = session.getChattings();
		int index = chattings.indexOf(activeCard);
		if (index < 0) {
			index = 0;
		}
		chattings.remove(activeCard);
		if (index >= chattings.size()) {
			index--;
		}
		activeCard.fireDataStateChanged();
		if (index >= 0 && index < chattings.size()) {
			refreshWithCard(chattings.get(index), false);
		} 
		chattings.fireDataStateChanged();
	}

	private ActionsImageButton.Delegate actionsDelegate = new ActionsImageButton.Delegate() {
		@Override
		public void onActionSelected(ActionsImageButton btn, Action action) {
			try {
				Session session = Papaya.getSession();
				// Every branch runs inside a try, so an exception from any action is logged and
				// the menu stays usable.
				switch (action.id) {
				case ACTION_CLOSE:
					if (activeCard != null) {
						closeActiveChat();
					}
					break;

				case ACTION_HOME:
					if (activeCard instanceof UserCard) {
						UserCard c = (UserCard) activeCard;
						PPYActivityManager.openHome(ChatActivity.this, c.getUserID());
					}
					break;

				case ACTION_CHAT_GROUP_LEAVE:
					showDialog(DIALOG_CHAT_GROUP_LEAVE);
					break;

				case ACTION_ROOM_USERS:
					if (activeCard instanceof ChatRoomCard) {
						showDialog(DIALOG_ROOM_USERS);
					}
					break;

				case ACTION_DELETE_USER:
					if (activeCard instanceof UserCard) {
						showDialog(DIALOG_REMOVE_FRIEND);
					}
					break;

				case ACTION_CHAT_GROUP_USERS:
					showDialog(DIALOG_CHAT_GROUP_USERS);
					break;

				case ACTION_ALLOW_PRIVATE_CHAT:
					// For a room, every current member's user ID is added to the session's
					// private-chat whitelist; for a private chat card, only that user. A system
					// message is added before the change is fired.
					if (activeCard instanceof ChatRoomCard) {
						ChatRoomCard room = (ChatRoomCard) activeCard;
						room.addSystemMessage(Papaya.getString("privateon_info"));
						room.allowPrivateChat = true;
						for (int i = 0; i < room.users.size(); i++) {
							session.getPrivateChatWhiteList().add(room.users.get(i).userID);
						}
						room.fireDataStateChanged();
					} else if (activeCard instanceof PrivateChatUserCard) {
						activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_on"));
						session.getPrivateChatWhiteList().add(((PrivateChatUserCard) activeCard).userID);
						activeCard.fireDataStateChanged();
					}
					break;

				case ACTION_DISALLOW_PRIVATE_CHAT:
					// Reverse of the allow case: the room members, or the single private chat
					// user, are removed from the whitelist.
					if (activeCard instanceof ChatRoomCard) {
						ChatRoomCard room = (ChatRoomCard) activeCard;
						room.addSystemMessage(Papaya.getString("privateoff_info"));
						room.allowPrivateChat = false;
						for (int i = 0; i < room.users.size(); i++) {
							session.getPrivateChatWhiteList().remove(room.users.get(i).userID);
						}
						room.fireDataStateChanged();
					} else if (activeCard instanceof PrivateChatUserCard) {
						activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_off"));
						session.getPrivateChatWhiteList().remove(((PrivateChatUserCard)activeCard).userID);
						activeCard.fireDataStateChanged();
					}
					break;

				case ACTION_CHAT_GROUP_MANAGE:
					if (activeCard instanceof ChatGroupCard) {
						PPYActivityManager.openPRIALink(ChatActivity.this,"static_manage_chatgroup?gid="+((ChatGroupCard)activeCard).groupID);
					}
					break;

				case ACTION_CHAT_GROUP_BLOCK:
					if (activeCard instanceof ChatGroupCard) {
						ChatGroupCard group = (ChatGroupCard) activeCard;
						// The request is sent with 1 and bit 0 of memberAttribute is set locally;
						// firing the change makes refreshActions swap the entry to unblock.
						Papaya.send(315, group.groupID, 1);
						group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 1);
						group.fireDataStateChanged();
					}
					break;

				case ACTION_CHAT_GROUP_UNBLOCK:
					if (activeCard instanceof ChatGroupCard) {
						ChatGroupCard group = (ChatGroupCard) activeCard;
						// Mirror of block: the request is sent with 0, bit 0 is cleared, and the
						// menu swaps back to block.
						Papaya.send(315, group.groupID, 0);
						group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 0);
						group.fireDataStateChanged();
					}
					break;

				default:
					LogUtils.e("unknown action: " + action.id);
					break;
				}
			} catch (Exception e) {
			    LogUtils.e(e, "Error occurred in onActionSelected");
			}
		}
	};

	public ActionsImageButton.Delegate chatRoomUserActionsDelegate = new ActionsImageButton.Delegate() {
		@Override
		public void onActionSelected(ActionsImageButton btn, Action action) {
			Session session = Papaya.getSession();
			try {
				// The payload is the member stored by onChatroomUserSelected.
				ChatRoomUserCard c = (ChatRoomUserCard) btn.payload;
				switch (action.id) {
				case ACTION_PRIVATE_CHAT:
					dismissDialog(DIALOG_ROOM_USERS);
					// The user is whitelisted first. The card is looked up as a friend by user ID,
					// then as an existing private chat by sid, and only if both fail is a new
					// PrivateChatUserCard created and added to private chats. The card is then
					// added to chattings, made active, and both the card and the session notify
					// their listeners.
					session.getPrivateChatWhiteList().add(c.userID);
					Card card = session.getFriends().findByUserID(c.userID);
					if (card == null) {
						card = session.getPrivateChats().findBySID(c.sid);
					}
					if (card == null) {
						PrivateChatUserCard tmp = new PrivateChatUserCard();
						tmp.nickname = c.nickname;
						tmp.userID = c.userID;
						tmp.sid = c.sid;
						card = tmp;
						session.getPrivateChats().add(tmp);
					}
					session.getChattings().add(card);
					refreshWithCard(card, false);
					card.fireDataStateChanged();
					session.fireDataStateChanged();
					break;

				case ACTION_HOME:
					dismissDialog(DIALOG_ROOM_USERS);
					PPYActivityManager.openHome(ChatActivity.this, c.userID);
					break;

				case ACTION_KICK:
					dismissDialog(DIALOG_ROOM_USERS);
					if (activeCard instanceof ChatRoomCard) {
						// The kick request carries the room ID and the member's user ID, and is
						// sent only when the active card is a room.
						Papaya.send(48,  ((ChatRoomCard) activeCard).roomID, c.userID);
					}
					break;

				default:
					LogUtils.e("unknown action id: " + action.id);
					break;
				}
			} catch (Exception e) {
			    LogUtils.e(e, "Failed in onActionSelected");
			}
		}
	};

}
