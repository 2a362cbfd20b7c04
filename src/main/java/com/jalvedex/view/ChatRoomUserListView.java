/*
 * Shows the users of a chat room and hands a tapped user to an optional delegate. refreshWithCard
 * takes the user list from a room card and redraws. The inner adapter renders each user into a
 * list_item_4 row, with a "you" or "friend" subtitle.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomUserCard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {
	public interface Delegate {
		void onChatroomUserSelected(ChatRoomUserListView userList, ChatRoomUserCard user);
	}

	private MyBaseAdapter adapter;
	private ArrayList<ChatRoomUserCard> users = new ArrayList<ChatRoomUserCard>();
	/**
	 * Held weakly so this list does not keep its delegate alive; taps are dropped once the
	 * delegate is collected.
	 */
	private WeakReference<Delegate> delegateRef;

	public ChatRoomUserListView(Context context) {
		super(context);
		setCacheColorHint(Color.WHITE);
		adapter = new MyBaseAdapter();
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	public void refreshWithCard(ChatRoomCard card) {
		if (card != null) {
			// A null card keeps the current list; otherwise the room's users replace it before the
			// adapter is told to redraw.
			users = card.users.toList();
			adapter.notifyDataSetChanged();
		}
	}

	public void setDelegate(Delegate delegate) {
		delegateRef = new WeakReference<Delegate>(delegate);
	}

	public Delegate getDelegate() {
		// Null if no delegate was ever set or if it has been collected.
		return delegateRef == null ? null : delegateRef.get();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			delegate.onChatroomUserSelected(this, users.get(position));
		}
	}

	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				v = View.inflate(getContext(), RR.layoutID("list_item_4"), null);
				v.setTag(new ListItem4ViewHolder(v));
			}
			final ListItem4ViewHolder holder = (ListItem4ViewHolder) v.getTag();
			final ChatRoomUserCard user = users.get(pos);
			holder.imageView.refreshWithCard(user);
			holder.titleView.setText(user.getTitle());
			if (user.userID == Session.SELF_CARD.getUserID()) {
				holder.subtitleView.setText(Papaya.getString("label_chatroom_user_list_you"));
			} else {
				// Friendship comes from the card's own myFriend flag, not from the session's
				// friend list.
				holder.subtitleView.setText(user.myFriend ? Papaya.getString("label_chatroom_user_list_friend") : null);
			}
			holder.accessoryView.setVisibility(View.GONE);
			return v;
		}

	}

}
