package com.jalvedex.checkin;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvedex.service.AppManager;
import com.jalvedex.service.PPYBasePlugin;
import com.jalvedex.utils.ViewUtils;

/**
 * Shows the check-in banner while a game is in front, unless the user turned check-in off.
 */
public class CheckinPlugin extends PPYBasePlugin {
	/** How long the banner stays, in ms. */
	static final long BANNER_LENGTH = 8000;
	private final Context context;
	/**
	 * The game that last got the banner; it gets no other until another game has had it.
	 */
	private String shownFor;

	public CheckinPlugin(Context context) {
		this.context = context;
	}

	@Override
	public String getName() {
		return PPYCheckinGroup.CHECKIN_CN_PREFIX + "/" + context.getPackageName();
	}

	@Override
	public String getVersion() {
		return _version;
	}

	@Override
	public long getSleepLength() {
		return 5000;
	}

	/**
	 * The flag that CheckinDialog's saveDisableSettings and the pages' globalUpdate write: "1"
	 * when the user chose not to check in.
	 */
	boolean isTurnedOff() {
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// A missing key reads as "0", check-in on.
		return "1".equals(prefs.getString("global_cache_checkin2_pop_closed", "0"));
	}

	@Override
	public void work() {
		String pkg = CheckinUtil.getCurrentPackage();
		// Own app, the same game again, a non-game or check-in off shows nothing. The preferences
		// are read last, only when the banner would otherwise show.
		if (pkg == null || pkg.equals(context.getPackageName()) || pkg.equals(shownFor) || !AppManager.isGame(pkg) || isTurnedOff()) {
			return;
		}
		// Set before the banner is posted, so the next work call does not post it again.
		shownFor = pkg;
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				CheckinDispWrapper.getInstance().show(BANNER_LENGTH);
			}
		});
	}
}
