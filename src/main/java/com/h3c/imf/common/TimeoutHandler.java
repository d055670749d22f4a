package com.h3c.imf.common;

/**
 * <p>Implements by who want a event execute after timeout.</p>
 */
public interface TimeoutHandler {
	
	/**
	 * Runs on the queue's thread; may fire early when the queue stops.
	 */
	public void timeout();

}
