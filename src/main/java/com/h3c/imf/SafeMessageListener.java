package com.h3c.imf;

import com.h3c.imf.common.ErrorListener;

import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper class on MessageListener. It try to transform MessageListener to SafeMessageListener.
 * So MessageListeners wrapped in SafeMessageListener will not have concurrent access to messages, only one event at a time can be processed.
 * And this wrapped SafeMessageListener will be compared also so it is mostly used as key when registered in a MessageBroadcaster.
 */
class SafeMessageListener implements MessageListener, ErrorListener<Object> {
	
	private static final Log logger = LogFactory.getLog(SafeMessageListener.class);
	
	private SafeMessageListener(MessageListener listener) {
		wrappedListener = listener;
		lock = new ReentrantLock();
	}
	
	/**
	 * There is one wrapper per listener instance. Keys compare by identity, so equal but distinct
	 * listeners get separate wrappers.
	 */
	static SafeMessageListener getSingleInstance(MessageListener listener) {
		if (null == listener) {
			throw new NullPointerException("listener is null!");
		}
		SafeMessageListener safeMessageListener = listeners.get(listener);
		if (null == safeMessageListener) {
			safeMessageListener = new SafeMessageListener(listener);
			listeners.put(listener, safeMessageListener);
		}
		return safeMessageListener;
	}
	
	/**
	 * Remove a MessageListener. If This MessageListener was transformed by getSingleInstance, it will be cleared and return.
	 * @param listener the MessageListener to be removed.
	 * @return the removed SafeMessageListener, or null if the listener was not registered.  
	 */
	static SafeMessageListener removeListener(MessageListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * Check if a MessageListener has been registered.
	 * @param listener
	 * @return true if the listener has been registered.
	 */
	static boolean contains(MessageListener listener) {
		return listeners.containsKey(listener);
	}
	
	/**
	 * To process messages for registered MessageEvent, if messages for another MessageEvent has not finished,
	 * the current MessageEvent will be queued and its processing will be delayed.
	 */
	public void onMessage(MessageEvent evt) {
		// Only one thread runs the wrapped listener at a time. Other threads queue their event and
		// return at once.
		lock.lock();
		if (!processing) {
			processing = true;
			// The lock is released during the callback so other threads can queue events
			// meanwhile.
			lock.unlock();
			try {
				wrappedListener.onMessage(evt);
			} catch (Throwable e) {
				logger.error("Exception ignored!", e);
			}
			// flush
			while (true) {
				// The loop exits with the lock held, and the flag is cleared before unlocking.
				// This way no event can be queued between the empty check and the reset and then
				// left undelivered.
				lock.lock();
				if (0 >= delayedPool.size()) {
					break;
				}
				// Queued events are delivered in arrival order by the thread that started
				// processing.
				MessageEvent inputEvt = delayedPool.poll();
				lock.unlock();
				try {
					// A failing event does not stop delivery of the rest.
					wrappedListener.onMessage(inputEvt);
				} catch (Throwable e) {
					logger.error("Exception ignored!", e);
				}
			}
			processing = false;
			lock.unlock();
		} else {
			// temp hold
			delayedPool.offer(evt);
			lock.unlock();
		}
	}


	/**
	 * The error reaches the wrapped listener only if it is an ErrorListener; otherwise it is just
	 * logged.
	 */
	public void onError(Object source, Throwable error) {
		if (wrappedListener instanceof ErrorListener) {
			ErrorListener<Object> errListener = (ErrorListener<Object>) wrappedListener;
			try {
				errListener.onError(source, error);
			} catch (RuntimeException ex) {
				logger.error("Unexpected error !", ex);
			}
		} else {
			logger.error("Unexpected error", error);
		}
	}
	
	boolean addCommandId(long commandId) {
		return commandIds.add(commandId);
	}
	
	boolean removeCommandId(long commandId) {
		return commandIds.remove(commandId);
	}
	
	boolean hasCommandId(long commandId) {
		return commandIds.contains(commandId);
	}
	
	void clearCommandIds() {
		commandIds.clear();
	}
	
	/**
	 * The TreeSet yields ids in ascending order, so {7, 3} gives [3, 7].
	 */
	long[] getCommandIds() {
		Long[] ids = commandIds.toArray(new Long[commandIds.size()]);
		long[] cmdIds = new long[ids.length];
		for (int i = 0; i < cmdIds.length; i++) {
			cmdIds[i] = ids[i];
		}
		return cmdIds;
	}
	
	/**
	 * Get wrapped MessageListener object.
	 * @return MessageListener used when constructing this SafeMessageListener.
	 */
	MessageListener getWrappedListener() {
		return this.wrappedListener;
	}
	
	private MessageListener wrappedListener;
	private ReentrantLock lock;
	private volatile boolean processing = false;
	private Set<Long> commandIds = new TreeSet<Long>();
	private LinkedBlockingQueue<MessageEvent> delayedPool = new LinkedBlockingQueue<MessageEvent>();
	private static IdentityHashMap<MessageListener, SafeMessageListener> listeners = new IdentityHashMap<MessageListener, SafeMessageListener>();

}
