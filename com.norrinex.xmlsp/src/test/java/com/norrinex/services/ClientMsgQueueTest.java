/*
 * Tests the shared client message queues. A put reaches the attached queue of a client other than
 * the sender, and a waiting next() returns true once it arrives. Attaching with an existing queue
 * id returns that same queue, which stays shared until every attach has been matched by a detach.
 */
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
		// The pause gives the waiting thread time to enter next() before the put, so the test
		// covers a waiter being woken.
		Thread.sleep(100);
		ClientMsgQueue.put("chat", "hello", "Hi Bob", aliceId);
		waiting.join(5000);
		assertTrue(got[0]);
		assertEquals("chat", bob.getNameSpace());
		assertEquals("hello", bob.getTopic());
		assertEquals("Hi Bob", bob.getData());
		// The queue whose id was passed as the sender gets nothing, so its short wait ends with
		// false.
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
		// With both attachments detached, attaching by the old id gives a different queue.
		assertTrue(alice != ClientMsgQueue.attach(aliceId));
	}

	@Test
	public void clientsAttachingWhileOthersDetachKeepTheQueue() throws Exception {
		// a few rounds, as the clients race
		for (int round = 0; round < 3; round++) {
			ClientMsgQueue carol = ClientMsgQueue.attach(null);
			String carolId = carol.toString();
			// This many calls keep the two threads overlapping long enough for attach and detach
			// to race.
			int clients = 200000;
			for (int i = 0; i < clients; i++)
				ClientMsgQueue.attach(carolId);
			// as many clients attach again while the first ones detach
			Thread attaching = new Thread(() -> {
				for (int i = 0; i < clients; i++)
					ClientMsgQueue.attach(carolId);
			});
			Thread detaching = new Thread(() -> {
				for (int i = 0; i < clients; i++)
					carol.detach();
			});
			attaching.start();
			detaching.start();
			attaching.join();
			detaching.join();
			for (int i = 0; i < clients; i++)
				carol.detach();
			// Every extra attach, 2 × clients in all, has now been matched by a detach, so only
			// the first attach remains.
			assertTrue(carol.isSingleOwner());
			ClientMsgQueue.put("chat", "hello", "Hi Carol", "dave");
			assertTrue(carol.next(10));
			carol.detach();
		}
	}
}
