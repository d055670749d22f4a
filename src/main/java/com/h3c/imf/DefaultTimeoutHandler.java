/*
 * TimeOutQueue callback that finishes its AbstractMessageFuture with a TimeoutException when the
 * queue reports expiry; equality and hash follow the wrapped future, so two handlers for the same
 * future are equal.
 */
package com.h3c.imf;

import com.h3c.imf.common.TimeoutHandler;

import java.util.concurrent.TimeoutException;

/**
 * 消息超时回调处理程序，用于置MessageFuture超时异常。
 */
class DefaultTimeoutHandler implements TimeoutHandler {

    private AbstractMessageFuture future;

    /** @param msgFuture 超时时需要结束的消息对象 */
    DefaultTimeoutHandler(AbstractMessageFuture msgFuture) {
        if (null == msgFuture) {
            throw new NullPointerException();
        }
        this.future = msgFuture;
    }

    public void timeout() {
        // If the future already completed or was cancelled, setDone skips waking waiters and
        // calling the listener.
        future.done(new TimeoutException("Timeout in TimeoutQueue"));
    }

    public int hashCode() {
        int hash = 7;
        int futureHash = (null == future ? 0 : future.hashCode());
        // The hash is 31 * 7 plus the future's hash, so handlers for the same future hash alike,
        // consistent with equals.
        hash = 31 * hash + futureHash;

        return hash;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (null == object || object.getClass() != this.getClass()) {
            return false;
        } else {
            DefaultTimeoutHandler myObj = (DefaultTimeoutHandler) object;

            return null == future ? null == myObj.future : future.equals(myObj.future);
        }
    }
}
