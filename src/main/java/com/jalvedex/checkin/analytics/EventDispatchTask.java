/*
 * Sends a batch of check-in events over HTTP in up to five passes, and deletes each event the
 * server acknowledges from both its own list and the event database. run marks itself as the
 * dispatcher thread's current task. Before each pass it waits a randomized backoff if the thread's
 * last status code was 500 or 503, then calls dispatchSomePendingEvents. It shares retryInterval,
 * lastStatusCode and dispatcherIsBusy with EventDispatcherThread and clears the busy flag when
 * done.
 */
package com.jalvedex.checkin.analytics;

import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.db.PPYCheckinEventDB.CheckinEvent;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.ParseException;

public class EventDispatchTask implements Runnable {

	EventDispatcherThread dispatcherThread;

	private final LinkedList<CheckinEvent> events = new LinkedList<CheckinEvent>();

	public EventDispatchTask(EventDispatcherThread dispatcherThread,
			CheckinEvent[] events) {
		this.dispatcherThread = dispatcherThread;
		Collections.addAll(this.events, events);
	}

	public void run() {
		dispatcherThread.currentTask = this;
		// Passes stop early when every event is sent, when the sleep is interrupted or when a send
		// throws; events left unsent are not deleted from the database.
		for (int i = 0; i < 5; i++) {
			if (events.size() <= 0) {
				break;
			}
			try {
				long jitter = 0;
				if (dispatcherThread.lastStatusCode == 500
						|| dispatcherThread.lastStatusCode == 503) {
					// Example: retryInterval 2 gives a wait in [0, 2) seconds and doubles the
					// interval to 4; doubling stops once it reaches 256, and any other status
					// resets it to 2 with no wait.
					jitter = (long) (Math.random() * dispatcherThread.retryInterval);

					if (dispatcherThread.retryInterval < 256)
						dispatcherThread.retryInterval = dispatcherThread.retryInterval * 2;
				} else
					dispatcherThread.retryInterval = 2L;

				Thread.sleep(jitter * 1000);
			}

			catch (InterruptedException e) {
				break;
			}

			try {
				dispatchSomePendingEvents();
			} catch (IOException e) {
				break;
			} catch (HttpException e) {
				break;
			}

		}
		dispatcherThread.dispatcherIsBusy = false;
		dispatcherThread.currentTask = null;
	}

	@SuppressWarnings("deprecation")
	private void dispatchSomePendingEvents() throws IOException, ParseException,
			HttpException {
		for (int i = 0; i < events.size(); i++) {
			CheckinEvent event = (CheckinEvent) events.get(i);
			URL url = new URL(PPYCheckinEventDB.event_address);

			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn
					.getOutputStream());
			wr.write(event.getRequestParam());
			wr.flush();
			wr.close();
			String rspsCode = IOUtils.stringFromStream(conn.getInputStream());
			LogUtils.i("response:%s", rspsCode);
			// Only a body of exactly "1" counts as an acknowledgement; after the removal, i--
			// keeps the index on the element that shifted into slot i.
			if ("1".equals(rspsCode)) {
				this.events.remove(i);
				i--;
				PPYCheckinEventDB.getDBInstance().deleteEvent(event);
			}
		}

	}

}
