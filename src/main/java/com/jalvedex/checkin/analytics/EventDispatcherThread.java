package com.jalvedex.checkin.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalvedex.db.PPYCheckinEventDB;

/**
 * The worker thread that sends check-in events, one EventDispatchTask at a time.
 */
public class EventDispatcherThread extends HandlerThread {
	/**
	 * Volatile, since these are set on this thread and read from others.
	 */
	volatile boolean dispatcherIsBusy;
	volatile EventDispatchTask currentTask;
	volatile int lastStatusCode;
	volatile long retryInterval = 2;
	private Handler handler;

	public EventDispatcherThread(String name) {
		super(name);
	}

	public void dispatchEvents(PPYCheckinEventDB.CheckinEvent[] events) {
		// The handler is made on the first call; getLooper returns null while the thread is not
		// started, so start must come first.
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		// Tasks run one after another on this thread's looper.
		handler.post(new EventDispatchTask(this, events));
	}
}
