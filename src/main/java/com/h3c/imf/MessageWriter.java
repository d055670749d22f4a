/*
 * Queues outbound message futures and, as a repeating service task, takes one per call and
 * completes it against the shared IMFConnection. Producers call enqueue, which waits up to 10
 * seconds for queue space. call blocks until a future is available. Failures never end the loop:
 * they are at most logged at trace level, and call returns CONTINUE.
 */
package com.h3c.imf;

import com.h3c.imf.common.DefaultServiceListener;
import com.h3c.imf.common.ExecutionService;
import com.h3c.imf.common.ReturnAction;
import com.h3c.imf.common.ServicePolicy;

import java.nio.channels.AsynchronousCloseException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asynchronous message writer.
 */
class MessageWriter extends ExecutionService {
	
	private static final Log logger = LogFactory.getLog(MessageWriter.class);
	
	private LinkedBlockingQueue<AbstractMessageFuture> queue = new LinkedBlockingQueue<AbstractMessageFuture>();
	private IMFConnection connection = null;
	
	MessageWriter(IMFConnection connection) {
		super(MessageWriter.class.getName(), ServicePolicy.SILENT_POLICY);		
		this.connection = connection;
		policy.setEnableEvent(true);
		this.setListener(new DefaultServiceListener());
	}
	
	void enqueue(AbstractMessageFuture future) throws InterruptedException, TimeoutException {
		// Throws TimeoutException if no space frees up within 10 seconds; the queue has no
		// explicit capacity, so this happens only once it holds Integer.MAX_VALUE entries.
		if (!queue.offer(future, 10, TimeUnit.SECONDS)) {
			throw new TimeoutException("System is busy!!");
		}
	}
	
	/**
	 * Logs nothing unless trace is enabled; a close or interrupt during shutdown is traced without
	 * the exception.
	 */
	private void handleError(Exception e) {
		boolean closedByOthers = (e instanceof AsynchronousCloseException) || (e instanceof InterruptedException); 
		if (logger.isTraceEnabled()) {
			if (this.isStopRequested() && closedByOthers) {		
				logger.trace("Closing...");
			} else {
				logger.trace("Error!", e);
			}
		}
	}


	public ReturnAction call() {
		AbstractMessageFuture future = null;
		try {
			future = queue.take();
		} catch (InterruptedException e) {
			this.handleError(e);
			return ReturnAction.CONTINUE;
		}
		
		try {
			// Exceptions from done are only traced, so this thread keeps serving the queue.
			future.done(connection);
		} catch (Exception e) {
			this.handleError(e);
		}
		return ReturnAction.CONTINUE;
	}
	
}
