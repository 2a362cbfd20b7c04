package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.WebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

	@Test
	public void aStandInScriptBuildsAViewAndSendsARoomMessage() throws Exception {
		final AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000002", "secret2");
		WebViewController lobby = app.tab(entry, "game").getWebViewController();
		// Goes through the URL handler, as a tap in the lobby page would.
		lobby.shouldOverrideUrlLoading(lobby.getTopWebView(), "papaya://playsinglegame~12");
		// Each game message the server receives is appended here; the first one is awaited.
		final List<Vector<Object>> traffic = StandInServer.ensureStarted().gameLog;
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return !traffic.isEmpty();
			}
		}));
		CanvasActivity canvas = app.find(CanvasActivity.class);
		// The script's first view is its title.
		TextView title = (TextView) canvas.engine.getChildAt(0);
		assertEquals("Tic Tac Toe", title.getText().toString());
		// The first message carries 15, and its third element decodes from UTF-8 to "hello".
		List<?> sent = (List<?>) traffic.get(0).get(1);
		assertEquals(15, sent.get(0));
		assertEquals("hello", LangUtils.utf8_decode(sent.get(2)));
	}
}
