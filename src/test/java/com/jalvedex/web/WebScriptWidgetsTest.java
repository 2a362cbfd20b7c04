package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class WebScriptWidgetsTest {

	private static HorizontalBar bar(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof HorizontalBar) {
				return (HorizontalBar) parent.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void widgetsShowWhatThePageGivesAndAnswerThePage() throws Exception {
		AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		WebActivity home = app.tab(entry, "home");
		WebViewController c = home.getWebViewController();
		PPYWebView view = c.getTopWebView();
		WebScript script = view.getPapayaScript();

		// an alert: the page's title, and only the buttons it gave (none: a lone OK)
		script.alertShow_("{\"title\":\"Trade\",\"text\":\"Sell it?\",\"icon\":0}");
		ShadowLooper.idleMainLooper();
		WebAlertDialog alert = (WebAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Trade", ((TextView) alert.findViewById(RR.id("dialog_title"))).getText().toString());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		alert.dismiss();

		// the mask shows the page's text
		script.maskShow_("Saving your score");
		assertEquals("Saving your score", c.loadingView.getLoadingView().getTextView().getText().toString());
		script.maskHide();

		// the old tab bar: a tap names the bar, and the page can move its active tab
		script.horibarCreate_json_x_y_w_h_("bar1", "{\"tabs\":[{\"text\":\"One\"},{\"text\":\"Two\"}]}", 0, 0, 200, 40);
		script.horibarShow_("bar1");
		ShadowLooper.idleMainLooper();
		HorizontalBar bar = bar(view);
		script.horibarSet_active_("bar1", 1);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
		assertTrue(buttons.getChildAt(1).isSelected());
		buttons.getChildAt(1).performClick();
		assertEquals("javascript:onHoribarTapped('bar1', 1)", shadowOf(view).getLastLoadedUrl());

		// the score dialog shows the score
		script.showSubmitScoreDialog(42);
		assertEquals("Score: 42", ((TextView) view.findViewById(RR.id("score_label"))).getText().toString());

		// the page keeps a value under a key it never saved before
		script.db_scope_key_value_("prefs", 1, "sound", "off");
		assertEquals("off", script.db_scope_key_("prefs", 1, "sound"));

		// the page can take the main screen's options menu away and give it back
		script.enableMenu_(0);
		assertFalse(entry.onPrepareOptionsMenu(new RoboMenu(entry)));
		script.enableMenu_(1);
		assertTrue(entry.onPrepareOptionsMenu(new RoboMenu(entry)));

		// a web dialog's page finishes loading, and the dialog keeps its Close button on screen
		script.webDlgShow_("static_more");
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		final WebDialogViewController page = ((WebDialog) dialog).getController();
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.pageLoaded(page);
			}
		}));
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		dialog.dismiss();
	}
}
