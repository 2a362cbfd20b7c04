/*
 * Lists the members of a chat group, filled in from the server's reply to command 305.
 * refreshWithGroup sends the request and registers this view for the reply. handleServerResponse
 * rebuilds the shared users list from it and then unregisters, so each request fills the list
 * once. The inner adapter renders users into list_item_4 rows. Tapping any member other than
 * yourself opens that member's home.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatGroupUserListView extends ListView implements AdapterView.OnItemClickListener, CmdHandler, MainThreadCallback {
	private MyBaseAdapter adapter;
	/**
	 * Rows read by both the adapter and onItemClick; it is replaced only inside
	 * handleServerResponse.
	 */
	private ArrayList<ChatGroupUserCard> users = new ArrayList<ChatGroupUserCard>();

	public ChatGroupUserListView(Context context) {
		super(context);
		setCacheColorHint(Color.WHITE);
		setOnItemClickListener(this);
		adapter = new MyBaseAdapter();
		setAdapter(adapter);
	}

	public void refreshWithGroup(ChatGroupCard group) {
		if (group != null) {
			// Requests the member list with the group id and a 0 argument; a null group sends
			// nothing.
			Papaya.send(305, group.groupID, 0);
			Papaya.papaya.registerCmds(this, 305);
		}
	}

	public void close() {
		// Unregisters in case no reply came, so a late reply no longer reaches a view that has
		// been left.
		Papaya.papaya.unregisterCmd(this, 305);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ChatGroupUserCard user = users.get(position);
		// Tapping your own row does nothing.
		if (user.userID != Session.SELF_CARD.getUserID()) {
			PPYActivityManager.openHome(null, user.userID);
		}
	}

	@Override
	public void handleServerResponse(Vector<Object> vec) {
		int cmd = LangUtils.sgetInt(vec, 0);
		switch (cmd) {
		case 305:
			users.clear();
			// Elements from index 2 on are member rows; each row holds the user id, name, a state
			// number and an admin flag, in that order.
			for (int i = 2; i < vec.size(); i++) {
				List<Object> o = (List<Object>) LangUtils.sget(vec, i);
				ChatGroupUserCard user = new ChatGroupUserCard();
				user.userID = LangUtils.sgetInt(o, 0);
				user.name = (String) LangUtils.sget(o, 1);
				// Any positive state number becomes 1 and anything else 0; for example 5 gives 1
				// and -1 gives 0.
				user.setState((LangUtils.sgetInt(o, 2) > 0 ? 1 : 0));
				user.admin = (LangUtils.sgetInt(o, 3) == 1);
				users.add(user);
			}
			adapter.notifyDataSetChanged();
			// A single reply is handled per request; refreshWithGroup registers again.
			Papaya.papaya.unregisterCmd(this, 305);
			break;
		default:
			LogUtils.e("unknown cmd " + cmd);
		}
	}

	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the card; code needing the member reads users directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(getContext(), RR.layoutID("list_item_4"), null);
				view.setTag(new ListItem4ViewHolder(view));
			}
			ListItem4ViewHolder holder = (ListItem4ViewHolder) view.getTag();
			ChatGroupUserCard user = users.get(position);
			holder.imageView.refreshWithCard(user);
			holder.titleView.setText(user.getTitle());
			// The subtitle reads "you" for yourself, "friend" for users in the session's friend
			// list, and is blank otherwise.
			if (user.userID == Session.SELF_CARD.getUserID()) {
				holder.subtitleView.setText(Papaya.getString("label_chatroom_user_list_you"));
			} else {
				holder.subtitleView.setText((Papaya.getSession().getFriends().isFriend(user.userID) ? Papaya
						.getString("label_chatroom_user_list_friend") : null));
			}
			holder.accessoryView.setVisibility(View.GONE);
			return view;
		}

	}
}
