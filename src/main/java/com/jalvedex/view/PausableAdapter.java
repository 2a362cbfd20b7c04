/*
 * Contract for adapters that can be paused and resumed, with a query for the current state.
 */
package com.jalvedex.view;

public interface PausableAdapter {
	public void setPaused(boolean paused);
	public boolean isPaused();
}
