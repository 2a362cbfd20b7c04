package com.jalvedex.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;

/**
 * Tells the user of unread chat messages: a notification with the newest message and the number
 * of unread ones over the open conversations; touching it opens the sender's chat.
 */
public class ChatMessageIndicatorService {
	private static final int NOTIFICATION_ID = 0x7a7;

	/**
	 * Posts nothing while the open conversations hold no unread message, even for a new msg.
	 */
	public static void indicateUnread(Card from, CharSequence msg) {
		int unread = countUnread();
		if (unread > 0) {
			Context ctx = Papaya.getApplicationContext();
			// Falls back to the app's own name when there is no sender or no title.
			String title = from == null || from.getTitle() == null ? Papaya.getString("papayagame") : from.getTitle();
			// the sender's chat, where the sender is a conversation of its own
			Intent intent = new Intent(ctx, ChatActivity.class).putExtra("no_title", true)
					.putExtra(ChatActivity.EXTRAS_INT_ACTIVE, Math.max(0, Papaya.getSession().getChattings().indexOf(from)))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each post replace the previous
			// intent's extras, so touching it opens the newest sender's chat.
			Notification n = new Notification.Builder(ctx).setSmallIcon(RR.drawableID("icon"))
					.setContentTitle(title).setContentText(msg).setNumber(unread).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
			// One fixed id: a new message replaces the notification rather than adding one.
			manager().notify(NOTIFICATION_ID, n);
		}
	}

	/**
	 * Takes the notification away once nothing is unread.
	 */
	public static void refreshUnread() {
		if (countUnread() == 0) {
			manager().cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Zero when there is no session; a card without a message list counts as 0.
	 */
	static int countUnread() {
		int unread = 0;
		ChattingCardList chattings = Papaya.getSession() == null ? null : Papaya.getSession().getChattings();
		for (int i = 0; chattings != null && i < chattings.size(); i++) {
			Card c = chattings.get(i);
			unread += c.messages == null ? 0 : c.messages.getUnread();
		}
		return unread;
	}

	private static NotificationManager manager() {
		return (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
