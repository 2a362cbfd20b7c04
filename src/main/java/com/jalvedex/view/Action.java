package com.jalvedex.view;

import android.graphics.drawable.Drawable;

/**
 * A menu or button action: its id, icon, label, whether it can be used, and data for its handler.
 */
public class Action<T> {
	public int id;
	public Drawable icon;
	public String label;
	/**
	 * New actions are enabled; data is for the handler to use.
	 */
	public boolean enabled = true;
	public T data;

	public Action(int id, Drawable icon, String label) {
		this.id = id;
		this.icon = icon;
		this.label = label;
	}
}
