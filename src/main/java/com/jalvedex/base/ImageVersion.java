/*
 * Caches a version number for each image, keyed by type and id, and fetches missing ones from the
 * server in small batches. getVersion returns a cached value or -1 and queues a request. poll, at
 * most once per INTERVAL, moves queued requests into sent, keeping no more than REQUEST_SIZE
 * outstanding, and sends each one. A cmd 24 response drops the request from both lists, stores the
 * version and notifies delegates registered for that type and id; on connection loss, outstanding
 * requests return to the queue.
 */
package com.jalvedex.base;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.WeakListMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ImageVersion implements PotpConnectionDelegate, CmdHandler, MainThreadCallback {
	public static final int TYPE_CHAT_GROUP = 4;
	public static final int TYPE_AVATAR = 2;
	
	private static final int REQUEST_SIZE = 10;
	private static final int INTERVAL = 2000;
	
	// type -> id -> version
	private SparseArray<SparseIntArray> typeVersions = new SparseArray<SparseIntArray>();
	// type -> id -> delegates
	private SparseArray<WeakListMap<Integer, Delegate>> delegates = new SparseArray<WeakListMap<Integer, Delegate>>();
	
	private ArrayList<Request> sent = new ArrayList<ImageVersion.Request>(REQUEST_SIZE);
	private LinkedList<Request> queue = new LinkedList<ImageVersion.Request>();
	
	private long lastPollTime;
	
	/**
	 * Without Papaya.papaya no responses arrive, so versions change only through putVersion.
	 */
	public ImageVersion() {
		if (Papaya.papaya != null) {
			Papaya.papaya.addConnectionDelegate(this);
			Papaya.papaya.registerCmds(this, 24);
		} else {
			LogUtils.e("Papaya.papaya is null");
		}
	}
	
	public void poll() {
		if (System.currentTimeMillis() - lastPollTime > INTERVAL) {
			// Set before the runnable runs, so throttling counts from this call even when nothing
			// ends up sent.
			lastPollTime = System.currentTimeMillis();
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					if (Papaya.getSession().isLoggedIn()) {
						// Example: 7 sent and 5 queued gives a gap of 3, so the first three queued
						// requests are sent; when logged out the queue waits for a later poll.
						int gap = REQUEST_SIZE - sent.size();
						if (gap > 0 && !queue.isEmpty()) {
							gap = Math.min(gap, queue.size());
							for (int i = 0; i < gap; i++) {
								Request r = queue.removeFirst();
								sent.add(r);
								Papaya.send(321, r.type, r.id);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns -1 both while a request is pending and when the version is unknown; only the unknown
	 * case adds a request.
	 */
	public int getVersion(int type, int id) {
		if (findRequest(sent, type, id) == -1 && findRequest(queue, type, id) == -1) {
			SparseIntArray versions = typeVersions.get(type);
			int v = versions != null ? versions.get(id, -1) : -1;
			if (v == -1) {
				addRequest(type, id);
			}
			return v;
		}
		return -1;
	}
	
	public void putVersion(int type, int id, int version) {
		SparseIntArray versions = typeVersions.get(type);
		if (versions == null) {
			versions = new SparseIntArray();
			typeVersions.put(type, versions);
		}
		versions.put(id, version);
	}
	
	@Override
	public void handleServerResponse(Vector<Object> data) {
		// Reads cmd, type, id and version from positions 0 to 3; removing the request from sent
		// frees a slot for the next poll.
		int cmd = LangUtils.sgetInt(data, 0);
		if (cmd == 24) {
			int type = LangUtils.sgetInt(data, 1);
			int id = LangUtils.sgetInt(data, 2);
			int version = LangUtils.sgetInt(data, 3);
			
			removeRequest(sent, type, id);
			removeRequest(queue, type, id);
			
			putVersion(type, id, version);
			fireUpdate(type, id, version);
		} else {
			LogUtils.e("unknown cmd: " + cmd);
		}
	}
	
	/**
	 * Clears requests and delegates but keeps cached versions.
	 */
	public void close() {
		if (Papaya.papaya != null) {
			Papaya.papaya.removeConnectionDelegate(this);
			Papaya.papaya.unregisterCmd(this, 24);
			sent.clear();
			queue.clear();
			delegates.clear();
		}
	}
	
	@Override
	public void onConnectionEstablished() {
		// do nothing
	}
	
	@Override
	public void onConnectionLost() {
		// Outstanding requests go to the back of the queue and are resent by a later poll.
		queue.addAll(sent);
		sent.clear();
	}
	
	public void addDelegate(Delegate d, int type, int id) {
		WeakListMap<Integer, Delegate> map = delegates.get(type);
		if (map == null) {
			map = new WeakListMap<Integer, Delegate>();
			delegates.put(type, map);
		}
		map.put(id, d);
	}
	
	public void removeDelegate(Delegate d, int type, int id) {
		WeakListMap<Integer, Delegate> map = delegates.get(type);
		if (map != null) {
			map.remove(id, d);
		}
	}
	
	private void addRequest(int type, int id) {
		if (findRequest(sent, type, id) == -1) {
			int idx = findRequest(queue, type, id);
			if (idx != -1) {
				// queue it again at the front
				queue.addFirst(queue.get(idx));
			} else {
				queue.add(new Request(type, id));
			}
		}
	}
	
	private int findRequest(List<Request> list, int type, int id) {
		for (int i = 0; i < list.size(); i++) {
			Request r = list.get(i);
			if (r.type == type && r.id == id) {
				return i;
			}
		}
		return -1;
	}
	
	private void removeRequest(List<Request> list, int type, int id) {
		int idx = findRequest(list, type, id);
		if (idx != -1) {
			list.remove(idx);
		}
	}
	
	private void fireUpdate(int type, int id, int version) {
		WeakListMap<Integer, Delegate> map = delegates.get(type);
		if (map != null) {
			WeakArrayList<ImageVersion.Delegate> list = map.getList(id);
			if (list != null) {
				list.trimGarbage();
				// Delegates returning true, and cleared entries, are removed during the walk.
				for (Iterator<Delegate> iterator = list.iterator(); iterator.hasNext();) {
					Delegate d = iterator.next();
					if (d == null || d.onImageUpdated(type, id, version)) {
						iterator.remove();
					}
				}
			}
		}
	}
	
	private static final class Request {
		int type;
		int id;
		private Request(int type, int id) {
			this.type = type;
			this.id = id;
		}
	}
	
	public interface Delegate {
		/**
		 * @return true if listener want to be removed from list
		 */
		boolean onImageUpdated(int type, int id, int version);
	}
}
