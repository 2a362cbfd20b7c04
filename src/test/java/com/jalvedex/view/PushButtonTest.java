package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.jalvedex.papayamarketfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushButtonTest {

	private static int shown(PushButton b) {
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheHoverImageWhenPressedOrSelected() {
		PushButton b = new PushButton(RuntimeEnvironment.getApplication(), R.drawable.ppy_hori_btn, R.drawable.ppy_hori_btn_hover);
		assertEquals(R.drawable.ppy_hori_btn, shown(b));
		b.setPressed(true);
		assertEquals(R.drawable.ppy_hori_btn_hover, shown(b));
		b.setPressed(false);
		assertEquals(R.drawable.ppy_hori_btn, shown(b));
		b.setSelected(true);
		assertEquals(R.drawable.ppy_hori_btn_hover, shown(b));
	}
}
