package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalvedex.offer.net.MultiPriceOffer;
import com.jalvedex.offer.net.OfferListHandler;
import com.jalvedex.offer.net.RequestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class SROfferListTest {

	private static void waitForPage(SROfferListActivity a, int page) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; (a.state == null || a.state.pageIndex < page) && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	@Test
	public void loadsAMultiPriceOfferAndRequestsTheSecondPage() throws Exception {
		OfferApiTest.initOffers();
		SROfferListActivity a = Robolectric.buildActivity(SROfferListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SROfferListActivity.class).putExtra("user_id", "1001")).setup().get();
		waitForPage(a, 0);
		assertEquals(0, a.state.pageIndex);
		assertEquals(2, a.state.pages);
		MultiPriceOffer first = (MultiPriceOffer) a.state.offers.get(0);
		assertEquals(2, first.getPrices().size());
		assertEquals(60, first.getPrices().get(1).points);
		a.refresh();
		waitForPage(a, 1);
		assertEquals(1, a.state.pageIndex);
		assertEquals(2, a.state.offers.size());
	}

	@Test
	public void anOfferTakesNothingFromARejectedOneBeforeIt() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		OfferListHandler handler = new OfferListHandler(new RequestConfig());
		factory.newSAXParser().parse(new ByteArrayInputStream(("<offers n_pages=\"1\">"
				+ "<offer><id>a</id><payout>1</payout><url>http://a</url><long_description>Install A</long_description></offer>"
				+ "<offer><id>b</id><payout>5</payout><url>http://b</url><description>Play B</description></offer></offers>").getBytes("UTF-8")), handler);
		assertEquals(1, handler.result.offers.size());
		assertEquals("Play B", ((MultiPriceOffer) handler.result.offers.get(0)).description);
	}
}
