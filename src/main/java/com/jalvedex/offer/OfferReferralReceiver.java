/*
 * Captures an install referrer from a broadcast, stores it, and later reports it to the server
 * once. onReceive saves the referrer string both in the offer_preferences preferences and in a
 * private file named offer_referrer. It then hands the same broadcast to the other receivers
 * declared in this package, by reflection. reportReferrer reads the referrer back from memory,
 * preferences or that file and sends it with system and telephony details on a background thread.
 * It records success in preferences so that later calls return early. The static referrer field is
 * shared by both paths.
 */
package com.jalvedex.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalvedex.offer.net.OffersSdk;
import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.SrConfigCallback;
import com.jalvedex.offer.net.Utils;
import com.jalvedex.offer.net.WebUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfferReferralReceiver extends BroadcastReceiver
{
    /**
     * True only while onReceive forwards the broadcast; any onReceive call that arrives during
     * that loop returns immediately instead of storing and forwarding again.
     */
    private static boolean receiving = false;

    /**
     * In-memory copy of the last referrer: null means not yet loaded, and an empty string means
     * none is known.
     */
    private static String referrer = null;


    public static void reportReferrer(final Context context)
    {
        // Does nothing unless the host's Config enables referral reporting.
        if (!OffersSdk.config.enableReferral()) return;

        try {
            final SharedPreferences prefs =
                context.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE);
            // A non-zero timestamp means the server already accepted the referrer, so the report
            // is never repeated.
            long referrerReported = prefs.getLong("referrer_reported", 0);
            if (referrerReported > 0) {
                return;
            }
            // Lookup order is memory, then preferences, then the offer_referrer file. If all of
            // them fail, the cache becomes an empty string, so later calls skip the lookups.
            if (referrer == null) {
                try {
                    referrer = context.getSharedPreferences(
                        "offer_preferences", Context.MODE_PRIVATE).getString("referrer", null);

                } catch (Exception e) {
                    OfferListCallback.logWarning(e, "Failed to read referrer from preference");
                }
                if (referrer == null) {
                    try {
                        FileInputStream fis = context.openFileInput("offer_referrer");
                        referrer = SrConfigCallback.readAll(fis);
                    } catch (Exception e) {
                        // no stored referrer, falls back to an empty one below
                    }
                }
                if (referrer == null) {
                    referrer = "";
                }
            }
            // An empty referrer has nothing to send, so no thread is started.
            if (referrer != null && referrer.length() != 0) {
                new Thread() {
                    @Override
                    public final void run()
                    {
                        try {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("r", referrer);
                            // first=1 is sent until any server response arrives, so attempts after
                            // a failed request still count as the first.
                            if (prefs.getBoolean("referrer_first", true)) {
                                params.put("first", 1);
                            }
                            params.put("lang", OffersSdk.config.getPreferredLanguage());
                            params.put("s", Utils.collectSystemInfo(null, context));
                            params.put("t", Utils.collectTelephonyInfo(null, context));
                            String url = WebUtils2.buildUrl("referrer_report", params);
                            String content = WebUtils2.fetchServerText(url);
                            // A null body leaves both preference values untouched, so the next
                            // call retries.
                            if (content != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("referrer_first", false);
                                editor.commit();

                                JSONObject obj = new JSONObject(content);
                                // Only status 1 marks the referrer as reported. Any other status
                                // still clears the first flag but allows another attempt later.
                                if (1 == obj.getInt("status")) {
                                    editor.putLong("referrer_reported", System.currentTimeMillis());
                                    editor.commit();
                                }
                            }
                        } catch (Exception e) {
                            OfferListCallback.logWarning(null, "Failed to report referrer: " + e);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            OfferListCallback.logWarning(null, "Failed to send referrer: " + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Returns early while forwarding is in progress or when an argument is missing.
        if (receiving || intent == null || context == null) return;
        // The application context is used for the preferences, the files and the package manager.
        context = context.getApplicationContext();
        String refer = intent.getStringExtra("referrer");

        final SharedPreferences prefs =
            context.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE);
        // A broadcast without a referrer extra wipes both stored copies and caches an empty
        // string, so reportReferrer then sends nothing.
        if (refer == null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("referrer");
                editor.commit();
            } catch (Exception e) {
                OfferListCallback.logWarning(e, "Failed to clear referrer");
            }
            File file = context.getFileStreamPath("offer_referrer");
            if (file != null) {
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }

            referrer = "";
        } else {
            referrer = null;
            try {
                // Only a value with no literal '&' is URL-decoded. For example,
                // "utm_source%3Dx%26utm_medium%3Dy" becomes "utm_source=x&utm_medium=y", while an
                // already decoded "a=1&b=2" is kept as it is. If decoding throws, the trimmed raw
                // text is used.
                if (!refer.contains("&")) {
                    referrer = Uri.decode(refer.trim());
                }
            } catch (Exception e) {
                OfferListCallback.logWarning(e, "Failed to decode referrer");
            }
            if (referrer == null) {
                referrer = refer.trim();
            }
            try {
                // Stored twice so reportReferrer can still find the value in the file if reading
                // the preference fails or returns nothing.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("referrer", referrer);
                editor.commit();
            } catch (Exception e) {
                OfferListCallback.logWarning(e, "Failed to save referrer");
            }
            try {
                SrConfigCallback.writeFile(context.getFileStreamPath("offer_referrer"),
                                                 referrer.getBytes("UTF-8"));
            } catch (Exception e) {
                OfferListCallback.logWarning(e, "Failed to save referrer in file");
            }
        }

        receiving = true;

        PackageManager pm = context.getPackageManager();
        // This copy of the action and extras is used only to look up receivers registered for the
        // same broadcast.
        Intent i = new Intent(intent.getAction());
        i.putExtras(intent);
        List<ResolveInfo> list = pm.queryBroadcastReceivers(i, 0);

        if (list != null) {
            // forward the broadcast to the other receivers of this package
            for (ResolveInfo info : list) {
                // Only receivers of this package other than this class are called, directly on
                // this thread, with the original intent. Each needs a no-argument constructor and
                // an onReceive declared in that class itself; otherwise the error is printed and
                // the next receiver is tried.
                if (context.getPackageName().equals(info.activityInfo.packageName) &&
                    !getClass().getName().equals(info.activityInfo.name)) {
                    try {
                        Class<?> conn = Class.forName(info.activityInfo.name);
                        Method m = conn.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        m.invoke(conn.newInstance(), context, intent);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Cleared after the loop so the next broadcast is handled normally.
        receiving = false;
    }

}
