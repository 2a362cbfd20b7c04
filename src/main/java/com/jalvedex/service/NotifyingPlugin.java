/*
 * Plugin that, on each work cycle, polls a web host for the stored user's pending notification and
 * shows or clears one status-bar notification. work calls startUpdate. That method reads the saved
 * user id on a background thread and fetches a JSON array from the notify endpoint. Back on the UI
 * thread, it either builds a notification from the array's first four items or cancels the current
 * one. getSleepLength reports a 30-second interval, and deactivate cancels the notification.
 */
package com.jalvedex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.net.URL;

import org.json.JSONArray;

public class NotifyingPlugin extends PPYBasePlugin {
    /**
     * 30000 ms is 30 seconds, returned by getSleepLength.
     */
    public static final long CHECK_INTERVAL = 30000L;
    public static final String RMS_USERID = "papayauserid";
    /**
     * Fixed notification id, so each show replaces and each clear cancels the same single
     * notification.
     */
    public static final int PAPAYA_NOTIFICATIONS = 1;
    
    private Context ctx = null;
    
    public NotifyingPlugin(Context context) {
        // Stores the application context rather than the passed context itself.
        ctx = context.getApplicationContext();
    }
    
    @Override
    public long getSleepLength() {
        return CHECK_INTERVAL;
    }
    
    @Override
    public String getName() {
        return "NotificationCN";
    }
    
    @Override
    public String getVersion() {
        return _version;
    }
    
    @Override
    public void work() {
        startUpdate();
    }
    
    @Override
    public void activate() {
        super.activate();
    }
    
    @Override
    public void deactivate() {
        // The visible notification is cancelled before the base deactivation runs.
        clearNotification();
        super.deactivate();
    }
    
    private void showNotification(String title, int type, String content, String url) {
        // Falls back to the global application context when none was stored.
        if (ctx == null)
            ctx = Papaya.getApplicationContext();
        Context _ctx = ctx;
        try {
            if (_ctx != null) {
                Notification notification = new Notification();
                // The icon is resolved by resource name at runtime. getIdentifier gives 0 if no
                // such drawable exists.
                notification.icon = ctx.getResources().getIdentifier("ppy_notify", "drawable", ctx.getPackageName());
                notification.when = System.currentTimeMillis();
                // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                
                String childUrl;
                // The type picks a default child URL. For example, 0 gives static_notification, 1
                // gives static_request, and 2 or any other value gives static_mail. A type missing
                // from the array is read by optInt as 0.
                if (type == 0)
                    childUrl = "static_notification";
                else if (type == 1)
                    childUrl = "static_request";
                else
                    childUrl = "static_mail";
                // A non-empty URL from the server overrides the type's default.
                if (LangUtils.isNotEmpty(url))
                    childUrl = url;
                // A tap starts ClickService with the child URL. FLAG_CANCEL_CURRENT replaces any
                // earlier pending intent with the same request code, so the newest URL is the one
                // delivered.
                PendingIntent contentIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, ClickService.class).putExtra(
                        ClickService.EXTRA_CHILD_URL, childUrl), PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(ctx, title, content, contentIntent);
                
                NotificationManager notificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(PAPAYA_NOTIFICATIONS, notification);
            }
        } catch (Exception e) {
            LogUtils.w(e, "failed in showNotification");
        }
    }
    
    public void startUpdate() {
        AsyncTask<Void, Integer, JSONArray> task = new AsyncTask<Void, Integer, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                int userid = -1;
                try {
                    if (util.exist(RMS_USERID))
                        userid = LangUtils.intValue(util.loads(util.read(RMS_USERID)));
                    if (userid > 0) {
                        // The response body must parse as a JSON array laid out as title, type,
                        // content, url.
                        return new JSONArray(IOUtils.stringFromStream(new URL(PapayaConfig.DEFAULT_WEB_HOST + "notify?uid="
                                + userid).openStream()));
                    }
                } catch (Exception e) {
                    LogUtils.w(e, "Failed in startUpdate.doInBackground");
                }
                return null;
            }
            
            protected void onPostExecute(JSONArray jo) {
                // Null (no user, or a failed request) and an empty array both cancel the
                // notification.
                if ((jo != null) && (jo.length() > 0)) {
                    showNotification(jo.optString(0), jo.optInt(1), jo.optString(2), jo.optString(3));
                } else {
                    clearNotification();
                }
            }
        };
        
        task.execute();
    }
    
    public void clearNotification() {
        try {
            if (ctx == null)
                ctx = Papaya.getApplicationContext();
            Context _ctx = ctx;
            if (_ctx != null) {
                NotificationManager notificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(PAPAYA_NOTIFICATIONS);
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in clearNotification");
        }
    }
    
}
