/*
 * Static helpers shared by the package: lenient number conversion, string helpers, a per-thread
 * formatter, device and telephony snapshots as JSON, the device id, a market-app check and the
 * first non-loopback IP address. The device and telephony collectors catch all errors and return
 * whatever keys they managed to add. getDuid also stores its result in the static DUID field.
 */
package com.jalvedex.offer.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Utils {
	public static String DUID = null;

	private Utils() {}
	
    /**
     * Numbers are truncated by intValue, so 2.9 gives 2. Strings must parse as a whole integer:
     * "12" gives 12, while "12.5" and "abc" give defaultValue. Null and any other type also return
     * defaultValue.
     */
    public static int toInt(Object o, int defaultValue) {
        if (o != null) {
            if (o instanceof Number) {
                defaultValue = ((Number) o).intValue();
            } else if (o instanceof String) {
                defaultValue = parseInt((String) o, defaultValue);
            }
        }
        return defaultValue;
    }
    
    private static int parseInt(String s, int defaultValue) {
        if (s != null) {
            try {
                defaultValue = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }
    
    public static String truncate(String str, int length) {
        // Strings longer than 60 characters become their first 60 plus "...", so a 75-character
        // string becomes 63 characters.
        if (str != null && str.length() > 60) {
            str = str.substring(0, 60) + "...";
        }
        return str;
    }

    public static JSONObject collectSystemInfo(JSONObject jsonObject, Context context) {
    	// Builds a new object; putOpt skips null values, so a null build field leaves no key.
    	JSONObject result = new JSONObject();
        try {
            result.putOpt("A_ID", getDuid(context));
            result.putOpt("B.ID", android.os.Build.ID);
            result.putOpt("B.PRODUCT", android.os.Build.PRODUCT);
            result.putOpt("B.DEVICE", android.os.Build.DEVICE);
            result.putOpt("B.BOARD", android.os.Build.BOARD);
            result.putOpt("B.BRAND", android.os.Build.BRAND);
            result.putOpt("B.MODEL", android.os.Build.MODEL);
            result.putOpt("B.TYPE", android.os.Build.TYPE);
            result.putOpt("B.TAGS", android.os.Build.TAGS);
            result.putOpt("B.V.INCREMENTAL", android.os.Build.VERSION.INCREMENTAL);
            result.putOpt("B.V.RELEASE", android.os.Build.VERSION.RELEASE);
            result.putOpt("B.V.SDK", android.os.Build.VERSION.SDK);
            result.putOpt("Locale", Locale.getDefault().toString());

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            result.putOpt("D.width", d.getWidth());
            result.putOpt("D.height", d.getHeight());
           
            result.putOpt("P.id", context.getApplicationContext().getPackageName());
            result.putOpt("P.v", "0.9.1");
            // Reads OffersSdk.config, so before initWithConfig this throws, the error is caught,
            // and the object has no P.l key.
            result.putOpt("P.l", OffersSdk.config.getPreferredLanguage());
        } catch (Exception e) {
            OfferListCallback.logWarning(null, "Failed to get system info: " + e, new Object[0]);
        }
        
        return result;
    }
    
	public static String getDuid(Context context) {
		String duid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty ANDROID_ID becomes "emulator", so callers never receive null or empty.
		if (duid == null || duid.length() == 0) {
			OfferListCallback.logWarning(null, "duid is empty, may be running in emulator?", new Object[0]);
			duid = "emulator";
		}
		DUID = duid;
		return duid;
	}
    
    public static JSONObject collectTelephonyInfo(JSONObject jsonObject, Context context) {
    	JSONObject result = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // nullIfEmpty turns empty strings into null, so putOpt leaves those keys out.
            result.putOpt("T.DeviceId", nullIfEmpty(tm.getDeviceId()));
            result.putOpt("T.NetworkType", tm.getNetworkType());
            result.putOpt("T.PhoneType", tm.getPhoneType());
            result.putOpt("T.NetworkCountryIso", nullIfEmpty(tm.getNetworkCountryIso()));
            result.putOpt("T.NetworkOperator", nullIfEmpty(tm.getNetworkOperator()));
            result.putOpt("T.NetworkOperatorName", nullIfEmpty(tm.getNetworkOperatorName()));
            result.putOpt("T.SimCountryIso", nullIfEmpty(tm.getSimCountryIso()));
            result.putOpt("T.SimOperator", nullIfEmpty(tm.getSimOperator()));
            result.putOpt("T.SimOperatorName", nullIfEmpty(tm.getSimOperatorName()));
            result.putOpt("T.SubscriberId", nullIfEmpty(tm.getSubscriberId()));
        } catch (Exception e) {
            OfferListCallback.logWarning(null, "Failed to get telephony info: " + e, new Object[0]);
        }
        
        return result;
    }
    
    public static boolean isMarketAvailable(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvedex.papayafree2"));

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(i, 0);
        return activities != null && activities.size() > 0;
    }
    
    @SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T) o;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
    private static String nullIfEmpty(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }
    
    /**
     * Pairs a Formatter with the StringBuilder it writes into, so formatted text is read back from
     * buffer.
     */
    static final class FormatBuffer {
        StringBuilder buffer;
        Formatter formatter;
        
        FormatBuffer(){
            buffer = new StringBuilder();
            formatter = new Formatter(buffer);
        }
    }
    
    /**
     * One FormatBuffer per thread, so format can reuse it without locking.
     */
    private static ThreadLocal formatBuffers = new ThreadLocal();
    
    public static String format(String pattern, Object... args) {
        FormatBuffer fb = (FormatBuffer)formatBuffers.get();
        if(fb==null) {
            fb = new FormatBuffer();
            formatBuffers.set(fb);
        }
        
        fb.formatter.format(pattern, args);
        String ret = fb.buffer.toString();
        // Emptied after each call so the next format on this thread starts fresh; the Formatter
        // keeps writing into the same builder.
        fb.buffer.setLength(0);
        return ret;
    }
    
	public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address in enumeration order, which may be IPv4 or
            // IPv6; returns null when there is none or the lookup fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            OfferListCallback.logWarning(null, "Failed to get local ip address: " + e, new Object[0]);
        }
        
        return null;
	}
	
	public static class OfferViewHolder {
		public TextView pointsLabel;
		public TextView title;
		public TextView subtitle;
		public RemoteImageView image;
	}
}
