package com.h3c.imf;

/**
 * Exception thrown to client thread.
 * It is used to tell client thread that the service associated has been stopped.
 */
public class ServiceStoppedException extends Exception {
	/**
	 * Carries no message or cause; its type alone signals the stop.
	 */
	private static final long serialVersionUID = 1L;
}
