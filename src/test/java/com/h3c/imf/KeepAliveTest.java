/*
 * Tests a connection's keep-alive. One test stops the ImgServer with a request still pending,
 * restarts it on the same port, and checks that both sides reconnect and that the listening side
 * gets command 300 again. The other test sends a handshake and waits for the last read time to
 * move.
 */
package com.h3c.imf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import img.ImgServer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.Test;

public class KeepAliveTest extends ImgTestSupport {

	@Test
	public void reconnectsAndSubscribesAgainWhenTheImgIsBack() throws Exception {
		IMFConnection listening = open(2);
		listening.enableKeepAlive();
		MessageConsumer consumer = new MessageConsumer(listening.createService().getMessageBroadcaster());
		consumer.register(300);
		IMFConnection sending = connection(config(1));
		ConnectionTest.Events events = new ConnectionTest.Events();
		sending.setListener(events);
		sending.open();
		sending.enableKeepAlive();
		// Proc 3 never answers, so this request is still pending when the server goes down.
		Future<Message> pending = sending.createService().sendMessage(request(3, 300, new byte[1], true));

		int port = img.getPort();
		img.close();
		try {
			// Losing the server fails the pending request, and the last event heard is an error.
			pending.get();
			fail();
		} catch (ExecutionException expected) {
		}
		assertTrue(events.heard.get(events.heard.size() - 1) instanceof Throwable);
		// The restart reuses the old port so the keep-alive reconnects to the same address.
		img = new ImgServer(port).start();

		sending.waitForReady(60);
		listening.waitForReady(60);
		Message arrived = null;
		// Sending is retried, up to 50 times with 200 ms waits, because readiness alone does not
		// show that command 300 is registered again on the listening side.
		for (int i = 0; i < 50 && null == arrived; i++) {
			sending.createService().sendMessage(request(0, 300, "again".getBytes(), false));
			arrived = consumer.receive(200);
		}
		assertArrayEquals("again".getBytes(), body(arrived));
		assertEquals("start", events.heard.get(events.heard.size() - 1));
	}

	@Test
	public void handshakeIsAnswered() throws Exception {
		final IMFConnection connection = open(1);
		final long lastRead = connection.getLastReadTime();
		// The 20 ms sleep lets the millisecond clock move, so the reply's read time is strictly
		// later.
		Thread.sleep(20);
		connection.handShake();
		await("handshake answered", () -> connection.getLastReadTime() > lastRead);
	}
}
