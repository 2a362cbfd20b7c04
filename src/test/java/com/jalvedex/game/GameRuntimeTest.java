package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvedex.AppDriver;
import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.WebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Game 51 of the stand-in, from its download to its quit: its script reaches the runtime's
 * built-ins and draws through the engine's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRuntimeTest {
	/**
	 * Each entry holds the sender's ID at 0 and the message list at 1.
	 */
	private final List<Vector<Object>> traffic = StandInServer.ensureStarted().gameLog;

	public GameRuntimeTest() throws Exception {
	}

	/** The newest message of Alice's whose script arguments start with tag, else null. */
	private List<?> sent(String tag) {
		// Scans from the end so the latest match wins; the size check guards the read of index 2.
		for (int i = traffic.size() - 1; i >= 0; i--) {
			List<?> m = (List<?>) traffic.get(i).get(1);
			if (traffic.get(i).get(0).equals(1001) && m.size() > 2 && tag.equals(LangUtils.utf8_decode(m.get(2)))) {
				return m;
			}
		}
		return null;
	}

	private Callable<Boolean> sends(final String tag) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return sent(tag) != null;
			}
		};
	}

	/**
	 * True if Alice ever sent this command, whatever its arguments.
	 */
	private boolean sentCommand(int cmd) {
		for (Vector<Object> t : traffic) {
			if (t.get(0).equals(1001) && ((List<?>) t.get(1)).get(0).equals(cmd)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aDownloadedGameRunsItsScriptThroughTheBuiltInsAndQuits() throws Exception {
		final AppDriver app = new AppDriver();
		// GPS is enabled before login so the simulated position below can reach the game.
		shadowOf((LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		WebViewController lobby = app.tab(entry, "game").getWebViewController();

		// the game's files, as the lobby page asks for them
		assertEquals(1, lobby.getTopWebView().getPapayaScript().gameDownload_lang_name_(51, "zh_CN", "Puzzle"));
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return CacheManager.getGameCache().getVersion().getLocalVersion(51, "zh_CN") == 3;
			}
		}));
		assertTrue(CacheManager.getGameCache().existResource("51/sprites.plist"));

		lobby.shouldOverrideUrlLoading(lobby.getTopWebView(), "papaya://playsinglegame~51");
		assertTrue(app.runUntil(20000, sends("table")));
		assertTrue(app.runUntil(10000, sends("http")));
		final CanvasActivity canvas = app.find(CanvasActivity.class);
		GameEngine engine = canvas.engine;
		// a plist entry, an HTTP answer, the score built-ins
		List<?> table = (List<?>) sent("table").get(4);
		assertEquals("51/sprites.png", LangUtils.utf8_decode(table.get(0)));
		assertEquals(16, table.get(3));
		assertEquals(1, sent("http").get(3));
		assertTrue(LangUtils.utf8_decode(sent("http").get(4)).startsWith("level 1"));
		// the find built-in gives the first match
		assertEquals(1, sent("find").get(3));
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				// Both commands must have gone out before the buffers are read.
				return sentCommand(58) && sentCommand(72);
			}
		}));
		// drawn into buffer 1: a red square, the sprite sheet beside it
		assertEquals(Color.RED, engine.buffers.get(1).getPixel(5, 5));
		int sprite = engine.buffers.get(1).getPixel(45, 5);
		// Sprite colours are compared allowing 8 either way in each channel.
		assertTrue(Math.abs(Color.red(sprite) - 0x20) <= 8 && Math.abs(Color.blue(sprite) - 0xe0) <= 8);
		// and the game view draws buffer 1 on screen
		View screen = canvas.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int[] at = new int[2];
		engine.getChildAt(0).getLocationInWindow(at);
		// Buffer 1 is drawn scaled: its pixel (5, 5) lands at the view's window position plus 5
		// times scaleX and scaleY.
		assertEquals(Color.RED, shot.getPixel(at[0] + (int) (5 * engine.scaleX), at[1] + (int) (5 * engine.scaleY)));
		// sound, the chat view, the menu
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(engine, "soundPlayers")).size());
		// The chat view's font size is 16 scaled by scaleX, cut to int.
		assertEquals((int) (16 * engine.scaleX), canvas.content.fontsize);
		assertEquals(2, canvas.menuVector.size());

		// a key reaches the engine, and back does not close the game
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(canvas.isFinishing());
		assertTrue(app.runUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return sent("tick") != null && sent("tick").get(4).equals(KeyEvent.KEYCODE_BACK);
			}
		}));

		// a tap charges, and closing the charge reports it unpaid
		View board = engine.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A full down and up pair at (10, 20); the script must report x as 10.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 20, 0));
		assertEquals(10, sent("pressed").get(3));
		// the dialog's done state: its message, then its OK
		ViewGroup done = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(RR.id("dialog_custom_content"))).getChildAt(0);
		Button ok = (Button) done.getChildAt(1);
		ok.performClick();
		assertTrue(app.runUntil(5000, sends("charged")));
		assertEquals(7, sent("charged").get(3));
		assertEquals(0, sent("charged").get(4));

		// the phone's position reaches the script
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.5);
		here.setLongitude(120.25);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		assertTrue(app.runUntil(5000, sends("position")));
		// Latitude 31.5 must arrive as 31500000, degrees times a million.
		assertEquals(31500000, sent("position").get(3));

		// Quit in the script's menu asks first, then the server's score ends the game
		RoboMenu menu = new RoboMenu(canvas);
		// The menu is built by the activity itself, and item 0 is taken to be Quit.
		canvas.onPrepareOptionsMenu(menu);
		canvas.onOptionsItemSelected(menu.getItem(0));
		assertTrue(app.runUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		((CustomDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return canvas.isFinishing();
			}
		}));
		// The wait above only saw the activity finishing; command 68 must also have been sent.
		assertTrue(sentCommand(68));
		// Runs what the quit left queued on the main looper.
		ShadowLooper.idleMainLooper();
	}
}
