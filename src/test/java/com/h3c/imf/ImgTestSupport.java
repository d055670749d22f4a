/*
 * Base class for the connection tests. Before each test it starts an ImgServer on port 0 and reads
 * back the port it got; after the test it closes every connection made through connection() or
 * open(), then the server. Static helpers build requests, read message bodies, echo requests,
 * collect messages in an Inbox, poll a condition, and park a thread in a blocking call.
 */
package com.h3c.imf;

import img.ImgServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the IMG stand-in on a free loopback port for each test and closes what the test opened.
 */
abstract class ImgTestSupport {

	protected ImgServer img;
	private final List<IMFConnection> connections = new ArrayList<IMFConnection>();

	@Before
	public void startImg() throws Exception {
		// Port 0 lets the server take a free port; config() reads it back through getPort.
		img = new ImgServer(0).start();
	}

	@After
	public void stopImg() throws Exception {
		// Connections are closed before the server, so none is left talking to a closed server.
		for (IMFConnection connection : connections) {
			connection.close();
		}
		img.close();
	}

	protected IMFConfig config(int procId) {
		return new IMFConfig("localhost", img.getPort(), procId);
	}

	/** A connection that is closed after the test, not yet opened. */
	protected IMFConnection connection(IMFConfig config) throws Exception {
		IMFConnection connection = new IMFConnection(config);
		connections.add(connection);
		return connection;
	}

	protected IMFConnection open(int procId) throws Exception {
		IMFConnection connection = connection(config(procId));
		connection.open();
		return connection;
	}

	/**
	 * needResponse picks requestWithResponse or request; the body array is wrapped, not copied.
	 */
	static Message request(int procId, long commandId, byte[] body, boolean needResponse) {
		MessageTarget target = MessageFactory.createTarget(procId);
		ByteBuffer data = ByteBuffer.wrap(body);
		return MessageFactory.getInstance().createMessage(needResponse
				? CreateMessageParameter.requestWithResponse(target, commandId, data)
				: CreateMessageParameter.request(target, commandId, data));
	}

	/**
	 * Reads each data buffer from its position to its limit, which moves that position to the
	 * limit.
	 */
	static byte[] body(Message msg) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buffer : msg.getData()) {
			while (buffer.hasRemaining()) {
				out.write(buffer.get());
			}
		}
		return out.toByteArray();
	}

	/** Answers every request it hears with the request's own body, as the program answers. */
	static MessageListener echo(final MessageService service) {
		return new MessageListener() {
			public void onMessage(MessageEvent event) {
				ByteBuffer data = ByteBuffer.wrap(body(event.message));
				service.sendMessage(MessageFactory.getInstance().createMessage(
						CreateMessageParameter.response(event.message, data)));
			}
		};
	}

	/** Keeps what it hears. */
	static class Inbox implements MessageListener {
		/**
		 * An unbounded queue, so onMessage never blocks; poll returns null if nothing arrives in
		 * time.
		 */
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		public void onMessage(MessageEvent event) {
			messages.add(event.message);
		}

		Message poll(long millis) throws InterruptedException {
			return messages.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Checks the condition every 10 ms and fails with AssertionError after about five seconds.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Not reached: " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Starts a thread blocked in the call; what ends the call is kept in woken. */
	static Thread blockIn(Callable<?> call, final AtomicReference<Throwable> woken) throws InterruptedException {
		// Any Throwable ending the call is kept; a normal return leaves woken null.
		Thread thread = new Thread(() -> {
			try {
				call.call();
			} catch (Throwable e) {
				woken.set(e);
			}
		});
		thread.start();
		// Waits for the WAITING state, which only an untimed wait gives; a call with a timeout is
		// TIMED_WAITING and would make this await fail.
		await("thread waiting", () -> thread.getState() == Thread.State.WAITING);
		return thread;
	}
}
