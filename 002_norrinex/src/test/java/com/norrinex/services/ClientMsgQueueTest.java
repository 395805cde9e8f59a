package com.norrinex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientMsgQueueTest {

	@Test
	public void messagesReachEveryQueueButTheSenders() throws Exception {
		ClientMsgQueue alice = ClientMsgQueue.attach(null);
		final ClientMsgQueue bob = ClientMsgQueue.attach(null);
		String aliceId = alice.toString();

		// bob waits for a message that alice puts meanwhile
		final boolean[] got = new boolean[1];
		Thread waiting = new Thread(() -> got[0] = bob.next(5000));
		waiting.start();
		Thread.sleep(100);
		ClientMsgQueue.put("chat", "hello", "Hi Bob", aliceId);
		waiting.join(5000);
		assertTrue(got[0]);
		assertEquals("chat", bob.getNameSpace());
		assertEquals("hello", bob.getTopic());
		assertEquals("Hi Bob", bob.getData());
		assertFalse(alice.next(10));

		// a second client of alice shares her queue until both detach
		assertSame(alice, ClientMsgQueue.attach(aliceId));
		assertFalse(alice.isSingleOwner());
		alice.detach();
		ClientMsgQueue.put("chat", "hello", "Hi Alice", bob.toString());
		assertTrue(alice.next(10));
		alice.detach();
		ClientMsgQueue.put("chat", "hello", "Anyone?", bob.toString());
		assertFalse(alice.next(10));
		assertTrue(alice != ClientMsgQueue.attach(aliceId));
	}
}
