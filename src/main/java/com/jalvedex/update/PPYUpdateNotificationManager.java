/*
 * Shows update download progress as a notification with a 0 to 100 progress bar, and tapping it
 * starts PPYUpdateService with the flag_stop extra. Each method checks enable before touching the
 * notification, which is built only when enable is nonzero, so with enable at 0 nothing is shown.
 */
package com.jalvedex.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

public class PPYUpdateNotificationManager {
	/**
	 * A fixed id used by every instance, so progress updates and cancel all target the same
	 * notification.
	 */
	private static int notificationId = 100000;
	private Notification notification;
	private Context context;
	private NotificationManager nm;
	private int oldprogress;
	private int enable = 0;

	public PPYUpdateNotificationManager(Context context) {
		this.context = context;
		if (enable != 0) {
			notification = new Notification();
			notification.icon = RR.drawableID("notify");
			notification.tickerText = "Click to cancel";
			notification.when = System.currentTimeMillis();
			RemoteViews contentView = new RemoteViews(
					this.context.getPackageName(),
					RR.layoutID("update_progressbar"));
			notification.contentView = contentView;
			notification.contentView
					.setProgressBar(RR.id("progressBar_updateprogressbar"),
							100, 0, true);
			Intent notificationIntent = new Intent(this.context,
					PPYUpdateService.class);
			notificationIntent.putExtra("flag_stop", 1);
			PendingIntent contentIntent = PendingIntent.getService(
					this.context, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			nm = (NotificationManager) this.context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notificationId, notification);
			oldprogress = 0;
		}
	}

	public void updateNotify(int progress) {
		LogUtils.d("PPYUpdateService has download : %d %%", progress);
		// Redraws only when progress has risen by at least 2 points since the last redraw: from
		// 10, 11 is skipped and 12 redraws, which limits notify calls during the copy loop.
		if (enable != 0 && progress - oldprogress >= 2) {
			oldprogress = progress;
			notification.contentView.setProgressBar(
					RR.id("progressBar_updateprogressbar"), 100, progress,
					false);
			nm.notify(notificationId, notification);
		}
	}

	public void cancelNotify() {
		if (enable != 0) {
			nm.cancel(notificationId);
		}
	}
}
