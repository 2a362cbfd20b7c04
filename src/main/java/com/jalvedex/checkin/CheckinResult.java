package com.jalvedex.checkin;

import org.json.JSONObject;

/**
 * The answer to a check-in: res 1 is success; the title, score and page to show, and the
 * package checked in.
 */
public class CheckinResult {
	private final int res;
	private final String title;
	private final int score;
	private final String packageName;
	private final String html;

	/**
	 * Missing keys read as 0 or "", never null; a missing res is 0, so not a success.
	 */
	public CheckinResult(JSONObject json) {
		res = json.optInt("res");
		title = json.optString("title");
		score = json.optInt("score");
		packageName = json.optString("package");
		html = json.optString("html");
	}

	public int getRes() {
		return res;
	}

	public String getTitle() {
		return title;
	}

	public int getScore() {
		return score;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getHtml() {
		return html;
	}
}
