package com.jalvedex.checkin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Check-in helpers: the game in front, the stored account, the check-in request and the handler
 * that turns its outcome into callbacks on the main thread.
 */
public class CheckinUtil {
	/** The check-in endpoint on the game server's web side; it answers a CheckinResult's JSON. */
	public static final String CHECKIN_PATH = "checkin/json_checkin";
	static final int MSG_DISMISS = 1, MSG_CONNECTION_FAILED = 2, MSG_LOGIN = 3, MSG_CHECKIN_FAILED = 4,
			MSG_NO_CONNECTION = 5, MSG_ERROR_RESPONSE = 6, MSG_SUCCESS = 7;

	private static String currentPackage;
	private static String prevPackage;

	/**
	 * Turns the messages of the check-in into its callbacks; success opens the result dialog.
	 */
	public static abstract class CheckinHandler extends Handler {
		private final Context context;
		private String checkinURL;

		public CheckinHandler(Context context) {
			super(context.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS:
				dismissProgressDialog();
				break;
			case MSG_LOGIN:
				login(msg.getData().getString("appname"), (String) msg.obj);
				break;
			case MSG_CONNECTION_FAILED:
				connectionFailed();
				break;
			case MSG_CHECKIN_FAILED:
				checkinFailed();
				break;
			case MSG_NO_CONNECTION:
				noConnection();
				break;
			case MSG_ERROR_RESPONSE:
				errorResponse(msg.arg1, (String) msg.obj);
				break;
			case MSG_SUCCESS:
				dismissProgressDialog();
				CheckinDialog dlg = new CheckinDialog(context, CheckinDialog.TYPE_CHECKIN);
				dlg.setCheckinURL(checkinURL);
				dlg.setResult((CheckinResult) msg.obj);
				dlg.show();
				break;
			}
		}

		protected abstract void dismissProgressDialog();

		protected abstract void login(String appName, String checkinURL);

		protected abstract void connectionFailed();

		protected abstract void checkinFailed();

		protected abstract void noConnection();

		protected abstract void errorResponse(int code, String msg);
	}

	/**
	 * The package of the app in front, the one being checked in.
	 */
	@CheckForNull
	public static String getCurrentPackage() {
		try {
			ActivityManager am = (ActivityManager) Papaya.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				String pkg = tasks.get(0).topActivity.getPackageName();
				if (!pkg.equals(currentPackage)) {
					prevPackage = currentPackage;
					currentPackage = pkg;
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get the running task");
		}
		return currentPackage;
	}

	@CheckForNull
	public static String getPrevPackage() {
		return prevPackage;
	}

	public static String resolveAppName(Context ctx, String pkg) {
		try {
			PackageManager pm = ctx.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
		} catch (Exception e) {
			return pkg;
		}
	}

	/**
	 * The stored account's phone, or "".
	 */
	public static String getUser() {
		List<?> account = (List<?>) IOUtils.loadPotpStorage("papayaaccount1");
		return LangUtils.nullAsEmpty((String) LangUtils.sget(account, 0));
	}

	@CheckForNull
	public static String getAppInstallPath(String packageName) {
		try {
			ApplicationInfo info = Papaya.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
			return info.sourceDir;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks user in to the game appkey on the game server's web side; the outcome reaches h.
	 * Runs on the caller's (worker) thread.
	 */
	public static void sendCheckinRequest(String user, String pwd, String appkey, String checkinURL, Context ctx,
			CheckinHandler h) {
		h.checkinURL = checkinURL;
		if (!SysUtils.isNetworkAvailable(ctx)) {
			h.sendEmptyMessage(MSG_NO_CONNECTION);
			return;
		}
		HttpURLConnection con = null;
		try {
			// posted as a form, so the password stays out of the URL that servers and proxies log
			String form = "user=" + Uri.encode(user) + "&pwd=" + Uri.encode(pwd) + "&appkey=" + Uri.encode(appkey);
			con = (HttpURLConnection) new URL(PapayaConfig.DEFAULT_WEB_HOST + CHECKIN_PATH).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(LangUtils.utf8_encode(form));
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				h.sendMessage(h.obtainMessage(MSG_ERROR_RESPONSE, code, 0, con.getResponseMessage()));
				return;
			}
			CheckinResult result = new CheckinResult(new JSONObject(IOUtils.stringFromStream(con.getInputStream())));
			h.sendMessage(h.obtainMessage(result.getRes() == 1 ? MSG_SUCCESS : MSG_CHECKIN_FAILED, result));
		} catch (Exception e) {
			LogUtils.w(e, "Failed to check in");
			h.sendEmptyMessage(MSG_CONNECTION_FAILED);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Hides the check-in banner when a screen of this app comes to the front.
	 */
	public static void tryHide(Activity activity) {
		try {
			CheckinDispWrapper.getInstance().hide();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to hide the check-in banner");
		}
	}

	public static void openMarket(final String keyword) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				new LocalMarketDialog(Papaya.getApplicationContext(), keyword).show();
			}
		});
	}

	public static void trackEvent(String label) {
		GATrackWrapper.trackEvent("checkin", "click", label, 0);
	}
}
