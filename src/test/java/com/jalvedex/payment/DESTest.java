package com.jalvedex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESTest {

	@Test
	public void cardInfoIsEncodedAndDecodesBackWithTheKey() throws Exception {
		String info = "50@12345678901234567@1234567890123456789";
		// Encoding must change the text, and decoding with the same key must give it back exactly.
		String encoded = DES.encode(info, ShenZhouFuWrapper.SECRET_KEY);
		assertNotEquals(info, encoded);
		assertEquals(info, DES.decode(encoded, ShenZhouFuWrapper.SECRET_KEY));
	}
}
