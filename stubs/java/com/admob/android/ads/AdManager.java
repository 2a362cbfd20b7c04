package com.admob.android.ads;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class AdManager {
	public enum Gender {
		MALE, FEMALE
	}

	public static void setGender(Gender gender) {
	}

	public static void setBirthday(int year, int month, int day) {
	}
}
