/*
 * Listener for offer-list loads bound to one SROfferListActivity, plus static logging helpers
 * under the "SDK Offers" tag used across the package. onResult hides the loading indicator. With a
 * result, it merges the loaded page into the activity's state and refreshes the list and title;
 * with null, it shows a load-failure alert.
 */
package com.jalvedex.offer.net;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.offer.SROfferListActivity;

public class OfferListCallback implements ManagedTask.Listener {

	private SROfferListActivity activity;

	private OfferListCallback() {
	}

	public OfferListCallback(SROfferListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Appends the throwable's stack trace to the message; a failure while logging is itself logged
	 * and never propagates.
	 */
	public static void logRaw(int severity, String message, Throwable throwable) {
		try {
			Log.println(severity, "SDK Offers", message + Log.getStackTraceString(throwable));
		} catch (Exception e) {
			Log.e("SDK Offers", "Failed to log: " + e.getMessage());
		}
	}

	public static void logError(String format, Object... args) {
		try {
			// Formatting happens only when arguments are given, so a message called without
			// arguments is logged verbatim even if it contains '%'.
			if (args != null && args.length != 0) {
				logRaw(Log.ERROR, Utils.format(format, args), null);
			} else {
				logRaw(Log.ERROR, format, null);
			}
		} catch (Exception e) {
			Log.e("SDK Offers", "Failed to e: " + e.getMessage());
		}
	}

	public static void logWarning(Throwable e, String format, Object... args) {
		try {
			if (args != null && args.length != 0) {
				logRaw(Log.WARN, Utils.format(format, args), e);
			} else {
				logRaw(Log.WARN, format, e);
			}
		} catch (Exception ex) {
			Log.e("SDK Offers", "Failed to w: " + ex.getMessage());
		}
	}

	@Override
	public final void onResult(ManagedTask request, Object rawResult) {
		// Null here means the task failed, since ManagedTask turns exceptions into a null result.
		OfferListResult result = (OfferListResult) rawResult;
		SROfferListActivity.hideLoadingIndicator(activity);
		if (result != null) {
			// The check runs before this result's pageIndex is copied in below, so the tip shows
			// only while the state still holds -1, and only when config.debug is set.
			if (activity.state.pageIndex == -1 && activity.config.debug) {
				Toast.makeText(activity, Messages.getString("tip.sr.help"), Toast.LENGTH_SHORT).show();
			}
			// merge the loaded page into the current state
			OfferListResult state = activity.state;
			if (result != null) {
				// Page counters and problemsUrl are replaced, while offers accumulate so each
				// loaded page extends the list.
				state.pageIndex = result.pageIndex;
				state.pages = result.pages;
				state.problemsUrl = result.problemsUrl;
				state.offers.addAll(result.offers);
			}
			// The adapter is told after the state change so the list shows the appended offers.
			activity.adapter.notifyDataSetChanged();
			activity.contentView.setVisibility(View.VISIBLE);
			activity.titleView.setText(Utils.format(Messages.getString("OfferListActivity.tip_finish_open"),
					activity.config.apiKey));
		} else {
			DialogHelper.showAlertDialog(activity, android.R.drawable.ic_dialog_alert,
					Messages.getString("warn.sr.load.fail2"), null);
		}
	}

}
