package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

	@Test
	public void eachMessageTypeHasItsOwnRowType() {
		UserCard card = new UserCard();
		card.messages = new ChatMessageList();
		// Types 1 to 4 with one message each, so each position holds a different type.
		for (int type = 1; type <= 4; type++) {
			card.messages.add(new ChatMessage(type, card, "m" + type, 0, 0));
		}
		ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication());
		adapter.refreshWithCard(card);
		HashSet<Integer> types = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			int t = adapter.getItemViewType(i);
			// A ListView requires view types in the range 0 to getViewTypeCount() - 1.
			assertTrue(t >= 0 && t < adapter.getViewTypeCount());
			types.add(t);
		}
		assertEquals(4, types.size());
	}
}
