package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.papayamarketfree.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewWidgetsTest {

	@Test
	public void aDialogReconfiguredFromJsonShowsTheNewTitleAndButtons() throws Exception {
		// RR.setup runs before the dialog is built and before the RR.id lookups below.
		RR.setup();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WebAlertDialog dlg = new WebAlertDialog(a);
		// The second refresh must replace the first title and text.
		dlg.refreshWithCtx(new JSONObject("{\"title\":\"Old\",\"text\":\"first\"}"));
		((JsonConfigurable) dlg).refreshWithCtx(new JSONObject(
				"{\"title\":\"New title\",\"text\":\"second\",\"buttons\":[{\"text\":\"Later\"},{\"text\":\"Maybe\"},{\"text\":\"Now\"}]}"));
		dlg.show();
		assertEquals("New title", ((TextView) dlg.findViewById(RR.id("dialog_title"))).getText().toString());
		assertEquals("second", ((TextView) dlg.findViewById(RR.id("dialog_message"))).getText().toString());
		// Three buttons map in order to negative, neutral and positive.
		assertEquals("Later", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Maybe", dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Now", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void absoluteLayoutPlacesAChildByItsCentre() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PPYAbsoluteLayout layout = new PPYAbsoluteLayout(a);
		View child = new View(a);
		// Width 40 and height 20, placed at 0,0.
		layout.addView(child, new PPYAbsoluteLayout.LayoutParams(40, 20, 0, 0));
		// setCenter moves the top-left corner so the centre lands on the point. x = 100 - 40/2 =
		// 80 and y = 50 - 20/2 = 40.
		PPYAbsoluteLayout.setCenter(child, new PointF(100, 50));
		PPYAbsoluteLayout.LayoutParams p = (PPYAbsoluteLayout.LayoutParams) child.getLayoutParams();
		assertEquals(80, p.x);
		assertEquals(40, p.y);
		assertEquals(100f, PPYAbsoluteLayout.getCenter(p).x, 0.01);
		assertEquals(50f, p.centerY(), 0.01);
	}

	/**
	 * The resource id the button's current background was created from.
	 */
	private static int shown(PushButton b) {
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheHoverImageWhenPressedOrSelected() {
		PushButton b = new PushButton(RuntimeEnvironment.getApplication(), R.drawable.ppy_hori_btn, R.drawable.ppy_hori_btn_hover);
		assertEquals(R.drawable.ppy_hori_btn, shown(b));
		// Pressed or selected shows the hover image, and releasing brings back the normal one.
		b.setPressed(true);
		assertEquals(R.drawable.ppy_hori_btn_hover, shown(b));
		b.setPressed(false);
		assertEquals(R.drawable.ppy_hori_btn, shown(b));
		b.setSelected(true);
		assertEquals(R.drawable.ppy_hori_btn_hover, shown(b));
	}
}
