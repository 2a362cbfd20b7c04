/*
 * Runs one background thread that owns the server connection. run loads core data, connects and
 * logs in, then loops roughly every 50 ms: it handles at most one received message per pass, ticks
 * the game engine and polls the web and image caches. Each message is a Vector whose first element
 * is an integer command; handleCommand gives it to the handler registered for that command, or to
 * a built-in switch when none is registered. send wraps a command and its arguments into a Vector
 * for the connector. Connection state changes come in through onConnectionStateUpdated and are
 * passed on to registered PotpConnectionDelegate listeners. Handlers marked MainThreadCallback are
 * run through ViewUtils.runInHandlerThread, and all others are called directly on this thread.
 */
package com.jalvedex.base;

import android.graphics.Paint;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameEngine;
import com.jalvedex.net.vConnector;
import com.jalvedex.service.NotifyingService;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.util;
import com.jalvedex.web.PotpPhotoUploadHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {
	public static final String RMS_LOGIN = "papayaaccount1";
	public static final String RMS_MYFACE = "papayamyface";
	public static final String RMS_CONTACT = "papayacontact1";
	public static final String RMS_ENTERED = "papayaentered1";
	public static final String RMS_GAME_VERSION = "papayagameversion";
	public static final String RMS_IM = "papayaim1";
	public static final String RMS_FACT = "papayafact";
	public static final String RMS_REGISTER = "papayaregister";
	public static final String RMS_ORDER = "papayacontactorder";
	public static final String RMS_GAME_GUIDE = "papayagameguide";
	public static final String RMS_CHATGROUP_CACHE = "papayachatgroupcache";
	public static final String RMS_PRESS_MENU_CNT = "rmspressmenucnt";

	public static final int serverport = 1237;

	public static final String[] FONT_TAGS = new String[] { "(~", "~)" };
	public static final String[] IMG_TAGS = new String[] { "[~", "~]" };

	public vConnector con;
	public boolean paused = false;

	public String funnyfact;

	public int gender = -1;
	public String bday = null;

	Vector homegame = new Vector();
	Vector games = new Vector();
	

	String host = PapayaConfig.DEFAULT_HOST;

	String pport = "";
	long gametime = 0;
	/**
	 * -3 marks no active room; checkgametime restores it after reporting.
	 */
	int gameroomid = -3;

	static int tick = 0;

	public GameEngine engine = null;

	/**
	 * One handler per command id; guarded by locking on the map itself because other threads
	 * register and remove handlers.
	 */
	private final HashMap<Integer, CmdHandler> cmdHandlerMap = new HashMap<Integer, CmdHandler>(100);
	/**
	 * get(i) can return null, so each loop over this list checks for null.
	 */
	private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);

	/**
	 * Starts with the localized default fact, replaced by the first element of the stored Vector;
	 * a stored value that fails to decode yields an empty string.
	 */
	public PapayaThread() {
		funnyfact = Papaya.getString(RR.stringID("base_fpapaya"));
		if (util.exist(RMS_FACT)) {
			byte[] d = util.read(RMS_FACT);
			if (d != null) {
				try {
					Vector v = (Vector) util.loads(d);
					funnyfact = (String) v.elementAt(0);
				} catch (Exception e) {
					funnyfact = "";
				}
			}
		}
	}

	/**
	 * Fires once 15000 ms have passed since gametime was set, e.g. gametime 10000 and now 25000
	 * gives 15000, which sends command 36 with the room id and clears both fields.
	 */
	void checkgametime() {
		if ((gametime != 0) && ((System.currentTimeMillis() - gametime) >= 15000)) {
			gametime = 0;
			send(36, Integer.valueOf(gameroomid));
			gameroomid = -3;
		}
	}

	/**
	 * Null is ignored and an already-present delegate is not added twice.
	 */
	public void addConnectionDelegate(PotpConnectionDelegate dlg) {
		if (dlg != null) {
			synchronized (connectionDelegates) {
				if (!connectionDelegates.contains(dlg)) {
					connectionDelegates.add(dlg);
				}
			}
		}
	}

	public void removeConnectionDelegate(PotpConnectionDelegate dlg) {
		if (dlg != null) {
			synchronized (connectionDelegates) {
				connectionDelegates.remove(dlg);
			}
		}
	}

	/**
	 * Makes a single attempt with a fresh connector, replacing con; state 2 means connected, the
	 * same state onConnectionStateUpdated treats as established.
	 */
	boolean connect() {
		PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT);

		for (int i = 0; i < 1; i++) {
			con = vConnector.getConnecter(0, this);
			con.connect(host, serverport);
			if (con.state() == 2)
				break;
		}
	
		PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT);
		return (con.state() == 2);
	}

	// splits off 512-byte chunks and sends them; returns the remaining tail
	byte[] sendlarge(byte[] d) {
		final int max_size = 512;
		int off = 0;

		// E.g. 1300 bytes sends chunks 0-511 and 512-1023 as command 20 and returns a 276-byte
		// tail; 1024 bytes sends one chunk and returns 512 bytes; 512 or fewer returns the same
		// array without sending.
		while (d.length - off > max_size) {
			byte[] b = new byte[max_size];
			System.arraycopy(d, off, b, 0, max_size);

			off += max_size;
			send(20, new Object[] { b });

		}
		if (off != 0) {
			byte[] t = new byte[d.length - off];
			System.arraycopy(d, off, t, 0, d.length - off);
			return t;
		} else {
			return d;
		}
	}

	public boolean needquit = false;

	/**
	 * Reads at most one message per call; a null read or a null decode just returns, and any
	 * exception is logged so the run loop keeps going.
	 */
	private void process_commands() throws Exception {
		try {
			if (needquit) {
				return;
			}
			byte[] d = con.recv();
			if (d == null) {
				return;
			}

			Vector s = (Vector) util.loads(d);
			if (s == null) {
				return;
			}
			handleCommand(s);
		} catch (Exception e) {
			LogUtils.e(e, "Error in process_commands");
		}
	}

	private void handleCommand(final Vector s) {
		final int cmd = ((Integer) s.elementAt(0)).intValue();
		CmdHandler handler;
		synchronized (cmdHandlerMap) {
			handler = cmdHandlerMap.get(cmd);
		}
		// A registered handler takes precedence, so the built-in case for that command never runs.
		if (handler != null) {
			if (handler instanceof MainThreadCallback) {
				final CmdHandler tmp = handler;
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						tmp.handleServerResponse(s);
					}
				});
			} else {
				handler.handleServerResponse(s);
			}
		} else {
			try {
				switch (((Integer) s.elementAt(0)).intValue()) {
				// Compressed envelope: element 1 gives the type and only 1 (zlib) is handled; the
				// bytes in element 2 are inflated, decoded and dispatched again, so the inner
				// message can be any command, registered ones included.
				case 1000: {
					int t = LangUtils.intValue(s.get(1));
					if (t == 1) {
						byte[] d = (byte[]) s.get(2);
						byte[] result = IOUtils.decompressZlib(new ByteArrayInputStream(d));
						if (result != null) {
							handleCommand((Vector) util.loads(result));
						} else {
							LogUtils.w("failed to decompress %s", s);
						}
					} else {
						LogUtils.w("unknown compress type %d", t);
					}
				}
					break;
				case 36:
					// The fact is updated in memory even when empty, but only a non-empty fact is
					// written to storage.
					funnyfact = (String) s.elementAt(1);
					if (LangUtils.isNotEmpty(funnyfact)) {
						Vector v = new Vector();
						v.add(funnyfact);
						util.write(PapayaThread.RMS_FACT, util.dumps(v));
					}
					break;
				case 201:
					// Server redirect: close the old connection, ignoring errors, then reconnect
					// to the new host and log in only if that works; on failure the run loop sees
					// the lost state on its next pass.
					host = (String) s.elementAt(1);
					try {
						con.close();
					} catch (Exception e) {
					}
					if (connect()) {
						Papaya.getSession().login();
					}
					break;
				case 602:
					Papaya.appUrlInfo.put(LangUtils.sgetInt(s, 1), (String) LangUtils.sget(s, 2));
					Papaya.appUrlInfo.fireDataStateChanged();
					break;
				case 71:
					// Element 1 picks success (above 0) or failure. Element 2 is either a number
					// passed on as is, or a string split on "-", e.g. "12-3" gives 12 and 3. pid
					// is read from element 3 only when the Vector holds more than four elements.
					final int hashCode = LangUtils.sgetInt(s, 1);
					Object state = LangUtils.sget(s, 2);
					if (state instanceof Number) {
						final int pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
						if (hashCode > 0) {
							final Object o = state;
							ViewUtils.runInHandlerThread(new Runnable() {
								public void run() {
									PotpPhotoUploadHelper.onImageUploaded(((Number) o).intValue(), pid);
								}
							});

						} else {
							final Object o = state;
							ViewUtils.runInHandlerThread(new Runnable() {
								public void run() {
									PotpPhotoUploadHelper.onImageUploadFailed(((Number) o).intValue());
								}
							});
						}
					} else if (state instanceof String) {
						state = ((String) state).split("-");
						final int hashCode2 = LangUtils.intValue(((String[]) state)[0]);
						final int uploadId = LangUtils.intValue(((String[]) state)[1]);
						final int pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
						if (((String[]) state).length == 2) {
							if (hashCode > 0) {
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										PotpPhotoUploadHelper.fireImageUploaded(hashCode2, uploadId, pid);
									}
								});
							} else {
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										PotpPhotoUploadHelper.fireImageUploadFailed(hashCode2, uploadId);
									}
								});
							}
						}
					}
					break;
				case 19:
					PPYActivityManager.showInfo((String) s.elementAt(1));
					break;
				case 99:
					
					// Element 1 is skipped; the text shown is element 2.
					PPYActivityManager.showInfo((String) s.get(2));
					break;
				case 63: {
					// Does nothing unless notifications are enabled; a non-empty list shows a
					// notification, a null or empty one clears it.
					List data = (List) LangUtils.sget(s, 1);
					if (PapayaConfig.ENABLE_NOTIFICATION) {
						if ((data != null) && (!data.isEmpty())) {
							String clientId = LangUtils.utf8_decode(LangUtils.sget(data, 0));
							int badge = LangUtils.sgetInt(data, 1);
							String target = LangUtils.utf8_decode(LangUtils.sget(data, 2));
							String msg = LangUtils.utf8_decode(LangUtils.sget(data, 3));
							NotifyingService.showNotification(Papaya.getApplicationContext(),
									clientId, badge, target, msg);
						} else {
							NotifyingService.clearNotification(Papaya.getApplicationContext());
						}
					}
				}
					break;
				case 108:
					// Commands 108, 107 and 109 hand the whole Vector to a manager on the handler
					// thread.
					final Vector data = s;
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							WebDatabaseManager.getInstance().serverPushedUpdate(data);
						}
					});
					break;
				case 107:
					final Vector data2 = s;
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							WebPageManager.getInstance().checkUpdateRequest(data2);
						}
					});

					break;
				case 109:
					final Vector data3 = s;
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							WebDatabaseManager.getInstance().updateFeatureVisible(data3);
						}
					});
					break;
				}
			} catch (Throwable e) {
				LogUtils.e(e, "process_commands");
			}
		}
	}

	public void requestImage(int userId, int temp, int version) {
		send(71, Integer.valueOf(userId), Integer.valueOf(temp), Integer.valueOf(version));
	}

	@Override
	public void run() {
		// Core data is loaded before the first connect and login.
		Papaya.getSession().loadCoreData();
		
		try {
			if (connect()) {
				Papaya.getSession().login();
			} else {
				// The loop idles in 100 ms sleeps until some other code clears the public paused
				// flag.
				paused = true;
				PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
			}

			while (!needquit) {
				if (paused) {
					LangUtils.safeSleep(100);
					continue;
				}

				if (con.state() != 2) {
					// dt is the time since the connection was made; a drop within 5000 ms is not
					// retried at once, e.g. connected at 1000 and lost at 4000 gives 3000.
					long dt = System.currentTimeMillis() - con.connected_time;

					PPYActivityManager.notifyCanvasActivityConnectionLost();


					if (dt < 5000 || !connect()) {
						// During an offline game nothing pauses, so the check runs again on the
						// next pass.
						if (!(CanvasActivity.instance != null && CanvasActivity.instance.offlineGame())) {
							PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
							paused = true;
						}
					} else {
						Papaya.getSession().login();
					}
					GameCache gameCache = CacheManager.getGameCache();
					if (gameCache != null) {
						// Pending game cache requests are cleared after any loss, whether or not
						// reconnecting worked.
						gameCache.clearRequest();
					}
				}

				tick++;
				process_commands();

				if (engine != null) {
					engine.tick();
				}
				
				CacheManager.getWebCache().poll();
				ImageVersion imageVersion = CacheManager.getImageVersion();
				if (imageVersion != null) {
					imageVersion.poll();
				}

				yield();

				// Wake-up deadline is 50 ms after the previous wake, unless the engine's
				// next_timer changes it; sleep is at least 1 ms, e.g. lastt 1000 and now 1030
				// sleeps 20 ms.
				long mm = lastt + 50;

				if (engine != null) {
					mm = engine.next_timer(mm);
				}

				long t = System.currentTimeMillis();

				LangUtils.safeSleep(Math.max(1, mm - t));
				lastt = System.currentTimeMillis();

		

				if (engine != null) {
					// Engine timers get the actual wake time.
					engine.run_timer(lastt);
				}
			}

		} catch (Exception ex) {
			LogUtils.e(ex, "exception in PapayaThread");
		}
		LogUtils.i("PapayaThread exits");
	}

	long lastt = 0;

	public int fontgetHeight() {
		// Paint ascent is negative, so this difference is the full line height.
		return (int) (font.descent() - font.ascent());
	}

	public int fontstringWidth(String text) {
		return (int) font.measureText(text);
	}

	public int fontsubstringWidth(String text, int off, int len) {
		return (int) font.measureText(text, off, len);
	}

	public void updateProgress(int progress) {

	}

	/**
	 * When con is null, before the first connect, the message is dropped.
	 */
	public void send(int cmd, Object... value) {
		if (con != null) {
			Vector s = new Vector();
			s.add(Integer.valueOf(cmd));
			for (int i = 0; i < value.length; i++) {
				s.add(value[i]);
			}
			con.send(s);
		}
	}

	public void send(List data) {
		if (con != null) {
			con.send(data);
		}
	}

	public Paint font = new Paint();

	/**
	 * A later registration for the same command replaces the earlier handler.
	 */
	public void registerCmds(CmdHandler handler, Integer... cmds) {
		synchronized (cmdHandlerMap) {
			for (int i = 0; i < cmds.length; i++) {
				Integer cmd = cmds[i];
				cmdHandlerMap.put(cmd, handler);
			}
		}
	}

	/**
	 * Without cmds every entry mapped to this handler is removed; with cmds, only those still
	 * mapped to this same handler, so another handler's entries stay.
	 */
	public void unregisterCmd(CmdHandler handler, Integer... cmds) {
		synchronized (cmdHandlerMap) {
			if (cmds.length == 0) {
				for (Integer cmd : new ArrayList<Integer>(cmdHandlerMap.keySet())) {
					if (cmdHandlerMap.get(cmd) == handler) {
						cmdHandlerMap.remove(cmd);
					}
				}
			} else {
				for (int i = 0; i < cmds.length; i++) {
					Integer cmd = cmds[i];
					if (cmdHandlerMap.get(cmd) == handler) {
						cmdHandlerMap.remove(cmd);
					}
				}
			}
		}
	}

	@Override
	public void onConnectionStateUpdated(int oldState, int newState) {
		if (oldState != newState) {
			synchronized (connectionDelegates) {
				if (newState == 0) {
					int delegateSize = connectionDelegates.size();
					for (int i = 0; i < delegateSize; i++) {
						final PotpConnectionDelegate delegate = connectionDelegates.get(i);
						if (delegate != null) {
							if (delegate instanceof MainThreadCallback) {
								ViewUtils.runInHandlerThread(new Runnable() {
									@Override
									public void run() {
										delegate.onConnectionLost();
									}
								});
							} else {
								delegate.onConnectionLost();
							}
						}
					}
				} else if (newState == 2) {
					int delegateSize = connectionDelegates.size();
					for (int i = 0; i < delegateSize; i++) {
						final PotpConnectionDelegate delegate = connectionDelegates.get(i);
						if (delegate != null) {
							if (delegate instanceof MainThreadCallback) {
								ViewUtils.runInHandlerThread(new Runnable() {
									@Override
									public void run() {
										delegate.onConnectionEstablished();
									}
								});
							} else {
								delegate.onConnectionEstablished();
							}
						}
					}
				}
			}
		}
	}
}
