package com.h3c.imf.common;

/**
 * 
 * Thrown to indicate that the application caused deadth.
 * 
 */
public class DeadLockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param message
     *            String
     */
    DeadLockException(String message) {
        // Package-private, so only this package can throw it. ExecutionService.stop throws it when
        // the worker outlives the join.
        super(message);
    }
}
