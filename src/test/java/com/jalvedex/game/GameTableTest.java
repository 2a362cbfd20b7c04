package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvedex.AppDriver;
import com.jalvedex.StandInClient;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.web.WebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameTableTest {

	@Test
	public void anUnknownGameDropsTheMaskAndATablesChatReachesTheGame() throws Exception {
		final AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		final WebViewController lobby = app.tab(entry, "game").getWebViewController();
		// The loading mask is read by reflection; the assertions below watch its visibility.
		final View mask = ReflectionHelpers.getField(lobby, "loadingView");
		// A game id the server does not know still shows the mask at once. The test then needs it
		// hidden again within 10 s.
		lobby.shouldOverrideUrlLoading(lobby.getTopWebView(), "papaya://playsinglegame~99");
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return mask.getVisibility() != View.VISIBLE;
			}
		}));

		StandInClient carolsPhone = new StandInClient("13800000003", "secret3");
		lobby.shouldOverrideUrlLoading(lobby.getTopWebView(), "papaya://playnow~12");
		carolsPhone.send(66, 12);
		// Element 1 of the reply Carol receives is the table number her chat line is sent to.
		int table = (Integer) carolsPhone.receive(40).get(1);
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(CanvasActivity.class) != null;
			}
		}));
		carolsPhone.send(22, table, "good game");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				// The chat shows the sender's name, a colon, then the text.
				return app.find(CanvasActivity.class).chat.getText().toString().contains("Carol: good game");
			}
		}));
		carolsPhone.close();
	}
}
