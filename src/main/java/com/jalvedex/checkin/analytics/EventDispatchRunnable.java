/*
 * Adapts an EventDispatcher to Runnable so a Handler can post it; run calls dispatch.
 */
package com.jalvedex.checkin.analytics;

public class EventDispatchRunnable implements Runnable {

	EventDispatcher dispatcher;
	
	public EventDispatchRunnable(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void run() {
		dispatcher.dispatch();
	}
}
