/*
 * Runs as a service loop that takes one item per call() from an Exchanger and routes it. An
 * exception fails every pending request future, a response completes the future waiting under its
 * destination, and a request goes to the broadcaster. A caller registers a future with
 * waitInPool() before its response can be matched, and stop() fails all pending futures with
 * ServiceStoppedException before the service stops.
 */
package com.h3c.imf;

import com.h3c.imf.common.DefaultServiceListener;
import com.h3c.imf.common.ExecutionService;
import com.h3c.imf.common.ReturnAction;
import com.h3c.imf.common.ServicePolicy;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Exchanger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Dispatch income {@code Message} to concrete dispatcher or respond sender.
 * </p>
 */
class MessageDispatcher extends ExecutionService {

	static private final Log logger = LogFactory.getLog(MessageDispatcher.class);
	static private final int INITIAL_SIZE = 1000;

	/**
	 * Keyed by the request's source target, so at most one future waits per source.
	 */
	private final ConcurrentHashMap<MessageTarget, MessageFuture> futurePool = new ConcurrentHashMap<MessageTarget, MessageFuture>(
			INITIAL_SIZE);
	private MessageBroadcasterImpl broadcaster;
	private Exchanger<Object> exchReader;

	MessageDispatcher(MessageBroadcasterImpl broadcaster,
			Exchanger<Object> exchanger) {
		super(MessageDispatcher.class.getName(), ServicePolicy.SILENT_POLICY);
		this.broadcaster = broadcaster;
		this.policy.setEnableEvent(true);
		setListener(new DefaultServiceListener());
		exchReader = exchanger;
	}

	@Override
	public void stop(long timeout) {
		// Pending futures fail first, so their waiters are released before the loop is asked to
		// stop.
		ServiceStoppedException error = new ServiceStoppedException();
		dispatchError(error);
		super.stop(timeout);
	}

	public ReturnAction call() {
		try {
			// Blocks until the other side of the exchanger hands over either an Exception or a
			// Message. null is given in return.
			Object val = exchReader.exchange(null);
			if (val instanceof Exception) {
				dispatchError((Exception) val);
			} else {
				dispatchMessage((Message) val);
			}
		} catch (InterruptedException e) {
			// An interrupt caused by a stop request ends the loop; any other interrupt is logged
			// and the loop continues.
			if (isStopRequested())
				return ReturnAction.EXIT;

			logger.error("An Unexpected InterruptedException when dispatching messages", e);
		}

		return ReturnAction.CONTINUE;
	}

	void dispatchError(Exception error) {
		for (MessageFuture msgFuture : futurePool.values()) {
			msgFuture.done(error);
		}
		futurePool.clear();
	}

	void dispatchMessage(Message msg) {
		switch (msg.getType()) {
		case RESPONSE:
			MessageTarget msgDest = msg.getDestination();
			// A response's destination is matched against the source key stored by waitInPool().
			MessageFuture future = futurePool.remove(msgDest);
			if (null != future) {
				future.done(msg);
			} else {
				logger.warn("No matching request, response=" + msg);
			}
			break;
		case REQUEST:
			broadcaster.dispatch(msg);
			break;
		// Handshake messages are consumed without logging.
		case SHAKEHAND:
			break;
		default:
			if (logger.isTraceEnabled()) {
				logger.trace("Message ignored.\n" + msg);
			}
		}
	}

	void waitInPool(MessageFuture future) {
		if (logger.isTraceEnabled()) {
			logger.trace("waitInPool(MessageFuture future=" + future + ")");
		}

		if (!future.isNeedResponse()) {
			throw new IllegalArgumentException(
					"Message doesn't allowed to be put in waitPool!");
		}

		if (!isRunning()) {
			throw new IllegalStateException("Service is not running!");
		}

		MessageTarget source = future.getMessage().getSource();
		// A second request from the same source replaces the first, whose future is completed with
		// a CancellationException.
		MessageFuture old = futurePool.put(source, future);
		if (null != old) {
			old.done(new CancellationException("Repalced by another message!"));
		}
	}

	boolean removeFromPool(MessageFuture future) {
		MessageTarget key = future.getMessage().getSource();
		return null != futurePool.remove(key);
	}

	int getWaitPoolSize() {
		return futurePool.size();
	}

	Iterator<String> getWaitingMessages() {
		IteratorProxy iter = new IteratorProxy();
		iter.messageIter = futurePool.values().iterator();
		return iter;
	}
}
