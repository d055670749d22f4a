/*
 * Exercises IMFConnection and the futures that MessageService.sendMessage returns, against an
 * ImgServer. Tests open and close connections, check proc handles and listener events, and send
 * requests that are answered by an echo peer, never answered, or answered after an interrupted
 * wait. Other tests cover sending before open, a large body, frames whose header carries an
 * extension, and the metrics bean. Proc ID 3 is never opened in these tests, so requests addressed
 * to it stay unanswered.
 */
package com.h3c.imf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.h3c.imf.common.Service;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ConnectionTest extends ImgTestSupport {

	/**
	 * Records listener callbacks in order; the copy-on-write list can be read by the test while
	 * callbacks add to it.
	 */
	static class Events implements IMFConnection.Listener {
		final List<Object> heard = new CopyOnWriteArrayList<Object>();

		public void onError(Service service, Throwable e) {
			heard.add(e);
		}

		public void onStart(Service service) {
			heard.add("start");
		}

		public void onStop(Service service) {
			heard.add("stop");
		}
	}

	@Test
	public void openRegistersAndCloseFreesTheConnection() throws Exception {
		IMFConnection connection = connection(config(1));
		Events events = new Events();
		connection.setListener(events);
		connection.open();
		connection.waitForReady(1);
		assertTrue(connection.isReady());
		assertEquals(1, connection.getProcHandle());
		assertEquals("start", events.heard.get(0));

		// A second connection to the same ImgServer is given handle 2, one after the first.
		assertEquals(2, open(1).getProcHandle());

		connection.close();
		assertFalse(connection.isReady());
		// The event after start is a ServiceStoppedException passed to onError.
		assertTrue(events.heard.get(1) instanceof ServiceStoppedException);
	}

	@Test
	public void refusedRegistrationThrowsItsCode() throws Exception {
		// Both connections use the same fixed proc handle 7, so the ImgServer refuses the second
		// registration.
		IMFConfig config = new IMFConfig("localhost", img.getPort(), 1, 7);
		connection(config).open();
		try {
			connection(config).open();
			fail();
		} catch (RegisterException e) {
			assertEquals(RegisterException.ALREADY_REGISTERED, e.getErrorCode());
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void invalidConfigIsRefused() throws Exception {
		new IMFConnection(new IMFConfig());
	}

	@Test(expected = TimeoutException.class)
	public void waitForReadyTimesOutBeforeOpen() throws Exception {
		// Waiting on a connection that was never opened fails with TimeoutException instead of
		// blocking.
		connection(config(1)).waitForReady(1);
	}

	@Test
	public void requestIsAnsweredByThePeer() throws Exception {
		MessageService peer = open(2).createService();
		peer.getMessageBroadcaster().registerCommandListener(echo(peer), 500);
		MessageService service = open(1).createService();

		Message answer = service.sendMessage(request(2, 500, "ping".getBytes(), true)).get(5, TimeUnit.SECONDS);
		assertEquals(MessageType.RESPONSE, answer.getType());
		assertEquals(500, answer.getCommandId());
		assertEquals(2, answer.getSource().getProcId());
		assertArrayEquals("ping".getBytes(), body(answer));

		Inbox observer = new Inbox();
		((MessageFuture) service.sendMessage(request(2, 500, "pong".getBytes(), true))).setObserver(observer);
		assertArrayEquals("pong".getBytes(), body(observer.poll(5000)));
	}

	@Test
	public void requestWithoutResponseCompletesOnceWritten() throws Exception {
		Future<Message> future = open(1).createService().sendMessage(request(2, 500, new byte[1], false));
		// Without a response the future completes with null once the request is written, and
		// isSent turns true.
		assertNull(future.get(5, TimeUnit.SECONDS));
		assertTrue(((MessageFuture) future).isSent());
	}

	@Test
	public void unansweredRequestTimesOutAndCanBeCancelled() throws Exception {
		MessageService service = open(1).createService();
		final Future<Message> waited = service.sendMessage(request(3, 500, new byte[1], true));
		final AtomicReference<Throwable> woken = new AtomicReference<Throwable>();
		// The thread waits in an untimed get while the test's own get gives up after 300 ms.
		Thread waiter = blockIn(() -> waited.get(), woken);
		try {
			waited.get(300, TimeUnit.MILLISECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
		waiter.join(5000);
		// The untimed get also ends, with an ExecutionException, within the five-second join;
		// otherwise woken would still be null.
		assertTrue(String.valueOf(woken.get()), woken.get() instanceof ExecutionException);
		Future<Message> future = service.sendMessage(request(3, 500, new byte[1], true));
		// Only the first cancel succeeds; afterwards the wait queue holds neither request.
		assertTrue(future.cancel(true));
		assertTrue(future.isCancelled());
		assertFalse(future.cancel(true));
		assertEquals(0, service.getMessageServiceMBean().getWaitQueueSize());
	}

	@Test
	public void interruptedWaitLeavesTheRequestOpen() throws Exception {
		MessageService peer = open(2).createService();
		Inbox inbox = new Inbox();
		peer.getMessageBroadcaster().registerCommandListener(inbox, 510);
		Future<Message> future = open(1).createService().sendMessage(request(2, 510, "ask".getBytes(), true));
		Message asked = inbox.poll(5000);
		// With the interrupt flag already set, get throws InterruptedException at once, but the
		// request stays pending, so the later response still completes the same future.
		Thread.currentThread().interrupt();
		try {
			future.get();
			fail();
		} catch (InterruptedException expected) {
		}
		peer.sendMessage(MessageFactory.getInstance().createMessage(
				CreateMessageParameter.response(asked, ByteBuffer.wrap("answer".getBytes()))));
		assertArrayEquals("answer".getBytes(), body(future.get(5, TimeUnit.SECONDS)));
	}

	@Test
	public void sendingWhileNotConnectedFails() throws Exception {
		// createService is called without open, so the failure arrives through the future as
		// ConnectionIsNotReadyException.
		MessageService service = connection(config(1)).createService();
		try {
			service.sendMessage(request(2, 500, new byte[1], true)).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ConnectionIsNotReadyException);
		}
	}

	@Test
	public void bigRequestAndResponseArriveWhole() throws Exception {
		MessageService peer = open(2).createService();
		peer.getMessageBroadcaster().registerCommandListener(echo(peer), 600);
		byte[] big = new byte[20000];
		for (int i = 0; i < big.length; i++) {
			// The repeating pattern i*31 makes a lost, repeated or reordered block show up as a
			// mismatch.
			big[i] = (byte) (i * 31);
		}
		Message request = request(2, 600, big, true);
		Message answer = open(1).createService().sendMessage(request).get(5, TimeUnit.SECONDS);
		assertEquals(MessageType.BIG_REQ_MESSAGE, request.getType());
		// The 20000-byte echo comes back in three data blocks, which body joins in order.
		assertEquals(3, answer.getData().size());
		assertArrayEquals(big, body(answer));
	}

	@Test
	public void framesWithAnExtensionAreReadWhole() throws Exception {
		Inbox inbox = new Inbox();
		open(2).createService().getMessageBroadcaster().registerCommandListener(inbox, 520);
		MessageService sender = open(1).createService();
		for (int size : new int[] { 0, 3, 8156 }) {
			MessageImpl msg = (MessageImpl) request(2, 520, new byte[size], false);
			// The header length grows to 32 to cover the four-byte extension; for each size the
			// receiver must still see exactly the body, empty body included.
			msg.getHeader().setHeaderLength(32);
			msg.getHeader().setExtension(ByteBuffer.wrap(new byte[] { 9, 9, 9, 9 }));
			sender.sendMessage(msg);
			assertEquals(size, body(inbox.poll(5000)).length);
		}
	}

	@Test
	public void metricsFollowTheTraffic() throws Exception {
		MessageService peer = open(2).createService();
		peer.getMessageBroadcaster().registerCommandListener(echo(peer), 700);
		IMFConfig config = config(1);
		config.setEnableMetrics(true);
		IMFConnection connection = connection(config);
		connection.open();
		MessageService service = connection.createService();
		final MessageServiceMBean bean = service.getMessageServiceMBean();
		// Right after open, the bean has already counted one message out and one in.
		assertEquals(1, bean.getOutMessageCount());
		assertEquals(1, bean.getInMessageCount());
		final long outSize = bean.getOutSize();
		long inSize = bean.getInSize();

		service.sendMessage(request(2, 700, new byte[10], true)).get(5, TimeUnit.SECONDS);
		assertEquals(2, bean.getInMessageCount());
		// A 10-byte request with its 10-byte answer adds 38 bytes to the in size and, below, to
		// the out size.
		assertEquals(inSize + 38, bean.getInSize());
		// The out counters are polled rather than read at once, because the response can complete
		// the future before they are updated.
		await("out counted", () -> bean.getOutMessageCount() == 2 && bean.getOutSize() == outSize + 38);

		// The request to proc 3 is never answered, so it stays in the wait queue, whose entries
		// describe themselves as requests.
		service.sendMessage(request(3, 700, new byte[1], true));
		assertEquals(1, bean.getWaitQueueSize());
		assertTrue(bean.getWaitQueue().next().contains("Request"));
		assertEquals(0, bean.getDispatchQueueSize());
		assertTrue(bean.getDispatchQueueState().contains("CorePoolSize"));
		await("request written", () -> bean.getOutMessageCount() == 3);
		assertTrue(connection.toString().contains("IsReady: true"));
		assertTrue(connection.toString().contains("outMessageCount [3]"));
	}
}
