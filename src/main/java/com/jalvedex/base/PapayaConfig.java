/*
 * Holds process-wide settings as static fields: fixed constants for hosts, asset folder names and
 * feature flags, plus mutable fields that setup fills in from the package manager, the manifest
 * meta-data bundle and the papaya.cfg asset. A static initializer builds DEFAULT_WEB_URL from
 * DEFAULT_WEB_HOST when the class loads. setup has to run before other code reads the
 * manifest-derived fields, which until then keep their initial values (null, 0, false or
 * "market"). Any exception while reading the manifest skips the remaining assignments, but setup
 * still ends by calling RR.setup().
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PapayaConfig {
	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private PapayaConfig() {
	}

	public static CharSequence APP_LABEL;
	public static String PACKAGE_NAME;
	public static final int DEFAULT_VERSION = 144;
	public static final String SUB_VERSION = "android_143";
	public static final String PPY_PREFERENCE = "ppy_preferences";
	/**
	 * Replaced in setup by the manifest "version" int, which falls back to DEFAULT_VERSION (144)
	 * when the key is absent.
	 */
	public static int VERSION = DEFAULT_VERSION;
	public static final int MODEL = 6;
	public static final boolean DEV_BUILD = false;
	public static final String TAG = "papaya";
	public static final boolean LOG_LINE_NUMBER = false;
	public static final boolean ENABLE_WEB_DEBUG = false;
	public static final boolean ENABLE_WEB_REMOTE_LOG = false;
	public static final int MIN_LOG_LEVEL = 4;
	public static final String DEFAULT_HOST = "cn.gameserver.example";
	public static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	public static final String LANG = "zh_CN";
	public static final boolean ENABLE_CHECKIN = true;
	public static final boolean CHECKIN_DISPLAY_AD = false;

	/**
	 * setup overwrites this with the "source" entry of papaya.cfg; a file without that key leaves
	 * it null, because Map.get returns null for a missing key.
	 */
	public static String SOURCE = "market";
	public static int CLIENTTYPE;

	public static int MANIFEST_VERSION_CODE = 0;
	public static String MANIFEST_VERSION_NAME = null;
	public static Bundle MANIFEST_METADATA = null;

	public static final boolean DEFAULT_WEBVIEW_GLOBAL_REUSABLE = false;
	public static final boolean DEFAULT_WEBVIEW_REUSABLE = true;

	public static final boolean ENABLE_LOCAL_PAGE_DB = true;

	public static String ID_STR;
	public static String INIT_GAME_URL;
	public static final String DEFAULT_WEB_ADDRESS = "http://cn.gameserver.example:80/";

	public static final boolean ENABLE_OFFLINE_NOTIFICATION = true;

	public static final String DEFAULT_WEB_HOST = DEFAULT_WEB_ADDRESS + "a/";

	/**
	 * A resource path is appended directly, e.g. "img/a.png" gives DEFAULT_WEB_HOST +
	 * "getgameresource?path=img/a.png".
	 */
	public static final String DEFAULT_WEB_GAME_RES = DEFAULT_WEB_HOST + "getgameresource?path=";
	public static URL DEFAULT_WEB_URL;

	public static final String ASSETS_WEB = "web-resources";
	public static final String ASSETS_GAME = "game-resources";

	public static String TAB_GAME_LABEL = "";

	public static boolean ENABLE_NOTIFICATION = false;
	public static String MARKET_LINK_FORMAT = "android";

	public static boolean IN_APP_BILLING = false;

	static {
		// The URL constructor can throw MalformedURLException; the failure is only logged and
		// DEFAULT_WEB_URL stays null.
		try {
			DEFAULT_WEB_URL = new URL(DEFAULT_WEB_HOST);
		} catch (Exception e) {
			LogUtils.e("invalid url string for default_web_url: %s", DEFAULT_WEB_HOST);
		}
	}

	public static String FLURRY_KEY;
	public static String GA_KEY;
	public static String GA_GAME_KEY;
	public static String OFFER_KEY;
	public static String TAPJOY_KEY;

	public static void setup(Context context) {
		PACKAGE_NAME = context.getPackageName();
		try {
			// NameNotFoundException from the package manager lands in the outer catch, so none of
			// the fields below get set.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			MANIFEST_VERSION_CODE = pInfo.versionCode;
			MANIFEST_VERSION_NAME = pInfo.versionName;
			final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
					PACKAGE_NAME, PackageManager.GET_META_DATA);
			MANIFEST_METADATA = applicationInfo.metaData;
			APP_LABEL = context.getPackageManager().getApplicationLabel(applicationInfo);

			// If the application declares no meta-data, MANIFEST_METADATA is null and this line
			// throws, jumping to the outer catch.
			ID_STR = MANIFEST_METADATA.getString("idstr");
			WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://"
					+ MANIFEST_METADATA.getString("webcache") + "/cache/";
			INIT_GAME_URL = MANIFEST_METADATA.getString("initurl");
			// Bundle.getInt returns 0 when the key is missing.
			CLIENTTYPE = MANIFEST_METADATA.getInt("clientType");

			TAB_GAME_LABEL = MANIFEST_METADATA.getString("appname");

			// Enabled only by a value above zero; an absent key reads as 0 and leaves
			// notifications off.
			ENABLE_NOTIFICATION = MANIFEST_METADATA.getInt("enable_notification", 0) > 0;

			// Only an IOException here resets SOURCE to "market"; other exceptions go to the outer
			// catch and skip the settings after this block.
			try {
				InputStream is = Papaya.getApplicationContext().getAssets()
						.open("papaya.cfg");
				Map<String, String> source_configs = new HashMap<String, String>();
				IOUtils.mapFromStream(is, source_configs);
				is.close();
				SOURCE = source_configs.get("source");
				LogUtils.i("source %s", SOURCE);
			} catch (IOException e) {
				SOURCE = "market";
				LogUtils.w(e, "can not open asserts papaya.cfg! souce = market");
			}

			MARKET_LINK_FORMAT = MANIFEST_METADATA.getString("market_link_format");
			VERSION = MANIFEST_METADATA.getInt("version", DEFAULT_VERSION);
			IN_APP_BILLING = MANIFEST_METADATA.getInt("enable_in_app_billing", 0) > 0;
			FLURRY_KEY = MANIFEST_METADATA.getString("flurry_key");
			GA_KEY = MANIFEST_METADATA.getString("ga_key");
			GA_GAME_KEY = MANIFEST_METADATA.getString("ga_game_key");
			OFFER_KEY = MANIFEST_METADATA.getString("offer_key");
			TAPJOY_KEY = MANIFEST_METADATA.getString("tapjoy_key");

		} catch (Exception e) {
			LogUtils.e(e, "Failed to getApplicationInfo");
		}

		// Placed after the try/catch, so it runs even when reading the manifest failed.
		RR.setup();

	}
}
