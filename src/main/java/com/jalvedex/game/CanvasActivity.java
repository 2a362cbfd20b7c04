package com.jalvedex.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.view.charge.Signal;
import com.jalvedex.view.charge.SignalReceiver;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The game screen: a GameEngine in the AbsoluteLayout "gameengine_layout", started with the
 * extras of PotpWebGameBridge, with the in-game chat lines and the script's options menu. It
 * receives the charge dialog's signals: closing it reports the charge to the script.
 */
@SuppressWarnings("deprecation")
public class CanvasActivity extends Activity implements SignalReceiver {
	/**
	 * The live game screen; onDestroy clears it only while it still is this screen.
	 */
	public static CanvasActivity instance;
	/** The check period that the server sets (cmd 84), 0 when none runs. */
	static int checkTaskPeriod;

	public GameEngine engine;
	public final ChatContent content = new ChatContent();
	public TextView chat;
	public final Vector<PPYMenu> menuVector = new Vector<PPYMenu>();
	public boolean menuvisible;
	private ObjNative chargeCallback;
	private Object chargeParam;
	private int gameAttribute;

	/** The in-game chat panel's settings. */
	public static class ChatContent {
		public int fontsize = 14;
		public int alpha = 255;
		public int syscolor = 0xffff00;
		public final ArrayList<Integer> colors = new ArrayList<Integer>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		PPYActivityManager.onCreated(this);
		// Orientation 0 forces landscape; any other value, or none (-1), keeps the default.
		if (getIntent().getIntExtra("orientation", -1) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(RR.layoutID("canvas"));
		chat = new TextView(this);
		engine = new GameEngine(this);
		((AbsoluteLayout) findViewById(RR.id("gameengine_layout"))).addView(engine,
				new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
		// keys go to the engine, as its PGLView takes them
		engine.setFocusable(true);
		engine.setFocusableInTouchMode(true);
		engine.requestFocus();
		// Kept for offlineGame and canPersistent.
		gameAttribute = getIntent().getIntExtra("attribute", 0);
		engine.initialize(getIntent().getIntExtra("orientation", -1), getIntent().getIntExtra("roomid", 0),
				getIntent().getIntExtra("myid", 0), getIntent().getStringArrayExtra("playernames"),
				getIntent().getStringArrayExtra("playerids"), getIntent().getByteArrayExtra("script"),
				getIntent().getIntExtra("gameid", 0), gameAttribute, getIntent().getIntExtra("roomattr", 0));
		// The engine is published only when the Papaya instance exists.
		if (Papaya.papaya != null) {
			Papaya.papaya.engine = engine;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PPYActivityManager.onResumed(this);
		// The engine's flag is cleared before the sound resumes.
		engine.shouldPause = false;
		engine.resumeSound();
	}

	@Override
	protected void onPause() {
		// Flagged to pause before the sound stops and before the base class pauses.
		engine.shouldPause = true;
		engine.pauseSound();
		PPYActivityManager.onPaused(this);
		super.onPause();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it is still this screen's engine, so a newer screen's engine stays.
		if (Papaya.papaya != null && Papaya.papaya.engine == engine) {
			Papaya.papaya.engine = null;
		}
		engine.cleanup();
		if (instance == this) {
			instance = null;
		}
		PPYActivityManager.onDestroyed(this);
		// The bridge learns of the close after the engine was cleaned up.
		if (Papaya.getWebGameBridge() != null) {
			Papaya.getWebGameBridge().onGameClosed();
		}
		super.onDestroy();
	}

	/**
	 * A single-player game (attribute bit 2, the one that keeps a best score) goes on while the
	 * connection is lost.
	 */
	public boolean offlineGame() {
		// Attribute 6 has bit 2 set (6 & 2 = 2), so true; 5 gives false.
		return (gameAttribute & 2) > 0;
	}

	/**
	 * A single-player game also stays open across a reconnect; login then starts it again (56).
	 */
	public boolean canPersistent() {
		return (gameAttribute & 2) > 0;
	}

	public static void start_check_task(int period) {
		checkTaskPeriod = period;
	}

	public static void stop_check_task() {
		checkTaskPeriod = 0;
	}

	public void addSystemMessage(String msg) {
		addMessage(-2, msg);
	}

	/**
	 * A chat line: type -2 system, -1 a player's.
	 */
	public void addMessage(int type, String msg) {
		chat.setTextSize(content.fontsize);
		// Colors come as 0xRRGGBB and ORing 0xff000000 makes them opaque: syscolor 0xffff00
		// becomes 0xffffff00. A player's line uses the first color when any is set. This recolors
		// every line, not only the new one.
		chat.setTextColor(0xff000000 | (type == -2 || content.colors.isEmpty() ? content.syscolor : content.colors.get(0)));
		// A newline goes only between lines, never before the first.
		chat.append((chat.length() > 0 ? "\n" : "") + msg);
	}

	public void addMenu(PPYMenu menu) {
		menuVector.add(menu);
	}

	public void setChargeCallback(ObjNative callback, Object param) {
		chargeCallback = callback;
		chargeParam = param;
	}

	/**
	 * The charge dialog closed: the script's callback gets its param and the result, 0 (unpaid),
	 * since nothing is ever charged.
	 */
	public void handleSignal(Signal signal) {
		if (signal == Signal.CLOSE && chargeCallback != null) {
			ObjNative callback = chargeCallback;
			// Cleared before the call, so a second CLOSE does nothing and a callback set during
			// the call is kept.
			chargeCallback = null;
			engine.callfunc(callback, new Object[] { chargeParam, 0 });
		}
	}

	/**
	 * Keeps the script objects that this screen holds alive in the engine.
	 */
	void touchCallbacks() {
		engine.touchobj(chargeCallback);
		engine.touchobj(chargeParam);
		for (PPYMenu m : menuVector) {
			engine.touchobj(m.action);
			for (PPYMenu sub : m.subMenus) {
				engine.touchobj(sub.action);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		for (int i = 0; i < menuVector.size(); i++) {
			PPYMenu m = menuVector.get(i);
			if (m.subMenus.isEmpty()) {
				// The id packs the menu index above 8 bits and the entry j + 1 in the low 8 bits,
				// 0 for the menu itself; menu 2, entry 0 gives 0x201. This holds for up to 255
				// entries.
				menu.add(0, i << 8, i, m.title);
			} else {
				SubMenu sub = menu.addSubMenu(0, i << 8, i, m.title);
				for (int j = 0; j < m.subMenus.size(); j++) {
					sub.add(0, (i << 8) | (j + 1), j, m.subMenus.get(j).title);
				}
			}
		}
		// No menu opens when the script added none.
		menuvisible = !menuVector.isEmpty();
		return menuvisible;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuvisible = false;
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId() >> 8;
		int j = item.getItemId() & 0xff;
		if (i < menuVector.size()) {
			PPYMenu m = j == 0 ? menuVector.get(i) : menuVector.get(i).subMenus.get(j - 1);
			if (m.action != null) {
				engine.callfunc(m.action, new Object[0]);
			}
		}
		// Every item counts as handled, even one without an action.
		return true;
	}
}
