package com.jalvedex.chat;

import com.jalvedex.Papaya;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One chat message: type 1 system, 2 self, 3 peer, 4 admin; its sender's card, text, app id and
 * time in epoch milliseconds.
 */
public class ChatMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public int type;
	public Card card;
	public CharSequence message;
	public int appID;
	public long time;
	/**
	 * Computed once from time, in the device's default time zone, at construction; setting time
	 * later does not change them.
	 */
	private final int year, month, day;

	public ChatMessage(int type, Card card, CharSequence message, int appID, long time) {
		this.type = type;
		this.card = card;
		this.message = message;
		this.appID = appID;
		this.time = time;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		year = c.get(Calendar.YEAR);
		// Calendar counts months from 0, so January is stored as 1.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	public int getYear() {
		return year;
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	/**
	 * The date header: the month's name and the day.
	 */
	public String getMonth_day() {
		// Looks up "month_1" to "month_12"; March 5 gives the "month_3" string, a space and 5.
		return Papaya.getString("month_" + month) + " " + day;
	}

	@Override
	public String toString() {
		return type + ":" + message;
	}
}
