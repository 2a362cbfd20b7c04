/*
 * Handles a tap on a notification's pending intent by reading its child URL extra. If an
 * EntryActivity is already open, the URL is opened as a link. Otherwise EntryActivity is started
 * with the same extra.
 */
package com.jalvedex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;

public class ClickService extends Service {
    public static final String EXTRA_CHILD_URL = "child_url";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        // stopSelf only requests the stop, and the rest of this onStart still runs. The intent
        // must not be null, or reading the extra throws.
        stopSelf();
        String childUrl = intent.getStringExtra(EXTRA_CHILD_URL);
        EntryActivity activity = PPYActivityManager.findActivity(EntryActivity.class);
        if (activity != null) {
            PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), childUrl);
        } else {
            PPYActivityManager.startActivity(Papaya.getApplicationContext(),
                    new Intent(ClickService.this, EntryActivity.class).putExtra(EXTRA_CHILD_URL, childUrl));
        }
    }
}
