package com.jalvedex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.AppDriver;
import com.jalvedex.Papaya;
import com.jalvedex.StandInClient;
import com.jalvedex.base.Session;
import com.jalvedex.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatPhotoAndIMTest {

	@Test
	public void aPhotoReachesTheFriendAsALinkAndAnIMAccountSignsIn() throws Exception {
		final AppDriver app = new AppDriver();
		app.startAndLogIn("13800000001", "secret1");
		final Session session = Papaya.getSession();
		StandInClient bobsPhone = new StandInClient("13800000002", "secret2");
		// Only the round trip of these bytes is checked.
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		session.sendPhoto(session.getFriends().findByUserID(1002), jpeg, "jpg");
		// Command 3 must name sender 1001 and give a URL that serves the photo's bytes unchanged.
		Vector<?> message = bobsPhone.receive(3);
		assertEquals(1001, message.get(1));
		assertArrayEquals(jpeg, IOUtils.dataFromStream(new URL((String) message.get(2)).openStream()));
		bobsPhone.close();

		session.addIMAccount(1, "alice@im.example", "imsecret1");
		session.addIMAccount(1, "nobody@im.example", "guess");
		// IM sign-in is asynchronous. The account with the right secret must reach state 3 and the
		// other state 1.
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return session.findIM(1, "alice@im.example").getImState() == 3 && session.findIM(1, "nobody@im.example").getImState() == 1;
			}
		}));
	}
}
