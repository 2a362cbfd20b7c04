/*
 * A process-wide, lazily created dispatcher that periodically hands pending check-in events to a
 * background EventDispatcherThread. start stores the database, replaces any earlier thread and
 * posts dispatchRunner to a main-looper Handler after dispatchPeriod seconds. Each run calls
 * dispatch, which reschedules the next run. When the database yields no events, powerSaveMode ends
 * the cycle until resetPowerSaveMode posts again.
 */
package com.jalvedex.checkin.analytics;

import android.content.Context;
import android.os.Handler;

import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.db.PPYCheckinEventDB.CheckinEvent;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

public class EventDispatcher {

	private static EventDispatcher instance;
	private EventDispatchRunnable dispatchRunner = new EventDispatchRunnable(
			this);
	private EventDispatcherThread dispatcherThread;
	private boolean powerSaveMode;
	private int dispatchPeriod;
	public PPYCheckinEventDB eventdb;
	public Handler handler;

	private EventDispatcher() {
	}

	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	/**
	 * Stops any earlier looper thread, and the existing handler's queued dispatches, before
	 * starting a new one; the handler is reused.
	 */
	public void start(int interval, Context appContext, PPYCheckinEventDB db) {
		this.eventdb = db;
		// stop runs first so that the old looper is quit and its queued runs are removed before
		// the new thread replaces it.
		stop();
		this.dispatcherThread = new EventDispatcherThread("DT");
		this.dispatcherThread.start();
		// The handler must exist before setDispatchPeriod, which posts through it.
		if (this.handler == null)
			this.handler = new Handler(appContext.getMainLooper());
		this.setDispatchPeriod(interval);
	}

	public void stop() {
		try {
			if (this.handler != null)
				this.cancelPendingDispathes();
			if ((dispatcherThread != null)
					&& (dispatcherThread.getLooper() != null)) {
				try {
					dispatcherThread.getLooper().quit();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				dispatcherThread = null;
			}
		} catch (Exception e) {
			LogUtils.e("Failed to stop dispatcher: " + e);
		}
	}

	public void setDispatchPeriod(int newDispatchPeriod) {
		int oldDispatchPeriod = this.dispatchPeriod;
		this.dispatchPeriod = newDispatchPeriod;
		// Both branches reschedule, but only a previously positive period cancels the run already
		// posted, so the first call after construction cancels nothing.
		if (oldDispatchPeriod <= 0)
			this.maybeScheduleNextDispatch();
		else if (oldDispatchPeriod > 0) {
			this.cancelPendingDispathes();
			this.maybeScheduleNextDispatch();
		}
	}

	private void maybeScheduleNextDispatch() {
		// A negative period posts nothing, which halts dispatching; for example, a period of 30
		// posts the runner 30000 ms later.
		if (this.dispatchPeriod >= 0) {
			boolean ok = this.handler.postDelayed(this.dispatchRunner,
					this.dispatchPeriod * 1000);
			if (!ok)
				;
		}
	}

	private void cancelPendingDispathes() {
		this.handler.removeCallbacks(this.dispatchRunner);
	}

	/**
	 * Requires start to have set dispatcherThread and eventdb. A busy or offline cycle only
	 * reschedules; otherwise up to 1000 events are handed off, the thread is marked busy and the
	 * next run is posted.
	 */
	public boolean dispatch() {
		boolean dispatched = false;
		if (this.dispatcherThread.dispatcherIsBusy)
			this.maybeScheduleNextDispatch();
		else if (!SysUtils.isNetworkAvailable())
			this.maybeScheduleNextDispatch();
		else {
			CheckinEvent[] events = this.eventdb.pickEvents(1000);
			if (events.length > 0) {
				this.dispatcherThread.dispatchEvents(events);
				this.dispatcherThread.dispatcherIsBusy = true;
				this.maybeScheduleNextDispatch();
				dispatched = true;
			} else {
				powerSaveMode = true;
			}
		}
		return dispatched;
	}

	void dispatchFinished() {
		this.dispatcherThread.dispatcherIsBusy = false;
	}

	public void resetPowerSaveMode() {
		if (this.powerSaveMode) {
			this.powerSaveMode = false;
			this.maybeScheduleNextDispatch();
		}
	}
}
