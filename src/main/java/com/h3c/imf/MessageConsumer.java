package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;
import com.h3c.imf.common.ErrorListener;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MessageConsumer implementation. Received messages are buffered in a pool
 * and taken out by one of the receiving methods: receive() waits forever,
 * receiveNoWait() returns immediately, while receive(long) waits for the
 * specified time.
 */
public class MessageConsumer implements MessageListener, ErrorListener<Object> {

    /**
     * Holds received messages in FIFO order. Its monitor guards it and also serves as the
     * wait/notify object for receivers.
     */
    protected LinkedList<Message> msgPool = new LinkedList<Message>();

    /**
     * Volatile so isClosed() sees the latest value without taking the msgPool lock.
     */
    private volatile boolean closed;
    private static final Log logger = LogFactory.getLog(MessageConsumer.class);

    private MessageBroadcaster broadcaster;
    private volatile Throwable lastError;

    /**
     *
     * Constructor
     */
    public MessageConsumer() {
    }

    /**
     *
     * @param broadcaster
     *            a broadcaster to which this consumer is attached.
     * @throws NullPointerException
     *             if broadcaster is null;
     */
    public MessageConsumer(MessageBroadcaster broadcaster) {
        if (null == broadcaster)
            throw new NullPointerException();

        this.broadcaster = broadcaster;
    }

    /**
     * Get all of command IDs registered to this consumer.
     *
     * @return a set of all command IDs. If there is no command ID registered,
     *         then the result array will be empty.
     */
    public long[] getCommandIds() {
        SafeMessageListener safeListener = SafeMessageListener
                .getSingleInstance(this);
        if (null != safeListener) {
            return safeListener.getCommandIds();
        }
        return new long[0];
    }

    /**
     * Register to a command ID. If this consumer is attached to a message
     * broadcaster, the specified command ID will be registered to the attached
     * broadcaster.
     *
     * @param commandId
     *            a valid command ID
     * @return true if the commandId is valid and also has been added into
     *         <tt>commandIds</tt> successfully, false otherwise.
     */
    public boolean register(long commandId) {
        // Returns true only when attached to a broadcaster; an unattached consumer cannot
        // register.
        if (!(0 <= commandId && commandId <= ByteUtils.UNSIGNED_LONG_MAX_VALUE))
            throw new IllegalArgumentException("Illegal commandId vlaue");

        if (null != this.broadcaster) {
            this.broadcaster.registerCommandListener(this, commandId);
            SafeMessageListener safeListener = SafeMessageListener
                    .getSingleInstance(this);
            if (null != safeListener) {
                return safeListener.hasCommandId(commandId);
            }
        }

        return false;
    }

    /**
     * De-register the given command ID. If this consumer is attached to a
     * message broadcaster, the specified command ID will be removed from the
     * attached broadcaster.
     *
     * @param commandId
     *            a valid command ID
     * @return true if the commandId is valid and also has been removed
     *         successfully, false otherwise.
     */
    public boolean deregister(long commandId) {
        if (!(0 <= commandId && commandId <= ByteUtils.UNSIGNED_LONG_MAX_VALUE))
            throw new IllegalArgumentException("Illegal commandId vlaue");

        if (null != this.broadcaster) {
            return this.broadcaster.removeCommandListener(commandId, this);
        }

        return false;
    }

    /**
     * Get the attached broadcaster.
     *
     * @return the broadcaster to which this consumer is attached, or null if
     *         this consumer is not attached to any broadcaster.
     */
    public MessageBroadcaster getBroadcaster() {
        return broadcaster;
    }

    /**
     * It is an internal method for consumer framework, don't call it
     * explicitly, or you may get an unexpected result. All of received messages
     * will be buffered in a pool.
     *
     * The received message also will be dropped if this consumer is closed.
     */
    public final void onMessage(MessageEvent evt) {
        // notifyAll wakes every waiting receiver, but only one removes this message; the others
        // find the pool empty and wait again.
        synchronized (msgPool) {
            if (!closed) {
                msgPool.addLast(evt.message);
                // wake up all the waiting reader
                msgPool.notifyAll();
            } else {
                logger.warn("Message ignored due to a closed MessageConsumer: "
                        + evt.message);
            }
        }
    }

    @Override
    public void onError(Object source, Throwable error) {
        logger.warn("Error in " + source, error);
        // Only the most recent error is kept.
        this.lastError = error;
    }

