package com.jalvedex.utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.PPYActivityManager;

/**
 * Picks a country and its dialing code from the "ppy_country_codes" array ("name|code" items).
 * The result carries "country" and "ccode", and the "action" it was started with.
 */
public class CountryCodeActivity extends ListActivity {
	private String[] entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPYActivityManager.onCreated(this);
		entries = getResources().getStringArray(
				getResources().getIdentifier("ppy_country_codes", "array", getPackageName()));
		String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] parts = entries[i].split("\\|");
			labels[i] = parts[0] + " (+" + parts[1] + ")";
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] parts = entries[position].split("\\|");
		setResult(RESULT_OK, new Intent().putExtra("country", parts[0]).putExtra("ccode", parts[1])
				.putExtra("action", getIntent().getStringExtra("action")));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PPYActivityManager.onResumed(this);
	}

	@Override
	protected void onPause() {
		PPYActivityManager.onPaused(this);
		super.onPause();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		PPYActivityManager.onDestroyed(this);
		super.onDestroy();
	}
}
