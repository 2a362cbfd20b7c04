/*
 * Listener for the configuration reply bound to one SROfferListActivity, plus static stream and
 * file helpers. On a successful JSON reply it builds a fresh RequestConfig from the reply's fields
 * and shows or hides the action button by the debug flag. It then resets the offer-list state and
 * calls refresh, so the list loads only after the config is set. A failed or null reply produces
 * an alert through WebUtils2.showErrorIfFailed and leaves the activity unchanged.
 */
package com.jalvedex.offer.net;

import android.view.View;

import com.jalvedex.offer.SROfferListActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SrConfigCallback implements ManagedTask.Listener {

	private SROfferListActivity activity;

	private SrConfigCallback() {
	}

	public SrConfigCallback(SROfferListActivity activity) {
		this.activity = activity;
	}

	/**
	 * read all characters from input stream
	 */
	public static String readAll(InputStream in) {
		BufferedReader reader = null;
		StringBuilder ret = new StringBuilder();
		try {
			// An IOException mid-read ends the loop and returns what was read so far; closing the
			// reader also closes the wrapped stream.
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			char[] buffer = new char[1024];
			int len = -1;
			while ((len = reader.read(buffer)) != -1) {
				ret.append(buffer, 0, len);
			}
		} catch (IOException e) {
		} finally {
			closeQuietly(reader);
		}
		return ret.toString();
	}

	/**
	 * Returns true for null or a successful close, and false only if close throws IOException.
	 */
	public static boolean closeQuietly(Closeable closeable) {
		boolean ret = false;
		try {
			if (closeable != null) {
				closeable.close();
			}
			ret = true;
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Replaces any existing content; returns false for null arguments or a failed open or write.
	 */
	public static boolean writeFile(File file, byte[] content) {
		boolean ret = false;
		if (file != null && content != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(content);
				ret = true;
			} catch (IOException e) {
				ret = false;
			} finally {
				closeQuietly(fos);
			}
		}
		return ret;
	}

	@Override
	public final void onResult(ManagedTask request, Object rawResult) {
		JSONObject jo = (JSONObject) rawResult;
		SROfferListActivity.hideLoadingIndicator(activity);
		// True only when the reply's status is positive; otherwise the alert is already showing
		// and nothing below runs.
		if (WebUtils2.showErrorIfFailed(activity, jo, Messages.getString("warn.sr.load.fail"))) {
			activity.config = new RequestConfig();
			activity.config.appId = jo.optString("app_id");
			activity.config.baseUrl = jo.optString("url");
			activity.config.apiKey = jo.optString("currency");
			// Numeric flags: any positive value enables them, a missing or non-positive value
			// disables them.
			activity.config.requireMarket = jo.optInt("giftcard", 0) > 0;
			activity.config.allowMultiPrice = jo.optInt("showDirectOffer", 0) > 0;
			activity.config.debug = jo.optInt("showProblems", 0) > 0;
			activity.config.separator = jo.optString("separator", "_");
			OfferListCallback.logWarning(null, "srConfig: " + activity.config.baseUrl);
			// show the action button only when enabled by the config
			if (activity.config.debug) {
				activity.actionButton.setVisibility(View.VISIBLE);
			} else {
				activity.actionButton.setVisibility(View.GONE);
			}
			// load offer list
			activity.state = new OfferListResult();
			activity.refresh();
		}
	}

}
