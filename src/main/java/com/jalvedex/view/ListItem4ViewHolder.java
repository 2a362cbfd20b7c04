/*
 * Holds the four named child views of a list row, looked up once by name through ViewUtils.find; a
 * child of another type throws ClassCastException in the casts.
 */
package com.jalvedex.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

public class ListItem4ViewHolder {
	public CardImageView imageView;
	public TextView titleView;
	public TextView subtitleView;
	public ImageButton accessoryView;	
	public ListItem4ViewHolder(View v) {
		imageView = (CardImageView)ViewUtils.find(v, "image");
		titleView = (TextView)ViewUtils.find(v, "title");
		subtitleView = (TextView)ViewUtils.find(v, "subtitle");
		accessoryView = (ImageButton)ViewUtils.find(v, "accessory");
	}
}
