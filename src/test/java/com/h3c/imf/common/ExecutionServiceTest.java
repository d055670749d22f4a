/*
 * Tests ExecutionService through Counter, a subclass whose call() counts its invocations, opens a
 * latch on the first one and can be made to throw, with a listener that keeps the last error it
 * hears. Each test starts a service and then waits, either on that latch or by polling
 * isRunning(). It then checks the call count, the idle state, how an error or run-once ends the
 * loop, that the policy is locked while the service runs, and that stop(timeout) reports a call
 * that will not end.
 */
package com.h3c.imf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExecutionServiceTest {

	/** Counts its calls; fails them when asked to. */
	static class Counter extends ExecutionService {
		final AtomicInteger calls = new AtomicInteger();
		/**
		 * The count is 1, so await() returns as soon as the first call() has begun, whatever calls
		 * follow.
		 */
		final CountDownLatch called = new CountDownLatch(1);
		/**
		 * Volatile because the test thread sets it while the thread running call() reads it.
		 */
		volatile boolean failing;
		volatile Throwable lastError;

		Counter(long idleTime) {
			super("Counter");
			// This is set before start(), since policyRefusesChangeWhileItsServiceRuns expects the
			// policy to throw IllegalStateException once the service runs.
			policy.setIdleTime(idleTime);
			setListener(new DefaultServiceListener() {
				@Override
				public void onError(Service service, Throwable error) {
					lastError = error;
				}
			});
		}

		@Override
		public ReturnAction call() throws Exception {
			calls.incrementAndGet();
			called.countDown();
			if (failing) {
				throw new IllegalStateException("failing");
			}
			return ReturnAction.CONTINUE;
		}
	}

	@Test
	public void serviceRunsUntilStopped() throws Exception {
		Counter service = new Counter(ServicePolicy.DEFAULT_RUNNING_INTERVAL);
		service.start();
		assertTrue(service.isRunning());
		assertTrue(service.called.await(5, TimeUnit.SECONDS));
		service.stop();
		assertFalse(service.isRunning());
		int calls = service.calls.get();
		// The count is taken after stop() and must still match 50 ms later, so no call() may begin
		// once stop() has returned.
		Thread.sleep(50);
		assertEquals(calls, service.calls.get());
	}

	@Test
	public void idleTimeSpacesTheCalls() throws Exception {
		Counter service = new Counter(1000);
		service.start();
		assertTrue(service.called.await(5, TimeUnit.SECONDS));
		// The 1000 idle time far exceeds this 300 ms wait, so the service is expected to sit idle
		// with exactly one call.
		Thread.sleep(300);
		assertTrue(service.isIdle());
		assertEquals(1, service.calls.get());
		service.stop();
	}

	@Test
	public void runOnceAndErrorActionEndTheLoop() throws Exception {
		Counter once = new Counter(ServicePolicy.DEFAULT_RUNNING_INTERVAL);
		once.policy.setRunOnce(true);
		once.start();
		// This polls because no latch marks the end of the loop; it has no timeout, so a service
		// that keeps running hangs the test.
		while (once.isRunning()) {
			Thread.sleep(10);
		}
		assertEquals(1, once.calls.get());

		Counter failing = new Counter(ServicePolicy.DEFAULT_RUNNING_INTERVAL);
		failing.failing = true;
		// With EXIT as the error action, the first thrown exception should end the loop after one
		// call and reach the listener's onError.
		failing.policy.setOnErrorAction(ReturnAction.EXIT);
		failing.start();
		while (failing.isRunning()) {
			Thread.sleep(10);
		}
		assertEquals(1, failing.calls.get());
		assertTrue(failing.lastError instanceof IllegalStateException);
	}

	@Test
	public void policyRefusesChangeWhileItsServiceRuns() throws Exception {
		Counter service = new Counter(1000);
		service.start();
		try {
			service.getPolicy().setIdleTime(5);
			fail();
		} catch (IllegalStateException expected) {
		}
		service.stop();
		// Once stopped, the setter no longer throws, yet the next line expects the idle time to
		// remain 1000, so the change is not applied.
		service.getPolicy().setIdleTime(5);
		assertEquals(1000, service.getPolicy().getIdleTime());
	}

	@Test(expected = DeadLockException.class)
	public void stopReportsAWorkerThatOutlivesItsTimeout() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		ExecutionService stubborn = new ExecutionService("Stubborn") {
			@Override
			public ReturnAction call() {
				started.countDown();
				// This is a busy loop of about one second that never checks the interrupt flag, so
				// an interrupt cannot end it early and stop(100) is expected to throw
				// DeadLockException.
				for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
					// ignores the interrupt
				}
				return ReturnAction.EXIT;
			}
		};
		stubborn.start();
		// Waiting for the latch makes sure stop(100) meets a call() that is already running.
		started.await();
		stubborn.stop(100);
	}
}
