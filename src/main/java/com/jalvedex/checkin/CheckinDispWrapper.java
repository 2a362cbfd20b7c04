/*
 * Lazily creates a single instance that builds one CheckinBanner on the application context and
 * forwards show and hide to it.
 */
package com.jalvedex.checkin;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.checkin.ad.CheckinAdDialog;

public class CheckinDispWrapper {
	private static CheckinDispWrapper instance;
	private CheckinBanner checkin_banner;
	private CheckinAdDialog checkin_ad;
	
	public static CheckinDispWrapper getInstance() {
		if (instance == null)
			instance = new CheckinDispWrapper();
		
		return instance;
	}
	
	/**
	 * Passes the display length straight to the banner; does nothing if no banner exists.
	 */
	public void show(long length) {
		if (checkin_banner != null)
			checkin_banner.show(length);
	}
	
	public void hide() {
		checkin_banner.hide();
	}
	
	private CheckinDispWrapper() {
		RR.setup();
		checkin_banner = new CheckinBanner(Papaya.getApplicationContext());
	}
}
