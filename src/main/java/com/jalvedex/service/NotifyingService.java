/*
 * Service that polls the notify endpoint for the stored user id about every ten minutes. Each
 * start command posts MESSAGE_START to a handler, which sends a request at once. When a request
 * finishes, a MESSAGE_PEORIDICAL is posted CHECK_INTERVAL later. That message sends a new request
 * only if at least that long has passed since the last request started. An empty or absent result
 * clears the notification, while showNotification here has an empty body. Destroying the service
 * clears the notification and ends the message chain.
 */
package com.jalvedex.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.net.URL;

import org.json.JSONArray;

public class NotifyingService extends Service {
    /**
     * 600000 ms is ten minutes.
     */
    public static final long CHECK_INTERVAL = 600000L;
    public static final String RMS_USERID = "papayauserid";
    public static final int PAPAYA_NOTIFICATIONS = 1;
    
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_PEORIDICAL = 2;
    
    public NotificationManager notificationManager;
    
    private UpdateHandler handler;
    
    // this service does not display notifications itself
    public static void showNotification(Context ctx, String title, int type, String content, String url) {
    }
    
    /**
     * Static, so it can be called without an instance. A null context falls back to the
     * application context.
     */
    public static void clearNotification(Context ctx) {
        try {
            if (ctx == null)
                ctx = Papaya.getApplicationContext();
            if (ctx != null) {
                // "notification" is the value of Context.NOTIFICATION_SERVICE.
                NotificationManager n = (NotificationManager) ctx.getSystemService("notification");
                n.cancel(PAPAYA_NOTIFICATIONS);
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in clearNotification");
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService("notification");
        // The no-argument Handler binds to the looper of the thread running onCreate.
        handler = new UpdateHandler();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearNotification(this);
        // exit turns messages already queued into no-ops. Nulling handler stops onPostExecute from
        // scheduling another check.
        handler.exit = true;
        handler = null;
    }
    
    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        // Every start command triggers an immediate request, even if one has just run.
        startUpdateTask();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    // =================================================
    // inner classes and methods
    private void startUpdateTask() {
        handler.sendMessage(handler.obtainMessage(MESSAGE_START));
    }
    
    private class UpdateHandler extends Handler {
        /**
         * Start time of the most recent request, in milliseconds, read by periodic messages.
         */
        long lastTime = 0;
        boolean exit = false;
        
        public void handleMessage(Message msg) {
            if (exit)
                return;
            switch (msg.what) {
            case MESSAGE_START:
                startUpdate();
                break;
            case MESSAGE_PEORIDICAL:
                // Example: with lastTime 1,000,000, a message at 1,500,000 is skipped and one at
                // 1,600,000 runs. A skipped message schedules nothing, so extra periodic chains
                // from repeated start commands die out here.
                if (lastTime + CHECK_INTERVAL <= System.currentTimeMillis())
                    startUpdate();
                break;
            default:
            }
        }
        
        public void startUpdate() {
            // Recorded when the request starts, not when it ends, so the interval is measured from
            // the start.
            lastTime = System.currentTimeMillis();
            AsyncTask<Void, Integer, JSONArray> task = new AsyncTask<Void, Integer, JSONArray>() {
                @Override
                protected JSONArray doInBackground(Void... params) {
                    int userid = -1;
                    try {
                        if (util.exist(RMS_USERID))
                            userid = LangUtils.intValue(util.loads(util.read(RMS_USERID)));
                        if (userid > 0) {
                            return new JSONArray(IOUtils.stringFromStream(new URL(PapayaConfig.DEFAULT_WEB_HOST
                                    + "notify?uid=" + userid).openStream()));
                        }
                    } catch (Exception e) {
                        LogUtils.w(e, "Failed in startUpdate.doInBackground");
                    }
                    return null;
                }
                
                protected void onPostExecute(JSONArray jo) {
                    if ((jo != null) && (jo.length() > 0)) {
                        // showNotification has an empty body, so a non-empty result leaves the
                        // current notification unchanged.
                        showNotification(NotifyingService.this, jo.optString(0), jo.optInt(1), jo.optString(2), jo.optString(3));
                    } else {
                        clearNotification(NotifyingService.this);
                    }
                    // the service may have been destroyed while the request was running
                    if (handler != null)
                        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_PEORIDICAL), CHECK_INTERVAL);
                }
            };
            
            task.execute();
        }
    }
}
