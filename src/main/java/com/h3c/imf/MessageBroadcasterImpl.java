/*
 * Routes incoming request messages by command id to registered listeners on a bounded thread pool,
 * and tells the peer which command ids have listeners. The mappings table ties each command id to
 * a set of SafeMessageListener wrappers. Registering the first listener for an id sends a
 * subscribe message through the MessageService, and removing the last one sends a cancel-subscribe
 * message. dispatch() reads the listener set under the mappings lock and queues a DispatchTask
 * that gives each listener its own MessageEvent. Tasks the pool rejects, including those drained
 * by stop(), are reported to their listeners through onError instead of being delivered.
 */
package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;
import com.h3c.imf.common.IdentityHashSet;
import com.h3c.imf.common.LongHashMap;
import com.h3c.imf.common.Service;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MessageBroadcasterImpl implements MessageBroadcaster, Service,
		RejectedExecutionHandler {

	private static final Log logger = LogFactory
			.getLog(MessageBroadcasterImpl.class);

	/**
	 * Also read by iterator() and size() to report tasks that are queued but not yet running.
	 */
	private ArrayBlockingQueue<Runnable> dispatchQueue;
	private ThreadPoolExecutor poolExecutor;
	private static final String NAME = "Command Dispatcher";

	MessageBroadcasterImpl(int queueSize, int nThreads, int maxThreads,
			MessageService service, ThreadFactory threadFactory) {
		this.service = service;

		// The queue is bounded. Once queueSize tasks are waiting and maxThreads threads are busy,
		// execute() rejects the task and rejectedExecution() reports it to the task's listeners.
		dispatchQueue = new ArrayBlockingQueue<Runnable>(queueSize);
		poolExecutor = new ThreadPoolExecutor(nThreads, // 给定线程池的线程大小，当线程创建后会一直存在，除非超过keepAlive限制，默认线程只在需要的时候才创建
				maxThreads, // 超过队列指定长度后，线程池增加的新线程可创建的总数
				1, // 对于超过corePoolSize的线程，在指定的时间不被使用后，将被停止
				TimeUnit.SECONDS, dispatchQueue); // 线程任务队列，该队列线程安全
		// Every rejected task reaches rejectedExecution(), which casts it to DispatchTask, so only
		// DispatchTask instances may be submitted to this pool.
		poolExecutor.setRejectedExecutionHandler(this);
		poolExecutor.setThreadFactory(threadFactory);
	}

	/**
	 * Each id is registered in turn. An invalid id throws part way through and leaves the ids
	 * before it registered. An empty array does nothing.
	 */
	@Override
	public void registerCommandListener(MessageListener listener,
			long... commandIds) {
		for (long commandId : commandIds) {
			registerCommandListener(commandId, listener);
		}
	}

	/**
	 * Builds a 12-byte subscribe or cancel payload for commandId and sends it to target process 0.
	 * It then blocks up to 5 seconds for the reply. It returns false only on interrupt or
	 * execution failure. A reply with or without data, or a timeout, gives true. Every caller in
	 * this class ignores the result and calls it outside the mappings lock, so the wait never
	 * holds that lock.
	 */
	private boolean registerSubscribeMsg(long commandId, MessageType type) {

		// Bytes 0-7 stay zero and bytes 8-11 carry the low 32 bits of commandId, most significant
		// first: for 0x12345678 they are 0x12, 0x34, 0x56, 0x78. Higher bits are dropped.
		byte[] cmdByteArray = new byte[12];
		cmdByteArray[0] = 0;
		cmdByteArray[1] = 0;
		cmdByteArray[2] = 0;
		cmdByteArray[3] = 0;
		cmdByteArray[4] = 0;
		cmdByteArray[5] = 0;
		cmdByteArray[6] = 0;
		cmdByteArray[7] = 0;
		// 4字节
		cmdByteArray[8] = (byte) ((commandId >>> 24) & 0xFF);
		cmdByteArray[9] = (byte) ((commandId >>> 16) & 0xFF);
		cmdByteArray[10] = (byte) ((commandId >>> 8) & 0xFF);
		cmdByteArray[11] = (byte) ((commandId >>> 0) & 0xFF);

		ByteBuffer dataBuffer = ByteBuffer.allocate(12);
		dataBuffer.put(cmdByteArray);

		MessageTarget target = MessageFactory.createTarget(0);
		CreateMessageParameter request = new CreateMessageParameter(target,
				commandId, dataBuffer, type, true);

		Message msg = MessageFactory.getInstance().createMessage(request);

		Message respMsg = null;
		try {
			Future<Message> future = service.sendMessage(msg);
			respMsg = future.get(5, TimeUnit.SECONDS);
			// Both branches return true; an empty reply is only logged.
			if (respMsg.getData().size() > 0) {
				return true;
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("The response messge of subscribe is not correct! commandId="
							+ commandId);
				}
				return true;
			}
		} catch (InterruptedException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Sending subscribe message is interrupted! commandId="
						+ commandId);
			}
			return false;
		} catch (ExecutionException e) {

			if (logger.isTraceEnabled()) {
				logger.trace("Sending subscribe message is error! commandId="
						+ commandId);
			}
			return false;
		} catch (TimeoutException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Sending subscribe message is timeout! commandId="
						+ commandId);
			}
		}

		return true;
	}

	/**
	 * Copies the command ids under the lock, then sends one subscribe message per id after
	 * releasing it. Because the sends run one after another, n ids whose replies all time out take
	 * about n times 5 seconds. If no id is mapped, nothing is sent.
	 */
	public void registerAllSubscribeMsg() {
		long[] cmdIds = null;

		synchronized (mappings) {
			if (mappings.size() > 0) {

				int index = 0;
				// Sized and filled under the same lock, so the key count cannot change while the
				// array is filled.
				cmdIds = new long[mappings.size()];
				Iterator<Long> keys = mappings.keys();
				while (keys.hasNext()) {
					cmdIds[index] = keys.next();
					++index;
				}

			}
		}

		if (null == cmdIds) {
			return;
		}

		for (int i = 0; i < cmdIds.length; i++) {
			registerSubscribeMsg(cmdIds[i], MessageType.MSG_SUBSCRIBE);
		}

	}

	/**
	 * 取消订阅
	 */
	@Override
	public boolean removeCommandListener(long commandId, MessageListener listener) {
		if (logger.isTraceEnabled()) {
			logger.trace("removeCommandListener(long commandId=" + commandId
					+ ", MessageListener listener=" + listener + ")");
		}

		if (null == listener) {
			throw new NullPointerException("null listener!");
		}

		boolean listenersEmpty = false;
		synchronized (mappings) {
			IdentityHashSet<SafeMessageListener> listeners = mappings
					.get(commandId);
			// An unknown command id returns false without sending any message.
			if (null == listeners) {
				if (logger.isDebugEnabled()) {
					logger.debug("removeCommandListener(long, MessageListener) - end - return value=false");
				}
				return false;
			}

			// A listener that was never wrapped returns false. A wrapped listener that is absent
			// from this id's set skips the removal below, yet the method still returns true.
			if (!SafeMessageListener.contains(listener)) {
				if (logger.isDebugEnabled()) {
					logger.debug("removeCommandListener(long, MessageListener) - end - return value=false");
				}
				return false;
			}
			SafeMessageListener safeListener = SafeMessageListener
					.getSingleInstance(listener);
			if (listeners.remove(safeListener)) {
				safeListener.removeCommandId(commandId);
				// The wrapper is kept while it still holds other command ids, and is removed from
				// SafeMessageListener's registry once it holds none.
				if (0 == safeListener.getCommandIds().length) {
					// not register to any command id,then remove it
					SafeMessageListener.removeListener(listener);
				}
			}

			// Only the last removal for an id deletes the mapping. The cancel-subscribe message is
			// sent only then, after the lock is released.
			if (0 == listeners.size()) {
				// no listener for this commandId,so remove this commandId
				listenersEmpty = true;

				mappings.remove(commandId);
			}

		}

		if (true == listenersEmpty) {
			registerSubscribeMsg(commandId, MessageType.MSG_CANCEL_SUBSCRIBE);
		}

		return true;
	}

	/**
	 * 取消订阅
	 */
	@Override
	public boolean removeCommandListeners(long commandId) {
		// Strips commandId from every wrapper in the set and drops wrappers left with no ids. It
		// then removes the whole mapping and sends a cancel-subscribe message whenever the id was
		// mapped.
		if (logger.isTraceEnabled()) {
			logger.trace("removeCommandListeners(long commandId=" + commandId
					+ ")");
		}

		synchronized (mappings) {
			IdentityHashSet<SafeMessageListener> listeners = mappings
					.get(commandId);
			if (null == listeners) {
				if (logger.isDebugEnabled()) {
					logger.debug("Fail to remove command listeners, commandId="
							+ commandId);
				}
				return false;
			}

			MessageListener listener;
			SafeMessageListener safeListener;
			for (Iterator<SafeMessageListener> listenerIter = listeners
					.iterator(); listenerIter.hasNext();) {
				listener = listenerIter.next().getWrappedListener();
				// Wrappers whose listener is no longer in SafeMessageListener's registry are
				// skipped rather than updated.
				if (!SafeMessageListener.contains(listener)) {
					if (logger.isDebugEnabled()) {
						logger.debug("removeCommandListener(long) - Message listener not in the safe listeners, so continue.");
					}
					continue;
				}

				safeListener = SafeMessageListener.getSingleInstance(listener);
				safeListener.removeCommandId(commandId);
				if (0 == safeListener.getCommandIds().length) {
					// not register to any command id,then remove it
					SafeMessageListener.removeListener(listener);
				}
			}

			mappings.remove(commandId);

		}
		registerSubscribeMsg(commandId, MessageType.MSG_CANCEL_SUBSCRIBE);

		return true;
	}

	@Override
	public long[] findCommandId(MessageListener listener) {
		// Returns an empty array, never null, for a null or unregistered listener.
		if (null == listener || !SafeMessageListener.contains(listener)) {
			return new long[0];
		}
		SafeMessageListener safeListener = SafeMessageListener
				.getSingleInstance(listener);
		return safeListener.getCommandIds();
	}

	@Override
	public List<MessageListener> findListener(long commandId) {
		// Builds a new list under the lock, so callers may change it without touching mappings. An
		// unknown id gives an empty list.
		synchronized (mappings) {
			IdentityHashSet<SafeMessageListener> allListeners = mappings
					.get(commandId);
			ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();
			if (null == allListeners) {
				return listeners;
			}
			for (SafeMessageListener listener : allListeners) {
				listeners.add(listener.getWrappedListener());
			}

			return listeners;
		}
	}

	@Override
	public MessageService getMessageService() {
		return service;
	}

	/**
	 * Command id to the listener wrappers subscribed to it. Its monitor guards all reads and
	 * writes of the map, its sets and the wrappers' command-id lists. An id is mapped only while
	 * its set has at least one listener.
	 */
	private LongHashMap<IdentityHashSet<SafeMessageListener>> mappings = new LongHashMap<IdentityHashSet<SafeMessageListener>>();
	private MessageService service;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isRunning() {
		// Still reports running while shutdown is in progress, until every worker has finished.
		return !poolExecutor.isTerminated();
	}

	@Override
	public void start() {
		// Starts one core thread ahead of time; the rest are created as tasks arrive.
		poolExecutor.prestartCoreThread();
	}

	@Override
	public void stop() {
		// shutdownNow() interrupts workers and returns tasks that never started. Passing each one
		// to rejectedExecution() reports "Pool is dead!" to its listeners, so no queued message is
		// lost without notice.
		List<Runnable> list = poolExecutor.shutdownNow();
		for (Runnable task : list) {
			rejectedExecution(task, poolExecutor);
		}
	}

	public String getPoolState() {
		// The counters are read one at a time, so they are not a single consistent snapshot. Lines
		// are joined by newlines with none after the last.
		StringBuilder sb = new StringBuilder();
		sb.append("ActiveCount: ");
		sb.append(poolExecutor.getActiveCount());
		sb.append("\n");

		sb.append("CompletedTaskCount: ");
		sb.append(poolExecutor.getCompletedTaskCount());
		sb.append("\n");

		sb.append("CorePoolSize: ");
		sb.append(poolExecutor.getCorePoolSize());
		sb.append("\n");

		sb.append("KeepAliveTime(nano-second): ");
		sb.append(poolExecutor.getKeepAliveTime(TimeUnit.NANOSECONDS));
		sb.append("\n");

		sb.append("LargestPoolSize: ");
		sb.append(poolExecutor.getLargestPoolSize());
		sb.append("\n");

		sb.append("MaximumPoolSize: ");
		sb.append(poolExecutor.getMaximumPoolSize());
		sb.append("\n");

		sb.append("PoolSize: ");
		sb.append(poolExecutor.getPoolSize());
		sb.append("\n");

		sb.append("TaskCount: ");
		sb.append(poolExecutor.getTaskCount());

		return sb.toString();
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		DispatchTask dt = (DispatchTask) r;
		RejectedExecutionException error;
		if (!executor.isTerminated() && !executor.isShutdown()
				&& !executor.isTerminating()) {
			error = new RejectedExecutionException("Pool is full!");
		} else {
			error = new RejectedExecutionException("Pool is dead!");
		}
		for (SafeMessageListener listener : dt.listeners) {
			listener.onError(this, error);
		}
	}

	/**
	 * Covers only tasks still waiting in the queue, not those a worker is already running.
	 */
	Iterator<String> iterator() {
		IteratorProxy iter = new IteratorProxy();
		iter.messageIter = dispatchQueue.iterator();
		return iter;
	}

	int size() {
		return dispatchQueue.size();
	}

	/**
	 * Messages for an id with no listeners are dropped and only trace-logged.
	 */
	void dispatch(Message msg) {
		long commandId = msg.getCommandId();
		IdentityHashSet<SafeMessageListener> listeners;
		synchronized (mappings) {
			listeners = mappings.get(commandId);
			if (null == listeners) {
				if (logger.isTraceEnabled()) {
					logger.trace("No listener,message ignored! msg=" + msg);
				}
				return;
			}

			// The clone is made while the lock is held, and the task receives the clone rather
			// than the set stored in mappings.
			listeners = listeners.clone();
		}
		DispatchTask dispatchTask = new DispatchTask(listeners, msg);
		// When the pool is full or shut down, execute() calls rejectedExecution() right here on
		// the caller's thread.
		poolExecutor.execute(dispatchTask);
	}

	private class DispatchTask implements Runnable {

		private IdentityHashSet<SafeMessageListener> listeners;
		private Message msg;

		DispatchTask(IdentityHashSet<SafeMessageListener> listeners, Message msg) {
			this.listeners = listeners;
			this.msg = msg;
		}

		@Override
		public void run() {
			int listenerCounter = 0;
			// Every listener but the last receives msg.clone() and the last receives the original.
			// With three listeners, two clones are made and the third listener gets msg itself.
			for (SafeMessageListener listener : listeners) {
				++listenerCounter;
				MessageEvent event = new MessageEvent(MessageBroadcasterImpl.this);
				if (listeners.size() == listenerCounter) {
					event.message = msg;
				} else {
					event.message = msg.clone();
				}
				listener.onMessage(event);
			}
		}

		/**
		 * Shows the message and only the number of listeners.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Message:");
			sb.append(msg);
			sb.append('\n');
			sb.append("Listeners:");
			sb.append(listeners.size());
			return sb.toString();
		}
	}

	private void registerCommandListener(long commandId,
			MessageListener listener) {

		if (logger.isTraceEnabled()) {
			logger.trace("registerCommandListener(long commandId=" + commandId
					+ ", MessageListener listener=" + listener + ")");
		}

		// Validation runs before any locking, so a rejected id leaves mappings unchanged.
		if (!(0 <= commandId && commandId <= ByteUtils.UNSIGNED_LONG_MAX_VALUE)) {
			throw new IllegalArgumentException("Invalid commandId");
		}

		if (null == listener) {
			throw new NullPointerException("null listener!");
		}
		boolean cmdExist = false;
		synchronized (mappings) {
			IdentityHashSet<SafeMessageListener> listeners = mappings
					.get(commandId);
			// One wrapper per listener is shared by all of its command ids, which is why removal
			// checks the wrapper's remaining ids.
			SafeMessageListener safeListener = SafeMessageListener
					.getSingleInstance(listener);
			if (null == listeners) {
				listeners = new IdentityHashSet<SafeMessageListener>();
				mappings.put(commandId, listeners);
			} else {
				cmdExist = true;
			}

			listeners.add(safeListener);
			safeListener.addCommandId(commandId);

			// Attaches this broadcaster to a MessageConsumer, so its register, deregister and
			// close calls come back here.
			if (listener instanceof MessageConsumer) {
				MessageConsumer consumer = (MessageConsumer) listener;
				consumer.setBroadcaster(this);

			}
		}

		// The subscribe message goes out only when this call created the mapping for the id, and
		// only after the lock is released.
		if (true != cmdExist) {

			registerSubscribeMsg(commandId, MessageType.MSG_SUBSCRIBE);
		}
	}
}
