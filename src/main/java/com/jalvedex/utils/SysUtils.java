/*
 * Gathers device, display, storage and network facts for the rest of the app. initialize fills the
 * public static fields, running each probe in its own try so that one failure leaves only that
 * field at its default while later probes still run. Until initialize has run, those fields hold
 * null, zero or false, and checkFreeSpace reads EXTERNAL_STORAGE_WRITABLE from it. The other
 * methods query the system on each call and fall back to a fixed value on error. getSystemInfo and
 * getTelephonyInfo write into a JSONObject the caller passes in, so both can fill the same object
 * in turn.
 */
package com.jalvedex.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.service.AppAccountManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SysUtils {
	/**
	 * Set by initialize to the secure-settings ANDROID_ID, or to empty when LangUtils.isEmpty
	 * reports it empty; it stays null only if the lookup throws.
	 */
	public static String ANDROID_ID;
	/**
	 * Holds the telephony device id when there is one, otherwise ANDROID_ID; after initialize it
	 * is never null.
	 */
	public static String DEVICE_ID;
	public static String TELE_DEVICE_ID;
	/**
	 * Holds the subscriber id reported by TelephonyManager, or empty when there is none.
	 */
	public static String DEVICE_NAME;
	public static String MODEL_NAME;
	public static String VERSION_NAME;
	public static String PHONE_NUMBER;
	public static String WIFI_MAC;
	
	/**
	 * Default display size in pixels; it stays 0 if the display lookup failed or initialize has
	 * not run.
	 */
	public static int WIDTH;
	public static int HEIGHT;
	
	/**
	 * Set to true by initialize only when a probe file can be created in external storage; nothing
	 * in this class sets it back to false.
	 */
	public static boolean EXTERNAL_STORAGE_WRITABLE = false;
	
	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes; checkFreeSpace warns when free space is below this.
	 */
	private static final long MIN_STORAGE_SIZE = 1024 * 1024 * 2;
	
	private SysUtils() {}
	
	public static void initialize(@NonNull Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw where access is denied; the catch lets the remaining probes
			// still run.
			TELE_DEVICE_ID = tm.getDeviceId();
			DEVICE_NAME = tm.getSubscriberId();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get tele info");
		}
		try {
			ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (LangUtils.isEmpty(ANDROID_ID))
				ANDROID_ID = "";
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get ANDROID_ID");
		}
		// Prefers the telephony id and falls back to ANDROID_ID, so a device with no telephony id
		// and an ANDROID_ID of "abc" gets DEVICE_ID "abc".
		DEVICE_ID = TELE_DEVICE_ID != null ? TELE_DEVICE_ID : ANDROID_ID;
		// ANDROID_ID is still null when its lookup threw, so normalise to empty here.
		if (DEVICE_ID == null) {
			DEVICE_ID = "";
		}
		if (DEVICE_NAME == null) {
			DEVICE_NAME = "";
		}
		MODEL_NAME = Build.DEVICE;
		VERSION_NAME = Build.VERSION.RELEASE;
		try {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			@SuppressWarnings("deprecation")
			Display display = wm.getDefaultDisplay();
			WIDTH = display.getWidth();
			HEIGHT = display.getHeight();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get display info");
		}
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File tmp = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
				// Deletes any leftover probe first, because createNewFile returns false for an
				// existing file and would report writable storage as unwritable.
				if (tmp.exists()) {
					tmp.delete();
				}
				// createNewFile returns true only when it actually made the file, which proves
				// write access; the probe is then removed again.
				if (tmp.createNewFile()) {
					SysUtils.EXTERNAL_STORAGE_WRITABLE = true;
					tmp.delete();
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to test external storage writable");
		}
		try {
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// If the lookup throws, WIFI_MAC stays null rather than empty.
			if (info.getMacAddress() != null) {
				WIFI_MAC = info.getMacAddress();
			} else
				WIFI_MAC = "";
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get WIFI MAC");
		}
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getLine1Number() != null) {
				PHONE_NUMBER = tm.getLine1Number();
			} else {
				PHONE_NUMBER = "";
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get phone number");
		}
	}
	
	/**
	 * Returns true when at least one activity resolves the intent; a null intent, a null or empty
	 * result, or any exception gives false.
	 */
	public static boolean supportIntent(Intent intent) {
		boolean result = false;
		if (intent != null) {
			try {
				List<ResolveInfo> activities = Papaya.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
				if (activities != null && activities.size() > 0) {
					result = true;
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed in supportIntent");
			}
		}
		return result;
	}
	
	/**
	 * Builds an image/jpeg ACTION_SEND aimed at one explicit uploader component and reports
	 * whether that component resolves; any error gives false.
	 */
	public static boolean supportPicasa() {
		boolean result = false;
		try {
			Intent picasaupload = new Intent(Intent.ACTION_SEND);
			picasaupload.setType("image/jpeg");
			picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			picasaupload.setComponent(new ComponentName(
					"com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
			result = supportIntent(picasaupload);
		} catch (Exception e) {
			LogUtils.e(e, "Failed in supportPicasa");
		}
		return result;
	}
	
	public static boolean supportMarket() {
		boolean result = false;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvedex.papayafree2"));
		try {
			List<ResolveInfo> activities = Papaya.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
			if (activities == null) return false;
			for (ResolveInfo re : activities) {
				if (re.activityInfo.name.startsWith("com.google.android.finsky") || re.activityInfo.name.startsWith("com.android.vending")) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in supportMarket");
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public static long getFreeSpaceSize(@CheckForNull String path) {
		long freespace = 0;
		if(path != null){
			try {
				StatFs fs = new StatFs(path);
				long blocks = fs.getAvailableBlocks();
				long blocksize = fs.getBlockSize();
				freespace = (long) (1l * blocks * blocksize);
				LogUtils.i("freespace %d at %s", freespace, path);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to get free space size at " + path);
			}
		}
		return freespace;
	}
	
	/**
	 * Shows the no-space toast for internal storage, and again for external storage, each time
	 * that store is below MIN_STORAGE_SIZE. External storage is checked only if initialize found
	 * it writable. A failed measurement reads as 0 bytes and so also shows the toast. A null ctx
	 * does nothing.
	 */
	public static void checkFreeSpace(@CheckForNull Context ctx) {
		if (ctx != null) {
			try {
				if (SysUtils.getFreeSpaceSize(ctx.getFilesDir().getAbsolutePath()) < MIN_STORAGE_SIZE) {
					ViewUtils.showToast(Papaya.getString("sys_nospace"), Toast.LENGTH_LONG);
				}
				if (EXTERNAL_STORAGE_WRITABLE && SysUtils.getFreeSpaceSize(Environment.getExternalStorageDirectory().getAbsolutePath()) < MIN_STORAGE_SIZE) {
					ViewUtils.showToast(Papaya.getString("sys_nospace"), Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				LogUtils.w(e, "Failed to checkFreeSpace");
			}
		}
	}
	
	/**
	 * Delegates with null, so the application context is used.
	 */
	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(null);
	}
	
	/**
	 * Starts as true, so an exception during the check reports the network as available. It
	 * returns false when there is no context, no ConnectivityManager, or no connected active
	 * network.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean result = true;
		try {
			if(ctx == null){
				ctx = Papaya.getApplicationContext();
			}
			if(ctx != null){
				ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null){
					NetworkInfo info = cm.getActiveNetworkInfo();
					if(info == null || !info.isConnected())
					{
						result = false;
					}
				} else
					result = false;
			}else
				result = false;
		} catch (Exception e) {
			LogUtils.w("Failed to check network status: " + e);
		}
		return result;
	}
	
	/**
	 * Returns 0 when there is no active network or its type is neither WiFi nor mobile. It returns
	 * 1 for WiFi, 2 for mobile whose APN extra contains "wap", and 3 for other mobile, so an APN
	 * of "internet" gives 3.
	 */
	public static int getNetType() {
		int netType = 0;
		ConnectivityManager conn = (ConnectivityManager) Papaya.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null) {
				String NetworkType = info.getTypeName();
				LogUtils.d("get net type NetworkType= %s", NetworkType);
				// Matches only these two exact spellings of each type name.
				if (NetworkType.equals("WIFI") || NetworkType.equals("wifi")) {
					netType = 1;
				} else if (NetworkType.equals("MOBILE") || NetworkType.equals("mobile")) {
					String apn = info.getExtraInfo();
					LogUtils.v("tag", "APN=" + apn);
					if (apn != null && apn.contains("wap")) {
						netType = 2;
					} else {
						netType = 3;
					}
				}
			}
		}
		return netType;
	}
	
	/**
	 * Adds build, locale, display, package, config and account fields to o, creating o when it is
	 * null, and returns it. putOpt skips null values. An exception stops any further keys, but the
	 * keys already added stay.
	 */
	@NonNull
	public static JSONObject getSystemInfo(@CheckForNull JSONObject o, @NonNull Context ctx) {
		if (o == null) {
			o = new JSONObject();
		}
		try {
			o.putOpt("A_ID", LangUtils.getDeviceID(ctx));
			o.putOpt("B.ID", Build.ID);
			o.putOpt("B.PRODUCT", Build.PRODUCT);
			o.putOpt("B.DEVICE", Build.DEVICE);
			o.putOpt("B.BOARD", Build.BOARD);
			o.putOpt("B.BRAND", Build.BRAND);
			o.putOpt("B.MODEL", Build.MODEL);
			o.putOpt("B.TYPE", Build.TYPE);
			o.putOpt("B.TAGS", Build.TAGS);
			o.putOpt("B.V.INCREMENTAL", Build.VERSION.INCREMENTAL);
			o.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
			o.putOpt("B.V.SDK", Build.VERSION.SDK);
			o.putOpt("Locale", Locale.getDefault().toString());
			// Stored as 1 or 0 and queried afresh on every call.
			o.putOpt("G.MARKET", supportMarket() ? 1 : 0);
			@SuppressWarnings("deprecation")
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			@SuppressWarnings("deprecation")
			Display display = wm.getDefaultDisplay();
			o.putOpt("D.width", display.getWidth());
			o.putOpt("D.height", display.getHeight());
			o.putOpt("P.id", ctx.getApplicationContext().getPackageName());
			o.putOpt("P.v", PapayaConfig.VERSION);
			o.putOpt("P.s", PapayaConfig.SOURCE);
			o.putOpt("P.l", "zh_CN");
			o.putOpt("D.ACCOUNTS", AppAccountManager.getWrapper().listAccounts2JSON());
		} catch (Exception e) {
			LogUtils.w("Failed to get system info: " + e);
		}
		return o;
	}
	
	/**
	 * Works like getSystemInfo for telephony and WiFi fields. Each string passes through
	 * LangUtils.emptyAsNull, and any that comes back null is left out by putOpt.
	 */
	@NonNull
	public static JSONObject getTelephonyInfo(@CheckForNull JSONObject o, @NonNull Context ctx) {
		if (o == null) {
			o = new JSONObject();
		}
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			o.putOpt("T.DeviceId", LangUtils.emptyAsNull(tm.getDeviceId()));
			o.putOpt("T.NetworkType", tm.getNetworkType());
			o.putOpt("T.PhoneType", tm.getPhoneType());
			o.putOpt("T.NetworkCountryIso", LangUtils.emptyAsNull(tm.getNetworkCountryIso()));
			o.putOpt("T.NetworkOperator", LangUtils.emptyAsNull(tm.getNetworkOperator()));
			o.putOpt("T.NetworkOperatorName", LangUtils.emptyAsNull(tm.getNetworkOperatorName()));
			o.putOpt("T.SimCountryIso", LangUtils.emptyAsNull(tm.getSimCountryIso()));
			o.putOpt("T.SimOperator", LangUtils.emptyAsNull(tm.getSimOperator()));
			o.putOpt("T.SimOperatorName", LangUtils.emptyAsNull(tm.getSimOperatorName()));
			o.putOpt("T.SubscriberId", LangUtils.emptyAsNull(tm.getSubscriberId()));
			o.putOpt("T.Line1Number", LangUtils.emptyAsNull(tm.getLine1Number()));
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			o.putOpt("T.MacAddress", LangUtils.emptyAsNull(wifi.getConnectionInfo().getMacAddress()));
		} catch (Exception e) {
			LogUtils.w("Failed to get telephony info: " + e);
		}
		return o;
	}
	

	/**
	 * True only when the top activity of the most recent running task belongs to ctx's package,
	 * meaning the app is in front; false when no task is returned.
	 */
	public static boolean isAction(Context ctx){
		ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks =am.getRunningTasks(1);
		if(!tasks.isEmpty()){
			ComponentName topActivity=tasks.get(0).topActivity;
			if(topActivity.getPackageName().equals(ctx.getPackageName())){
				return true;
			}
		}
		return false;
	}
}
