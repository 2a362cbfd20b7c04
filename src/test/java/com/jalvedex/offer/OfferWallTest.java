package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.DialogHelper;
import com.jalvedex.offer.net.ManagedTask;
import com.jalvedex.offer.net.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	private Object icon;
	// a task holds its listener weakly, so the test keeps it as the program's views keep themselves
	private final ManagedTask.Listener iconListener = new ManagedTask.Listener() {
		public void onResult(ManagedTask task, Object value) {
			icon = value;
		}
	};
	private int credit = -1;

	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static OfferDetailActivity open(String key) {
		Offer offer = new Offer();
		offer.name = "Offer " + key;
		offer.extraInfo = key;
		offer.status = 0;
		return Robolectric.buildActivity(OfferDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), OfferDetailActivity.class)
				.putExtra("offer", offer).putExtra("user_id", "1001")).setup().get();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void iconsLoadAnOfferIsOpenedOrRefusedAndCreditsCount() throws Exception {
		OfferApiTest.initOffers();
		// on an xhdpi screen a picture is drawn at twice its size in pixels
		BitmapDrawable gift = (BitmapDrawable) DialogHelper.loadDrawable("giftcard.png");
		assertEquals(2 * gift.getBitmap().getWidth(), gift.getIntrinsicWidth());
		ApiClient.getInstance().loadBitmap(iconListener, "icon.png");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return icon instanceof Bitmap;
			}
		}));

		final OfferDetailActivity game = open("game12");
		game.onClick((View) null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game).peekNextStartedActivity() != null;
			}
		}));
		assertEquals("http://cn.offers.example/offer/landing?key=game12", shadowOf(game).getNextStartedActivity().getDataString());

		final OfferDetailActivity unknown = open("game99");
		unknown.onClick((View) null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No such offer", shadowOf(alert).getMessage().toString());
		assertTrue(shadowOf(unknown).peekNextStartedActivity() == null);

		PPYOffers.queryUserCredit("1001", new PPYOfferQuery.UserCreditDelegate() {
			public void onQueryFailed(PPYOfferQuery query) {
			}

			public void onUserCreditResponse(PPYOfferQuery query, String uId, int value) {
				credit = value;
			}
		});
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return credit >= 0;
			}
		}));
		assertEquals(120, credit);
	}
}
