/*
 * On each broadcast it receives, it sets up PapayaConfig with the given context and then starts
 * PapayaService.
 */
package com.jalvedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.base.PapayaConfig;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PapayaConfig.setup(context);
        context.startService(new Intent(context, PapayaService.class));
    }
}
