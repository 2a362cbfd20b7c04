/*
 * Runs a background service that keeps a set of plugins ticking and works out, with other apps
 * sending the same group actions, which app runs each plugin group. A low-priority worker thread
 * ticks each active plugin with the milliseconds since its last wait began. For each inactive
 * plugin it sends an ordered broadcast carrying priority, version and last-resume timestamp. Other
 * apps' receivers either set the result code to failed or deactivate their own copy, and the local
 * result receiver activates the plugin only if the code stays OK. Screen-off pauses the loop, a
 * later start resumes it, and repeated idle wakes stop the service.
 */
package com.jalvedex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinPlugin;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PapayaService extends Service {
	/**
	 * Handles an activation request for a plugin group: it reads the sender's fields from the
	 * ordered broadcast's result extras and decides which side keeps the group.
	 */
	private class PPYPluginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// FIXME: here we received a broadcast from another app, or self.
			// plugin name, sender priority, sender packagename, sender
			// username, sender version, sender time stamp
			String receiveGroupName = groupManager
					.getGroupNameFromAction(intent.getAction());
			// getResultExtras(false) gives null instead of creating an empty bundle, so a
			// broadcast without the sender's extras is ignored.
			Bundle bundle = getResultExtras(false);
			if (bundle != null) {
				int senderPriority = bundle
						.getInt(PapayaService.BUNDLE_KEY_PRIORITY);
				String packageName = bundle
						.getString(PapayaService.BUNDLE_KEY_PACKAGENAME);
				String userName = bundle
						.getString(PapayaService.BUNDLE_KEY_USERNAME);

				String senderVersion = bundle
						.getString(PapayaService.BUNDLE_KEY_VERSION);
				String senderTimestamp = bundle
						.getString(PapayaService.BUNDLE_KEY_TIMESTAMP);
				int receiverVersion = getResultCode();

				PPYServicePlugin receiverPlugin = getPluginByGroup(receiveGroupName);
				// An ordered broadcast also reaches this app's own receiver, so the app's own
				// requests are recognised by package name and skipped, and the app does not
				// compete with itself.
				if (PapayaService.this.packageName.equals(packageName)) {
					LogUtils.e(
							"%s received broadcast send by self, ignore.",
							PapayaService.this.packageName);
				} else {
					int receiverPriority = groupManager
							.getPriority(receiverPlugin.getName());
					String receiverVersionString = receiverPlugin.getVersion();
					try {
						// Setting FAILED changes the code seen by later receivers and by the
						// sender's result receiver, which then leaves its plugin inactive.
						// Example: with equal versions, local priority 3 against sender priority 5
						// gives false, so a running local plugin is deactivated.
						if (comparePriority(receiverPriority,
								getLastTimestamp(), receiverVersionString,
								senderPriority, senderTimestamp,
								senderVersion)) {
							// the local plugin wins, tell the sender it failed
							setResultCode(BROADCAST_RESULT_FAILED);
						} else {
							// the sender wins, stop the local plugin
							if (receiverPlugin.isActive()) {
								deactivePlugin(receiverPlugin);
							}
						}
					} catch (ParseException e) {
						// A timestamp that cannot be parsed leaves both the result code and the
						// local plugin unchanged.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Gets the final outcome of this app's own activation broadcast, after every receiving app has
	 * had its turn.
	 */
	private class PPYResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receiverPluginGroup = groupManager
					.getGroupNameFromAction(intent.getAction());
			Bundle bundle = getResultExtras(false);
			if (bundle != null) {
				int receivePriority = bundle
						.getInt(PapayaService.BUNDLE_KEY_PRIORITY);
				String packageName = bundle
						.getString(PapayaService.BUNDLE_KEY_PACKAGENAME);
				String userName = bundle
						.getString(PapayaService.BUNDLE_KEY_USERNAME);
				String timeStamp = bundle
						.getString(PapayaService.BUNDLE_KEY_TIMESTAMP);
				int version = getResultCode();
				PPYServicePlugin receiverPlugin = getPluginByGroup(receiverPluginGroup);
				// The result code starts as OK in sendActivateBroadcast and is still OK here only
				// if no receiving app set FAILED.
				if (version == BROADCAST_RESULT_OK) {
					// no other app objected, so take over the plugin
					activePlugin(receiverPlugin);
				}
			}
		}
	}

	/**
	 * The ServiceThread object is itself the monitor that activePlugin, resumeProcessWatcher and
	 * onDestroy notify to cut a wait short.
	 */
	private class ServiceThread extends Thread {
		@Override
		public void run() {
			long sleepstart = System.currentTimeMillis();
			long sleepend = System.currentTimeMillis();
			try {
				while (true) {
					if (needquit) {
						break;
					}
					// While paused, the thread waits with no timeout until resumeProcessWatcher
					// notifies it; the screen-off receiver sets the flag.
					if (paused) {
						synchronized (this) {
							this.wait();
						}
					}
					for (PPYServicePlugin iPlugin : plugins) {
						synchronized (iPlugin) {
							if (iPlugin.isActive()) {
								// The tick argument is the time since the last wait began, so a
								// plugin sees about sleepLength, or less when a notify woke the
								// thread early.
								sleepend = System.currentTimeMillis();
								LogUtils.d("service TICKING: %s",
										iPlugin.getName());
								iPlugin.tick(sleepend - sleepstart);
							} else {
								LogUtils.d("TRY RUNNING: " + iPlugin.getName());
								// An inactive plugin is requested again on every pass, so the
								// negotiation repeats at each wake until this app wins.
								sendActivateBroadcast(iPlugin);
							}
						}
					}
					// sleepLength is 0 only before any activation or deactivation has computed it.
					if (sleepLength == 0) {
						calculateSleepLength();
					}
					sleepstart = System.currentTimeMillis();
					// A notify from activePlugin, resumeProcessWatcher or onDestroy ends this wait
					// early.
					synchronized (this) {
						this.wait(sleepLength);
					}
					// Checked after each wake; once the limit is passed it stops the service and
					// ends the loop.
					if (quitServiceWhenEnoughRetry()) {
						break;
					}
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Initial result code of an activation broadcast; a receiver whose plugin wins replaces it
	 * with BROADCAST_RESULT_FAILED.
	 */
	private static final int BROADCAST_RESULT_OK = 0;
	private static final int BROADCAST_RESULT_FAILED = 1;
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Upper bound on the loop's wait in milliseconds, and the value used when no plugin is active.
	 */
	private static final int MAX_SLEEP_LENGTH = 60 * 1000;
	private static final String BUNDLE_KEY_PRIORITY = "PRIORITY";
	private static final String BUNDLE_KEY_PACKAGENAME = "PACKAGENAME";
	private static final String BUNDLE_KEY_USERNAME = "USERNAME";
	private static final String BUNDLE_KEY_VERSION = "VERSION";
	private static final String BUNDLE_KEY_TIMESTAMP = "TIMESTAMP";
	/**
	 * Format of the timestamps exchanged in broadcasts; with one-second resolution, two resumes in
	 * the same second compare equal.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Required both when sending activation broadcasts and when registering the receivers for
	 * them.
	 */
	private static final String BROADCASTPERMISSION = "com.jalvedex.service.PERMISSION";

	/**
	 * Keyed by plugin name; onDestroy unregisters each entry.
	 */
	private Map<String, PPYPluginReceiver> receivers;

	private PPYResultReceiver resultReceiver;

	private String packageName;

	private String userName;

	private List<PPYServicePlugin> plugins;

	private PPYPluginGroupManager groupManager;

	private boolean paused = false;

	private BroadcastReceiver pauseReceiver;

    private boolean needquit = false;

    private int retryCount;

	private long sleepLength = 0L;

	private Thread serviceThread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Synchronized on the service so that activations and deactivations from receivers don't
	 * interleave. It recomputes the wait and wakes the loop, so the new plugin ticks without
	 * waiting out the old sleep.
	 */
	private synchronized void activePlugin(PPYServicePlugin plugin) {
		plugin.activate();
		calculateSleepLength();
		synchronized (serviceThread) {
			serviceThread.notify();
		}
	}

	private synchronized void deactivePlugin(PPYServicePlugin plugin) {
		plugin.deactivate();
		calculateSleepLength();
	}

	/**
	 * Returns true when the first (local) side outranks the second. A greater version string by
	 * String.compareTo decides first, then higher priority, then the later timestamp, and equal
	 * timestamps favour the second side. Versions are skipped if either is null. Example: versions
	 * 2.0 and 1.5 give true whatever the priorities.
	 */
	private static boolean comparePriority(int fPriority, String fTimestamp,
			String fVersion, int sPriority, String sTimestamp, String sVersion)
			throws ParseException {
		// return true if f > s
		if (fVersion != null && sVersion != null) {

			int ret = fVersion.compareTo(sVersion);
			if (ret > 0) {
				return true;
			} else if (ret < 0) {
				return false;
			}
		}
		if (fPriority < sPriority) {
			return false;
		} else if (fPriority > sPriority) {
			return true;
		} else {
			Date fDate = sdf.parse(fTimestamp);
			Date sDate = sdf.parse(sTimestamp);
			if (fDate.after(sDate)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean quitServiceWhenEnoughRetry() {
        if (hasPluginActived()) {
        	retryCount = 0;
        } else {
            retryCount++;
        }
        boolean needQuit = false;
        // The counter resets whenever a plugin is active, so with MAX_RETRY_COUNT 3 the fourth
        // idle wake in a row stops the service.
        if (retryCount > MAX_RETRY_COUNT) {
            stopSelf();
            needQuit = true;
        }
        return needQuit;
	}
	
	private boolean hasPluginActived() {
		for (PPYServicePlugin plugin : plugins) {
			synchronized (plugin) {
				if (plugin.isActive()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each start sends the install event again until the "uploaded" preference is set, and clears
	 * needquit. Only the first start builds the group manager, plugins, receivers and thread;
	 * later starts just resume a paused loop.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SharedPreferences prefs = getSharedPreferences("ppyinst", 0);
		boolean success = prefs.getBoolean("uploaded", false);
		if (!success) {
			PPYCheckinEventDB db = PPYCheckinEventDB.getDBInstance();
			db.sendInstallEvent();
		}
		ViewUtils.initialize();
		needquit = false;
		AppManager.initialize(Papaya.getApplicationContext());
		if (serviceThread == null) {
			groupManager = new PPYPluginGroupManager();
			initPlugins();
			initReceivers();
			packageName = getPackageName();
			// FIXME: get username
			userName = "demo_user";
			registerForSystemNotifacation();
			serviceThread = new ServiceThread();
			serviceThread.setPriority(Thread.MIN_PRIORITY);
			serviceThread.start();
		} else {
			resumeProcessWatcher();
		}
	}

	protected void resumeProcessWatcher() {
		paused = false;
		synchronized (serviceThread) {
			serviceThread.notify();
		}
	}

	protected void pauseProcessWatcher() {
		paused = true;
	}

	/**
	 * Takes the smallest sleep length among active plugins, capped at MAX_SLEEP_LENGTH. Example:
	 * active plugins wanting 15000 and 30000 give 15000, and none active gives 60000.
	 */
	public void calculateSleepLength() {
		sleepLength = MAX_SLEEP_LENGTH;
		synchronized (plugins) {
			for (PPYServicePlugin plugin : plugins) {
				if (plugin.isActive()) {
					if (sleepLength > plugin.getSleepLength()) {
						sleepLength = plugin.getSleepLength();
					}
				}
			}
		}
	}

	/**
	 * The bundle becomes the result extras that other apps' PPYPluginReceiver read, and
	 * resultReceiver gets the final code after all of them.
	 */
	public void sendActivateBroadcast(PPYServicePlugin plugin) {
		String action = groupManager.getActionString(plugin.getName());
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_PRIORITY,
				groupManager.getPriority(plugin.getName()));
		bundle.putString(BUNDLE_KEY_PACKAGENAME, packageName);
		bundle.putString(BUNDLE_KEY_USERNAME, userName);
		bundle.putString(BUNDLE_KEY_VERSION, plugin.getVersion());
		bundle.putString(BUNDLE_KEY_TIMESTAMP, getLastTimestamp());
		getApplicationContext().sendOrderedBroadcast(intent, BROADCASTPERMISSION,
				resultReceiver, null, BROADCAST_RESULT_OK, null, bundle);
	}

	/**
	 * Unregisters every receiver, sets needquit and wakes the loop so it exits at its next check.
	 * If any plugin is still active, the service is started again.
	 */
	@Override
	public void onDestroy() {
		if (receivers != null) {
			for (PPYPluginReceiver receiver : receivers.values()) {
				unregisterReceiver(receiver);
			}
			receivers = null;
			unregisterForSystemNotification();
		}
		needquit = true;
		if (serviceThread != null) {
			synchronized (serviceThread) {
				serviceThread.notify();
			}
			serviceThread = null;
		}
		if (hasPluginActived()) {
			startService(new Intent(getApplicationContext(), PapayaService.class));
		}
	}

	/**
	 * List order sets tick order and which plugin getPluginByGroup returns first.
	 */
	private void initPlugins() {
		plugins = new ArrayList<PPYServicePlugin>();
		if (PapayaConfig.ENABLE_NOTIFICATION) {
			new NotifyingPlugin(getApplicationContext());
		}
		CheckinPlugin cPlugin = new CheckinPlugin(getApplicationContext());
		plugins.add(cPlugin);
		OffLineNotificationPlugin offlinePlugin = new OffLineNotificationPlugin(
				getApplicationContext());
		plugins.add(offlinePlugin);

	}

	/**
	 * Registers one receiver per plugin for its group action, and only broadcasters holding
	 * BROADCASTPERMISSION can reach it.
	 */
	private void initReceivers() {
		resultReceiver = new PPYResultReceiver();
		receivers = new HashMap<String, PPYPluginReceiver>();
		for (PPYServicePlugin plugin : plugins) {
			String action = groupManager.getActionString(plugin.getName());
			PPYPluginReceiver iReceiver = new PPYPluginReceiver();
			IntentFilter filter = new IntentFilter(action);
			registerReceiver(iReceiver, filter, BROADCASTPERMISSION, null);
			receivers.put(plugin.getName(), iReceiver);
		}
	}

	/**
	 * Screen-off only pauses the loop; resuming happens through a later onStart.
	 */
	private void registerForSystemNotifacation() {
		pauseReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				pauseProcessWatcher();
			}

		};
		registerReceiver(pauseReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	private void unregisterForSystemNotification() {
		if (pauseReceiver != null) {
			unregisterReceiver(pauseReceiver);
		}
	}

	/**
	 * Returns the first plugin whose group name matches, or null when none does.
	 */
	private PPYServicePlugin getPluginByGroup(String groupName) {
		for (PPYServicePlugin plugin : plugins) {
			if (groupName.equals(groupManager.getGroupName(plugin.getName()))) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * The activity manager's last resume date, sent with activation requests and compared when
	 * priorities tie.
	 */
	private String getLastTimestamp() {
		return sdf.format(PPYActivityManager.getLastResumeDate());
	}

	/**
	 * Starts itself so the service is in the started state and onStart runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Intent startIntent = new Intent(getApplicationContext(), getClass());
		startService(startIntent);
	}
}
