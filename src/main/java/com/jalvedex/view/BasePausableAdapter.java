package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * A BaseAdapter that holds back data set changes while paused and shows them on resume.
 */
public abstract class BasePausableAdapter extends BaseAdapter implements PausableAdapter {
	protected boolean paused;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// Resuming always notifies once, since changes made while paused were dropped, not queued.
		if (!paused) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// While paused the change is dropped; setPaused(false) sends one for all of them.
		if (!paused) {
			super.notifyDataSetChanged();
		}
	}
}
