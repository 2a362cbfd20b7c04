/*
 * Adapts one card's messages to a chat ListView, choosing a self, friend or system bubble layout
 * by message type. refreshWithCard swaps the card and redraws the list; the other methods read
 * card.messages and return empty results while card or its messages are null. Each row may carry a
 * date header: getAddMonth decides whether it is shown and getMonth builds its text, and both
 * compare against the previous message. A row reuses convertView only when its tag holds the
 * matching view holder type.
 */
package com.jalvedex.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.BasePausableAdapter;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Calendar;

@SuppressWarnings("unchecked")
public class ChatAdapter extends BasePausableAdapter {
	private LayoutInflater inflater;
	private Context ctx;
	private Card card;

	public ChatAdapter(Context ctx) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}

	public void refreshWithCard(Card c) {
		this.card = c;
		notifyDataSetChanged();
	}

	public int getCount() {
		// Reports zero rows until a card with messages is set, so the list renders empty instead
		// of failing.
		return card == null || card.messages == null ? 0 : card.messages.size();
	}

	@CheckForNull
	public Object getItem(int position) {
		return card == null || card.messages == null ? null : card.messages
				.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Inconsistent states are only logged here; view type 0 is returned when there is no
		// message list.
		int itemViewType = 0;
		if (card == null) {
			LogUtils.e("invalid card states in getItemViewType: card is null");
		} else if (position > 0 && (card.messages == null || card.messages.size() <= position)) {
			LogUtils.e("invalid card message states: %d, %s", position,
					card.messages);
		}
		if (card != null && card.messages != null) {
			// Message types 1 to 4 map to the view types 0 to 3.
			itemViewType = card.messages.get(position).type - 1;
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType yields one type per message kind, so this count has to stay in step with
		// the message types handled there.
		return 4;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private String getMonth(int position, ChatMessage current) {
		// Starts from the message's month-day text and appends its year when that year is later
		// than the previous message's; for example, a message from year N that follows one from
		// year N-1 gets ", N" appended.
		String month = current.getMonth_day();
		if (position - 1 >= 0) {
			ChatMessage msg1 = card.messages.get(position - 1);
			if (current.getYear() > msg1.getYear()) {
				month += ", " + current.getYear();
			}
		}

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so it is adjusted before it is compared with the
		// message month. A message from the same day or the previous day in the current month gets
		// the today or yesterday label instead of its date.
		if (current.getYear() == c.get(Calendar.YEAR)
				&& current.getMonth() == (c.get(Calendar.MONTH) + 1) % 12) {
			if (current.getDay() == c.get(Calendar.DAY_OF_MONTH)) {
				month = Papaya.getString("chat_today");
			} else if (current.getDay() == c.get(Calendar.DAY_OF_MONTH) - 1) {
				month = Papaya.getString("chat_yesterday");
			}
		}
		return month;
	}

	private boolean getAddMonth(int position, ChatMessage current) {
		// The header is shown on the first row, and on later rows when the year, month or day is
		// greater than the previous message's, tested in that order; otherwise rows of the same
		// day share one header.
		boolean addMonth = false;
		if (position - 1 >= 0) {
			ChatMessage msg1 = card.messages.get(position - 1);
			if (current.getYear() > msg1.getYear()) {
				addMonth = true;
			} else if (current.getMonth() > msg1.getMonth()) {
				addMonth = true;
			} else if (current.getDay() > msg1.getDay()) {
				addMonth = true;
			} else {
				addMonth = false;
			}
		}
		if (position == 0) {
			addMonth = true;
		}
		return addMonth;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (card != null && card.messages != null) {
			try {
				ChatMessage msg = card.messages.get(position);
				String month = getMonth(position, msg);
				boolean addMonth = getAddMonth(position, msg);
				// Message types: 1 is system, 2 is self, 3 is a friend, 4 is admin. Type 4 uses the
				// friend layout.
				switch (msg.type) {
				case 2:
					SelfMessageViewHolder sHolder;
					// A recycled view is reused only if it was built for this holder; otherwise
					// the layout is inflated and its holder is stored in the tag.
					if (convertView == null
							|| !(convertView.getTag() instanceof SelfMessageViewHolder)) {
						convertView = inflater.inflate(
								RR.layoutID("message_self"), null);
						sHolder = new SelfMessageViewHolder(convertView);
						convertView.setTag(sHolder);
					}
					sHolder = (SelfMessageViewHolder) convertView.getTag();
					sHolder.imageView.refreshWithCard(msg.card);
					sHolder.messageView.setText(msg.message);
					sHolder.setBubbleBackground(Session.SELF_CARD.getColor());
					if (addMonth) {
						sHolder.setMonth(month);
					} else {
						sHolder.removeMonth();
					}
					break;
				case 3:
				case 4:
					FriendMessageViewHolder fHolder;
					if (convertView == null
							|| !(convertView.getTag() instanceof FriendMessageViewHolder)) {
						convertView = inflater.inflate(
								RR.layoutID("message_friend"), null);
						fHolder = new FriendMessageViewHolder(convertView);
						convertView.setTag(fHolder);
					}
					fHolder = (FriendMessageViewHolder) convertView.getTag();
					fHolder.imageView.refreshWithCard(msg.card);
					fHolder.messageView.setText(msg.message);
					// Admin messages get clickable links.
					if (msg.type == 4) {
						fHolder.messageView
								.setMovementMethod(LinkMovementMethod
										.getInstance());
					}
					// A card with no color set (-1) gets 0 as its bubble background.
					fHolder.setBubbleBackground(msg.card.getColor() == -1 ? 0
							: msg.card.getColor());
					if (addMonth) {
						fHolder.setMonth(month);
					} else {
						fHolder.removeMonth();
					}
					break;
				case 1:
					SystemMessageViewHolder systemHolder;
					if (convertView == null
							|| !(convertView.getTag() instanceof SystemMessageViewHolder)) {
						convertView = inflater.inflate(
								RR.layoutID("message_system"), null);
						systemHolder = new SystemMessageViewHolder(convertView);
						convertView.setTag(systemHolder);
					}
					systemHolder = (SystemMessageViewHolder) convertView
							.getTag();
					systemHolder.messageView.setText(msg.message);//only need to update system message
					break;
				default:
					LogUtils.e("unknown message type " + msg.type);
					break;
				}
			} catch (Exception e) {
				// Any failure while binding is logged, so one bad message does not break the whole
				// list.
				LogUtils.e(e, "Failed in ChatAdapter.getView");
			}
		}
		// When nothing was bound and no view was passed in, an empty View is returned, because the
		// adapter must not return null.
		return convertView == null ? new View(ctx) : convertView;
	}
}
