package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

/**
 * A panel of the emoticons listed in the "ppy_emoticons" array; a touched one is reported to
 * the delegate with its index and text.
 */
public class EmoticonPanelView extends GridView {
	public interface Delegate {
		void onEmoticonSelected(EmoticonPanelView panelView, int index, String emoticonString);
	}

	private Delegate delegate;

	public EmoticonPanelView(Context context) {
		super(context);
		// getIdentifier gives 0 when the array is missing, and getStringArray then throws
		// Resources.NotFoundException.
		final String[] emoticons = context.getResources().getStringArray(
				context.getResources().getIdentifier("ppy_emoticons", "array", context.getPackageName()));
		setNumColumns(6);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoticons));
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (delegate != null) {
					// position indexes the same array the adapter shows, so the text matches the
					// touched cell.
					delegate.onEmoticonSelected(EmoticonPanelView.this, position, emoticons[position]);
				}
			}
		});
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
}