    /**
     * Get the last error passed to onError().
     *
     * @return the last error, or null if none has been received.
     */
    public Throwable getLastError() {
        return lastError;
    }

    /**
     * Receive message. You will be blocking until one message is available or
     * the underlying stream is closed.
     *
     * @return first message you haven't received
     * @throws InterruptedException
     *             if the underlying stream is closed.
     */
    public Message receive() throws InterruptedException {
        // The wait loop rechecks emptiness after every wake-up, so spurious wake-ups are harmless.
        // close() wakes waiters, and checkClose then throws.
        synchronized (msgPool) {
            checkClose();
            while (msgPool.isEmpty()) {
                msgPool.wait();
                checkClose();
            }
            checkClose();
            return msgPool.removeFirst();
        }
    }

    /**
     * Receive message. There is no waiting time, you will be returned
     * immediately. It is useful if you have done something and want to poll
     * message.
     *
     * @return A message, or null if there is no message.
     */
    public Message receiveNoWait() {
        synchronized (msgPool) {
            if (closed) {
                return null;
            } else if (msgPool.isEmpty()) {
                return null;
            } else {
                return msgPool.removeFirst();
            }
        }
    }

    /**
     * Receive message. You will wait for <tt>timeout</tt> milliseconds for at
     * most. If no message has arrived during this period, null will be
     * returned.
     *
     * @param timeout
     *            waiting time
     * @return first message you haven't received, or null if no message arrives
     *         in <tt>timeout</tt> milliseconds
     * @throws InterruptedException
     *             if the underlying stream is closed.
     */
    public Message receive(long timeout) throws InterruptedException {
        // The timeout is in milliseconds. Zero or negative skips waiting and returns a queued
        // message or null. The remaining time is recomputed after each wake-up: with a timeout of
        // 1000 and a wake-up at 400 ms, it waits 600 more.
        synchronized (msgPool) {
            checkClose();
            long start = System.currentTimeMillis();
            // wait for the remaining time until a message arrives
            for (long waitTime = timeout; 0 < waitTime && msgPool.isEmpty(); waitTime = timeout
                    - (System.currentTimeMillis() - start)) {
                msgPool.wait(waitTime);
            }
            // A close during the wait throws, even if messages are still queued.
            checkClose();
            if (msgPool.isEmpty()) {
                return null;
            } else {
                return msgPool.removeFirst();
            }
        }
    }

    /**
     * This method return an iterator wrapping the underlying messages. The
     * iterator contains the remaining messages only after this consumer is
     * closed; otherwise it is empty.
     *
     * @return an iterator of remaining messages in pool
     */
    public Iterator<Message> getMessagesAfterClose() {
        // The iterator walks the live pool. After close onMessage drops new messages and the
        // receive methods no longer remove any, so the pool stops changing.
        synchronized (msgPool) {
            if (closed)
                return msgPool.iterator();
            else
                return new LinkedList<Message>().iterator();
        }
    }

    /**
     * Check if this consumer is closed. A closed consumer will drop all
     * incoming events while onMessage() being invoked.
     *
     * @return true if close() has been called.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Close this consumer.
     * <p>
     * All of waiting receive-operations will be return null or throw
     * InterruptedException, and incoming messages will be dropped by
     * onMessage().
     */
    public void close() {
        // Idempotent; a second call returns early. Deregistration runs while holding the msgPool
        // lock and removeCommandListener takes the broadcaster's mappings lock, so the lock order
        // is msgPool, then mappings.
        synchronized (msgPool) {
            if (closed)
                return;

            closed = true;
            msgPool.notifyAll();

            if (null != this.broadcaster) {
                for (long commandId : getCommandIds()) {
                    this.broadcaster.removeCommandListener(commandId, this);
                }
            }
        }
    }

    /**
     * Check the close flag, and throw an InterruptedException to indicate the
     * current underlying stream was closed.
     *
     * @throws InterruptedException
     *             if this consumer has been closed.
     */
    private void checkClose() throws InterruptedException {
        if (closed) {
            throw new InterruptedException("MessageConsumer is closed!");
        }
    }

    /**
     * It is an internal method for consumer framework, don't call it exclusive
     * and explicitly, or you will get an unexpected action.
     *
     * @param broadcaster
     */
    void setBroadcaster(MessageBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

}
