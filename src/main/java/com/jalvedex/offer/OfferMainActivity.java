/*
 * Hosts the offer wall as a tab container with three child activities: an app list
 * (OfferListActivity with type 0), the SR offer list, and a status list (OfferListActivity with
 * type 2). The user id from the launching intent is copied into each tab's intent, so every child
 * works for the same user. The activity closes itself at once if the SDK has no configuration.
 * When it is destroyed, it disposes the shared ApiClient and clears the SDK's enabled flags.
 */
package com.jalvedex.offer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.DialogHelper;
import com.jalvedex.offer.net.Messages;
import com.jalvedex.offer.net.OffersSdk;
import com.jalvedex.offer.net.OfferListCallback;

/**
 * 主Activity，含有3个tab，分别显示应用、任务和任务状态
 */
public class OfferMainActivity extends TabActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a config from PPYOffers.initWithConfig nothing can load, so the activity
        // finishes; super.onCreate has already run, as Android requires before finish.
        if (OffersSdk.config == null) {
            finish();
            return;
        }
        // May be null; it is forwarded unchanged to every tab.
        String userId = getIntent().getStringExtra("user_id");
        //设置title
        this.setTitle(Messages.getString("OfferMainActivity.title_activity_papaya_offer"));

        Intent intent;
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;

        //应用列表
        intent = new Intent(this, OfferListActivity.class)
        .putExtra("type", 0)
        .putExtra("user_id", userId);
        // Tab tags are tab1, tab3 and tab4; the tabs appear in the order they are added.
        spec = tabHost.newTabSpec("tab1")
        .setIndicator(Messages.getString("OfferMainActivity.title_tab_app"),
                DialogHelper.loadDrawable("app.png"))
                .setContent(intent);
        tabHost.addTab(spec);

        //SR任务列表
        intent = new Intent(this, SROfferListActivity.class)
        .putExtra("user_id", userId);
        spec = tabHost.newTabSpec("tab3")
        .setIndicator(Messages.getString("OfferMainActivity.title_tab_offer"),
                DialogHelper.loadDrawable("offer.png"))
                .setContent(intent);
        tabHost.addTab(spec);

        //任务状态查询
        intent = new Intent(this, OfferListActivity.class)
        .putExtra("type", 2)
        .putExtra("user_id", userId);
        spec = tabHost.newTabSpec("tab4")
        .setIndicator(Messages.getString("OfferMainActivity.title_tab_status"),
                DialogHelper.loadDrawable("status.png"))
                .setContent(intent);
        tabHost.addTab(spec);

        DialogHelper.prepareActivity(this);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try {
            // Releases the shared client and empties OffersSdk.enabledFlags when the wall closes;
            // any exception is only logged, so destruction is not interrupted.
            ApiClient.getInstance().dispose();
            OffersSdk.enabledFlags.clear();
        } catch (Exception err) {
            OfferListCallback.logError("Failed to destroy main activity, %s", err);
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Dialogs opened through DialogHelper are dismissed whenever the wall leaves the screen.
        DialogHelper.dismissAllDialogs();
    }

}
