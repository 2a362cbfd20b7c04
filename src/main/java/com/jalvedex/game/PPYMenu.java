package com.jalvedex.game;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * An options-menu item that a game script adds: title, icon, the script action it runs, and
 * sub-items with their own actions.
 */
public class PPYMenu {
	public final String title;
	public Bitmap icon;
	public ObjNative action;
	public final ArrayList<PPYMenu> subMenus = new ArrayList<PPYMenu>();

	public PPYMenu(String title) {
		this.title = title;
	}

	public void setAction(ObjNative action) {
		this.action = action;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * A sub-item gets a title and an action but no icon, and each call appends, even a duplicate
	 * title.
	 */
	public void addSubMenu(String title, ObjNative action) {
		PPYMenu sub = new PPYMenu(title);
		sub.setAction(action);
		subMenus.add(sub);
	}
}
