package com.jalvedex.chat;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.ViewUtils;

/**
 * The "friends://" screen: the card list sections in an ExpandableListView run by
 * FriendsAdapter.
 */
public class FriendsActivity extends TitleActivity {
	private FriendsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpandableListView list = (ExpandableListView) ViewUtils.find(this, "friends_list");
		adapter = new FriendsAdapter(this);
		list.setAdapter(adapter);
		// The adapter also handles the child clicks.
		list.setOnChildClickListener(adapter);
	}

	@Override
	protected int myLayout() {
		return RR.layoutID("friends");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unpaused only after super.onResume.
		adapter.setPaused(false);
	}

	@Override
	protected void onPause() {
		// Paused before super.onPause, so the adapter is paused for the whole time the screen is
		// away.
		adapter.setPaused(true);
		super.onPause();
	}
}
