/*
 * A ServiceListener that only logs: errors at error level with their stack trace, and start and
 * stop events at trace level.
 */
package com.h3c.imf.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * default service listener
 * 
 */
public class DefaultServiceListener implements ServiceListener {

    private static final Log logger = LogFactory.getLog(DefaultServiceListener.class);

    /**
     * {@inheritDoc}
     */

    @Override
    public void onError(Service service, Throwable error) {
        logger.error("onError(Service service=" + service + ", Throwable error=" + error + ")", error);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Service service) {
        // The trace check skips building the message string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("onStart(Service service=" + service + ")");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop(Service service) {
        if (logger.isTraceEnabled()) {
            logger.trace("onStop(Service service=" + service + ")");
        }
    }
}
