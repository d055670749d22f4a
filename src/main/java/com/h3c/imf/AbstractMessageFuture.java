/*
 * Tracks one outgoing Message until it is written, answered, fails, times out or is cancelled. It
 * exposes that outcome both as a blocking Future and through an optional MessageListener callback.
 * Every state change happens under one ReentrantLock: the done(...) methods record a response or
 * exception and call setDone, which wakes threads blocked in get on the lock's condition and then
 * calls invokeOberver to report to the listener. For a request that waits for an answer, register
 * puts a DefaultTimeoutHandler into a TimeOutQueue so that expiry finishes the future with a
 * TimeoutException, and deregister takes it back out. Subclasses supply cancellImpl, which cancel
 * and the failure paths call.
 */
package com.h3c.imf;

import com.h3c.imf.common.ErrorListener;
import com.h3c.imf.common.TimeOutQueue;
import com.h3c.imf.common.TimeoutHandler;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 支持监听器的MessageFuture实现。
 */
public abstract class AbstractMessageFuture implements Future<Message> {

    private static final Log logger = LogFactory.getLog(AbstractMessageFuture.class);

    /** 原始消息 */
    protected Message request;

    /**
     * <pre>
     * 将消息放入超时队列,用于1进1出的消息(等待应答).
     * 广播消息或者异步回调类的消息由发送者管理超时时间。
     * </pre>
     * 
     * @see TimeOutQueue#add(TimeoutHandler, long, TimeUnit)
     * @see #deregister(TimeOutQueue)
     */
    public void register(TimeOutQueue timeoutQueue, long timeout, TimeUnit unit) {
        // The check runs before the lock is taken, so a second register call fails with
        // IllegalStateException; only deregister sets the handler back to null.
        if (null != timeoutHandler) {
            throw new IllegalStateException("Alreay registered to TimeOutQueue");
        }
        try {
            lock.lock();
            if (logger.isTraceEnabled()) {
                logger.trace("register(TimeOutQueue, long, TimeUnit) - request=" + request + ", timeout=" + timeout
                        + ", unit=" + unit);
            }
            // The handler holds this future, so when the queue fires it calls
            // done(TimeoutException), which completes the future and notifies the listener.
            timeoutHandler = new DefaultTimeoutHandler(this);
            timeoutQueue.add(timeoutHandler, timeout, unit);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将消息从超时队列中取出(消息成功应答时)。
     * 
     * @return 如果已注册到超时队列且成功移除,返回true。否则,返回false。
     * 
     * @see TimeOutQueue#remove(TimeoutHandler)
     * @see #register(TimeOutQueue, long, TimeUnit)
     */
    public boolean deregister(TimeOutQueue timeoutQueue) {
        try {
            lock.lock();

            // Returns false without touching the queue if register was never called or deregister
            // already ran; clearing the field before removal makes a repeated call return false.
            if (null == timeoutHandler) {
                return false;
            } else {
                TimeoutHandler handler = timeoutHandler;
                timeoutHandler = null;

                return timeoutQueue.remove(handler);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null message is rejected at once, since get, isNeedResponse and the log lines all
     * dereference request.
     */
    protected AbstractMessageFuture(Message msg) {
        if (null == msg) {
            throw new NullPointerException();
        }
        this.request = msg;
    }

    /**
     * 注册到TimeOutQueue的超时处理器,超时时以TimeoutException结束本消息.
     * 
     * @see TimeOutQueue
     */
    private TimeoutHandler timeoutHandler;

    /**
     * Guards the outcome fields, the observer and the transitions of done and cancelled; every
     * completion path, cancel and get take it.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Signalled with signalAll on completion, on cancel and on a timeout in get, so every thread
     * blocked in get rechecks done and cancelled.
     */
    private Condition wait = lock.newCondition();

    /**
     * Failure outcome; get throws it and invokeOberver passes it to the listener.
     */
    private Exception exception;

    /**
     * Answer delivered through done(Message); stays null for a message that needs no response, so
     * get returns null once such a message is written.
     */
    private Message response;

    /** 是否发送完毕,或出现IO异常时置该标志位 */
    private volatile boolean done;

    /** 消息被取消时置该标志位 */
    private volatile boolean cancelled;

    /**
     * 取消消息
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (logger.isTraceEnabled()) {
            logger.trace("cancel(boolean mayInterruptIfRunning=" + mayInterruptIfRunning + ")");
        }
        // The interrupt flag is only logged; both overloads behave the same.
        return cancel();
    }

    /** 取消消息 */
    public boolean cancel() {
        if (logger.isTraceEnabled()) {
            logger.trace("cancel()");
        }
        try {
            lock.lock();
            // A finished or already cancelled future cannot be cancelled, so cancel returns false
            // and cancellImpl is not called from here again.
            if (done || cancelled) {
                return false;
            }
            // 调用实现
            cancelled = cancellImpl();
            wait.signalAll();

            // 取消成功时通知监听器
            if (cancelled && null != observer) {
                observeOnError(new CancellationException());
            }
            return cancelled;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 取消消息实现方法
     * 
     * @return 是否消息已经被成功取消.
     */
    protected abstract boolean cancellImpl();

    /** 等待消息,直至应答或异常 */
    public Message get() throws InterruptedException, ExecutionException {
        if (logger.isTraceEnabled()) {
            logger.trace("get()");

            if (request.isNeedResponse()) {
                logger.trace("Waiting response for message: " + request);
            } else {
                logger.trace("Waiting for message being sent: " + request);
            }
        }
        try {
            // Waits without a deadline; a TimeoutException can still come back when the
            // TimeOutQueue handler finished the future, and it is wrapped because get() cannot
            // declare it.
            return this.get(true, -1, null);
        } catch (TimeoutException e) {
            logger.error("get()", e);
            throw new ExecutionException(e);
        }
    }

    /** 等待消息,直至应答,异常或超时. */
    public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (logger.isTraceEnabled()) {
            logger.trace("get(long timeout=" + timeout + ", TimeUnit unit=" + unit + ")");
        }

        // Only strictly positive timeouts are accepted, so get(0, unit) throws
        // IllegalArgumentException instead of polling.
        if (0 >= timeout) {
            throw new IllegalArgumentException("nonpositive timeout!");
        } else if (null == unit) {
            throw new NullPointerException("NULL TimeoutUnit!");
        }
        return this.get(false, timeout, unit);
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDone() {
        // Cancellation counts as done, as Future requires, even though cancel never sets the done
        // flag.
        return done || cancelled;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n  Request: ");
        sb.append(request);
        sb.append("\n Response: ");
        sb.append(response);
        sb.append("\n     Done: ");
        sb.append(done);
        sb.append("\nCancelled: ");
        sb.append(cancelled);
        sb.append("\n     SentTime: ");
        sb.append(sentTime);
        sb.append("\nException: ");
        sb.append(exception);
        return sb.toString();
    }

    /** 获取原始消息 */
    public Message getMessage() {
        return this.request;
    }

    public boolean isNeedResponse() {
        return request.isNeedResponse();
    }

    /**
     * 判断消息是否已经成功发送
     * 
     * @return 如果消息已经发送,返回true
     */
    public boolean isSent() {
        // sentTime is set only by done(IMFConnection) after a successful write, so a failed write
        // leaves this false.
        return sentTime != 0;
    }

    /**
     * 为指定消息设置监听器。监听器可执行收到消息时回调或抛出异常操作。
     * <p>
     * 收到应答消息时,调用监听器的onMessage方法。<br>
     * 如果消息出现异常或被取消,且监听器为ErrorListener,其onError方法被调用,参数为对应的异常(如TimeoutException/
     * CancellationException)。
     * <p>
     * 如果在设置监听器之前,消息已经结束或被取消,则在本方法中立即通知监听器。
     * 
     * @param listener 消息监听器,不能为空。
     */
    public void setObserver(MessageListener listener) {
        if (null == listener) {
            throw new NullPointerException();
        }
        try {
            lock.lock();
            observer = listener;

            // If the outcome is already known, the listener is called right here, on the caller's
            // thread while the lock is held; otherwise a later completion calls it.
            if (done || cancelled) {
                invokeOberver();
            }
        } finally {
            lock.unlock();
        }
    }

    /** 应答消息监听器 */
    protected MessageListener observer;

    /** 以异常结束消息 */
    protected void done(Exception e) {
        if (logger.isTraceEnabled()) {
            logger.trace("done(Exception e=" + e + ")");
        }

        try {
            lock.lock();

            this.exception = e;
            // setDone returns at once if the future already finished or was cancelled; otherwise
            // it wakes get callers and reports this exception to the listener.
            setDone();
        } finally {
            lock.unlock();
        }
    }

    protected void done(Message resp) {
        if (logger.isTraceEnabled()) {
            logger.trace("done(Message response=" + resp + ")");
        }

        try {
            lock.lock();

            this.response = resp;
            // Through setDone the listener's onMessage receives this response wrapped in a
            // MessageEvent.
            setDone();
        } finally {
            lock.unlock();
        }
    }

    /** 消息在此时才被发送 */
    protected void done(IMFConnection conn) throws IOException {
        try {
            lock.lock();

            try {
                // Writing under the lock keeps cancel, completion and the timeout path in get from
                // interleaving with the send, and sentTime is recorded only after write returns.
                conn.write(request);
                this.sentTime = System.currentTimeMillis();
                // A message that expects no answer is complete once written; one that does stays
                // pending until done(Message), done(Exception) or a timeout.
                if (!request.isNeedResponse()) {
                    setDone();
                }
            } catch (IOException e) {
                // A write failure completes the future, so waiters get an ExecutionException
                // wrapping it, and is also rethrown to the sending side.
                exception = e;
                setDone();
                throw e;
            }
        } finally {
            lock.unlock();
        }
    }

    private void observeOnError(Exception e) {
        // Only an ErrorListener receives failures; for a plain MessageListener the error is just
        // logged. A RuntimeException from onError is logged and swallowed so it cannot escape into
        // the completing thread.
        if (observer instanceof ErrorListener) {
            @SuppressWarnings("unchecked")
            ErrorListener<Object> errListener = (ErrorListener<Object>) observer;
            try {
                errListener.onError(this, e);
            } catch (RuntimeException ex) {
                logger.error("Unexpected error !", ex);
            }
        } else {
            logger.error("Unexpected error !", e);
        }
    }

    /**
     * Indicate that message is being sent to observer or being all done.
     */
    private void setDone() {
        // Only the first completion proceeds; a later done call, or one after cancel, returns here
        // without signalling or calling the listener again.
        if (done || cancelled) {
            return;
        }
        // there MUST only be one response for a request.
        // so first response is the only response.
        wait.signalAll();
        done = true;
        invokeOberver();
    }

    /** 回调监听器注册的onError/onMessage方法. */
    private void invokeOberver() {
        if (null != observer) {
            // Cancellation overrides any stored outcome, so the listener sees a
            // CancellationException even if a response or another exception was recorded.
            if (cancelled) {
                exception = new CancellationException("Message cancelled");
            }
            if (null != exception) {
                // For a failed request that expects an answer, cancellImpl is invoked without
                // setting the cancelled flag, so the future still reports as failed rather than
                // cancelled.
                if (request.isNeedResponse() && !cancelled) {
                    cancellImpl();
                }

                logger.warn("invokeOberver(),Exception in MessageFuture(" + this + ")", exception);

                observeOnError(exception);
            } else if (null != response) {
                MessageEvent event = new MessageEvent(this);
                event.message = response;
                try {
                    // An exception thrown by onMessage is sent down the error path instead of
                    // propagating to the thread that completed the future.
                    observer.onMessage(event);
                } catch (Exception e) {
                    observeOnError(e);
                }
            } else if (request.isNeedResponse()) {
                // Reaching here means an answer was required but neither a response nor an
                // exception was recorded, which is reported as an IllegalStateException.
                observeOnError(new IllegalStateException("callback invoked unexpectedly!"));
            }// else 不需要应答,且无异常 :正常结束
        }// observer is null : ignored
    }

    private Message get(boolean forever, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException,
            ExecutionException {
        try {
            // The deadline is absolute, so signals that leave the future pending and spurious
            // wakeups do not extend the wait: get(2, TimeUnit.SECONDS) called at time T gives up
            // at T + 2000 ms.
            Date waitAbsTime = new Date();
            if (!forever) {
                waitAbsTime.setTime(waitAbsTime.getTime() + unit.toMillis(timeout));
            }

            // Wait for ever or until absolute time waitAbsTime.
            lock.lock();
            // Loops because the condition is also signalled by a cancel whose cancellImpl returned
            // false, and await may return spuriously.
            while (!done && !cancelled) {
                if (forever) {
                    wait.await();
                } else if (!wait.awaitUntil(waitAbsTime)) {
                    // The timeout sets done directly instead of calling setDone, and wakes the
                    // other waiters itself.
                    exception = new TimeoutException("Message times out");
                    done = true;
                    wait.signalAll();
                    // notify the observer here only if no timeout handler
                    // is registered, which would report the timeout itself.
                    if ((null != observer) && (null == timeoutHandler)) {
                        observeOnError(exception);
                    }
                    break;
                }
            }
            // Cancellation replaces any earlier outcome for the caller, matching what
            // invokeOberver reports to the listener.
            if (cancelled) {
                exception = new CancellationException("Message is cancelled");
            }
        } catch (Exception e) {
            // An interruption from await ends this caller's wait only and is not the future's
            // outcome; any other exception is stored if no outcome was already recorded.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            if (null == exception) {
                exception = e;
            }
        } finally {
            lock.unlock();
        }

        if (null != exception) {
            // ConnectionIsNotReadyException is logged at info level without a stack trace; other
            // failures are logged at warn with it.
            if (exception instanceof ConnectionIsNotReadyException) {
                logger.info("Try to get data from img/img.exe, but the connection is not ready. the request is "
                        + request);
            } else {
                logger.warn("Try to get data from img/img.exe, but I/O return exception. the request is " + request, exception);
            }
            // As in invokeOberver, a failed request that expects an answer gets cancellImpl
            // without being marked cancelled.
            if (request.isNeedResponse() && !cancelled) {
                cancellImpl();
            }
            // Timeout, interruption and cancellation keep their own types; everything else is
            // wrapped in ExecutionException.
            if (exception instanceof TimeoutException) {
                throw ((TimeoutException) exception);
            } else if (cancelled) {
                throw ((CancellationException) exception);
            } else if (exception instanceof InterruptedException) {
                throw ((InterruptedException) exception);
            } else {
                throw new ExecutionException(exception);
            }
        }// else normal message
        return response;
    }

    // Set when the message has been written to the connection
    private long sentTime;
}
