/*
 * Checks how a MessageBroadcaster routes requests by command ID. A process with proc ID 2
 * registers listeners, and a second process with proc ID 1 sends requests through the ImgServer
 * started by ImgTestSupport. Tests cover registering and removing listeners, a listener that
 * throws, the command ID range, and the MessageConsumer queue: blocking, timed and non-blocking
 * receive, and close. Where a message must not arrive, polls wait only 300 ms; where one must
 * arrive, they wait 5 s.
 */
package com.h3c.imf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class BroadcasterTest extends ImgTestSupport {

	@Test
	public void requestsReachEveryListenerOfTheirCommand() throws Exception {
		MessageBroadcaster broadcaster = open(2).createService().getMessageBroadcaster();
		Inbox first = new Inbox();
		Inbox second = new Inbox();
		// first is registered for two commands in one call, and findCommandId returns them in
		// registration order.
		broadcaster.registerCommandListener(first, 200, 201);
		broadcaster.registerCommandListener(second, 200);
		assertEquals(2, broadcaster.findListener(200).size());
		assertArrayEquals(new long[] { 200, 201 }, broadcaster.findCommandId(first));
		MessageService sender = open(1).createService();

		// Requests addressed to proc 2 and to proc 0 must both reach every listener registered for
		// command 200.
		for (int procId : new int[] { 2, 0 }) {
			sender.sendMessage(request(procId, 200, "hi".getBytes(), false));
			assertArrayEquals("hi".getBytes(), body(first.poll(5000)));
			assertArrayEquals("hi".getBytes(), body(second.poll(5000)));
		}

		// Removing first from command 200 leaves its registration for 201 in place.
		assertTrue(broadcaster.removeCommandListener(200, first));
		sender.sendMessage(request(0, 200, new byte[1], false));
		assertNotNull(second.poll(5000));
		assertNull(first.poll(300));

		// Removing all listeners of a command empties its list; a second call returns false
		// because nothing is left to remove.
		assertTrue(broadcaster.removeCommandListeners(200));
		assertTrue(broadcaster.findListener(200).isEmpty());
		assertEquals(0, broadcaster.findCommandId(second).length);
		sender.sendMessage(request(2, 200, new byte[1], false));
		sender.sendMessage(request(0, 200, new byte[1], false));
		assertNull(second.poll(300));
		assertFalse(broadcaster.removeCommandListeners(200));
	}

	@Test
	public void listenerThatThrowsAnErrorHearsLaterRequests() throws Exception {
		final Inbox inbox = new Inbox();
		// The listener records the message before throwing an Error, so the inbox proves delivery
		// even though onMessage fails.
		open(2).createService().getMessageBroadcaster().registerCommandListener(new MessageListener() {
			public void onMessage(MessageEvent event) {
				inbox.onMessage(event);
				throw new AssertionError("listener failed");
			}
		}, 210);
		MessageService sender = open(1).createService();
		// The second message still arrives, so one Error in a listener neither unregisters it nor
		// stops dispatching.
		for (String text : new String[] { "one", "two" }) {
			sender.sendMessage(request(2, 210, text.getBytes(), false));
			assertArrayEquals(text.getBytes(), body(inbox.poll(5000)));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void commandIdOutOfRangeIsRefused() throws Exception {
		// 0x100000000 is 4294967296, one past the largest unsigned 32-bit value, and registration
		// refuses it.
		open(2).createService().getMessageBroadcaster().registerCommandListener(new Inbox(), 0x100000000L);
	}

	@Test
	public void consumerReceivesItsCommands() throws Exception {
		MessageBroadcaster broadcaster = open(2).createService().getMessageBroadcaster();
		MessageConsumer consumer = new MessageConsumer(broadcaster);
		assertTrue(consumer.register(400));
		assertTrue(consumer.register(401));
		MessageService sender = open(1).createService();

		sender.sendMessage(request(0, 400, "one".getBytes(), false));
		assertArrayEquals("one".getBytes(), body(consumer.receive()));
		// Once the queue is empty, receiveNoWait returns null at once and receive(100) returns
		// null after its timeout.
		assertNull(consumer.receiveNoWait());
		assertNull(consumer.receive(100));
		sender.sendMessage(request(2, 401, "two".getBytes(), false));
		assertArrayEquals("two".getBytes(), body(consumer.receive(5000)));

		assertTrue(consumer.deregister(400));
		// Removing command 401 through the broadcaster also drops it from getCommandIds, so the
		// consumer reports what the broadcaster holds.
		assertTrue(broadcaster.removeCommandListeners(401));
		assertEquals(0, consumer.getCommandIds().length);
		assertFalse(consumer.deregister(400));
	}

	@Test
	public void closeWakesReceiversAndDeregisters() throws Exception {
		MessageBroadcaster broadcaster = open(2).createService().getMessageBroadcaster();
		final MessageConsumer consumer = new MessageConsumer(broadcaster);
		consumer.register(402);
		final AtomicReference<Throwable> woken = new AtomicReference<Throwable>();
		// blockIn returns only once the thread is blocked in the untimed receive, so close below
		// is sure to find a waiting receiver.
		Thread receiver = blockIn(() -> consumer.receive(), woken);
		consumer.close();
		receiver.join(5000);
		assertTrue(woken.get() instanceof InterruptedException);
		assertTrue(broadcaster.findListener(402).isEmpty());
		assertFalse(consumer.getMessagesAfterClose().hasNext());

		// other is never registered; onMessage is called directly to queue one message without
		// sending anything.
		MessageConsumer other = new MessageConsumer(broadcaster);
		MessageEvent event = new MessageEvent(this);
		event.message = request(2, 402, new byte[1], false);
		other.onMessage(event);
		// Before close, getMessagesAfterClose yields nothing even though a message is queued.
		assertFalse(other.getMessagesAfterClose().hasNext());
		other.close();
		// After close, the queued message comes back as the same instance, and receiveNoWait no
		// longer returns it.
		Iterator<Message> left = other.getMessagesAfterClose();
		assertSame(event.message, left.next());
		assertFalse(left.hasNext());
		assertNull(other.receiveNoWait());
	}
}
