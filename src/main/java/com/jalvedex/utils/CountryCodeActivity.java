package com.jalvedex.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.base.TitleActivity;

/**
 * Picks a country and its dialing code from the "ppy_country_codes" array ("name|code" items).
 * The result carries "country" and "ccode", and the "action" it was started with.
 */
public class CountryCodeActivity extends TitleActivity implements AdapterView.OnItemClickListener {
	private String[] entries;

	@Override
	protected View createContentView(Bundle savedState) {
		// The array is looked up by name at run time. If it is missing, getIdentifier gives 0 and
		// getStringArray throws.
		entries = getResources().getStringArray(getResources().getIdentifier("ppy_country_codes", "array", getPackageName()));
		String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// split takes a regex, so the '|' must be escaped. An item without '|' makes parts[1]
			// throw.
			String[] parts = entries[i].split("\\|");
			labels[i] = parts[0] + " (+" + parts[1] + ")";
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		return list;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes entries directly because labels were built in the same order.
		String[] parts = entries[position].split("\\|");
		setResult(RESULT_OK, new Intent().putExtra("country", parts[0]).putExtra("ccode", parts[1])
				.putExtra("action", getIntent().getStringExtra("action")));
		finish();
	}
}
