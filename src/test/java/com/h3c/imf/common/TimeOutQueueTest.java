/*
 * Tests TimeOutQueue with futures built around a request-with-response message and registered with
 * a timeout. An unanswered future is expected to time out and tell its observer, a deregistered
 * one never completes, and stopping the queue completes what is still pending. The shared queue is
 * stopped after every test.
 */
package com.h3c.imf.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.h3c.imf.AbstractMessageFuture;
import com.h3c.imf.CreateMessageParameter;
import com.h3c.imf.MessageConsumer;
import com.h3c.imf.MessageFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class TimeOutQueueTest {

	private final TimeOutQueue queue = new TimeOutQueue(true);

	private static AbstractMessageFuture future() {
		return new AbstractMessageFuture(MessageFactory.getInstance().createMessage(
				CreateMessageParameter.requestWithResponse(MessageFactory.createTarget(2), 1, null))) {
			@Override
			protected boolean cancellImpl() {
				return true;
			}
		};
	}

	@After
	public void stopQueue() {
		queue.stop();
	}

	@Test
	public void unansweredFutureTimesOutAndItsObserverHears() throws Exception {
		AbstractMessageFuture future = future();
		MessageConsumer observer = new MessageConsumer();
		future.setObserver(observer);
		future.register(queue, 100, TimeUnit.MILLISECONDS);
		try {
			future.get(5, TimeUnit.SECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
		assertTrue(observer.getLastError() instanceof TimeoutException);
		try {
			// Once a future has timed out, registering it again is expected to throw
			// IllegalStateException.
			future.register(queue, 100, TimeUnit.MILLISECONDS);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void deregisteredFutureDoesNotTimeOut() throws Exception {
		AbstractMessageFuture future = future();
		future.register(queue, 100, TimeUnit.MILLISECONDS);
		assertTrue(future.deregister(queue));
		// A second deregister is expected to return false because the first one already removed
		// the future.
		assertFalse(future.deregister(queue));
		// The wait lasts three times the 100 ms timeout, so an entry still registered would have
		// fired.
		Thread.sleep(300);
		assertFalse(future.isDone());
	}

	@Test
	public void stoppingTheQueueFiresWhatIsPending() throws Exception {
		AbstractMessageFuture future = future();
		future.register(queue, 1, TimeUnit.HOURS);
		// Polling until the queue's thread waits with a deadline ensures that the one-hour entry
		// is pending when stop() runs.
		while (queue.getThreadState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		queue.stop();
		// This is checked straight after stop(), with no wait, and get() still throws
		// TimeoutException, so stopping is expected to fire the pending timeout before it returns.
		assertTrue(future.isDone());
		try {
			future.get(1, TimeUnit.SECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
	}
}
