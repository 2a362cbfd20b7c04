/*
 * AsyncTask base that runs prepare then compute off the UI thread and hands the result to a weakly
 * held listener on the UI thread. When a TaskQueue has been set, the task takes part in that
 * queue's runningTasks and pendingTasks lists: on finishing or being cancelled it removes itself
 * and starts the oldest pending task. setQueue must therefore be called before execution for this
 * bookkeeping to happen.
 */
package com.jalvedex.offer.net;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ManagedTask extends AsyncTask<Object, Integer, Object> {

	public static interface Listener {

		public void onResult(ManagedTask request, Object value);

	}

	/**
	 * Held weakly so a queued task does not keep its listener alive; if the listener has been
	 * collected, the result is dropped.
	 */
	protected WeakReference<Listener> listener;
	protected String urlString;
	private TaskQueue queue;

	public ManagedTask(Listener listener, String urlString) {
		this.listener = new WeakReference<Listener>(listener);
		this.urlString = urlString;
	}

	/**
	 * Any exception from prepare or compute becomes a null result, so listeners must read null as
	 * failure.
	 */
	private Object runInBackground() {
		Object ret = null;
		try {
			prepare();
			ret = compute();
		} catch (Exception e) {
		}
		return ret;
	}

	public final void setQueue(TaskQueue queue) {
		this.queue = queue;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runInBackground();
	}

	protected abstract Object compute();

	protected void prepare() {
	}

	@Override
	protected void onCancelled() {
		if (queue != null) {
			// The task may sit in either list, depending on whether it had already started.
			if (!queue.runningTasks.remove(this) && !queue.pendingTasks.remove(this)) {
				Object[] logArgs = { this, queue.pendingTasks.size() };
			}
			// start the next pending task if there is a free slot
			if (queue.runningTasks.size() < queue.maxThreads && queue.pendingTasks.size() > 0) {
				ManagedTask next = (ManagedTask) queue.pendingTasks.remove(0);
				queue.runningTasks.add(next);
				next.execute(new Void[0]);
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		try {
			if (queue != null) {
				if (!queue.runningTasks.remove(this)) {
					Object[] logArgs = { this, queue.runningTasks.size() };
				}
				// This task's slot is now free, so the oldest pending task moves to running and
				// starts at once.
				if (!queue.pendingTasks.isEmpty()) {
					ManagedTask next = (ManagedTask) queue.pendingTasks.remove(0);
					queue.runningTasks.add(next);
					next.execute(new Void[0]);
				}
			}
			// A cancelled task still frees its queue slot above but never reports to the listener.
			if (!isCancelled()) {
				Listener listener = this.listener.get();
				if (listener != null) {
					listener.onResult(this, result);
				}
			}
		} catch (Exception e) {
			OfferListCallback.logError("failed to post execute, %s", e);
		}
	}

	public final void setUrl(String urlString) {
		this.urlString = urlString;
	}

}
