package com.h3c.imf.common;

/**
 * This is use to be added into
 * the queue of an ExecutionService.
 * <p>The methods defined here will be 
 * automatically called by the Service.</p>
 */
public interface ServiceListener 
extends java.util.EventListener , ErrorListener<Service>{
	/**
	 * @see ServiceListener#onError(Service, Throwable).
	 * @param service
	 */
	public void onStart(Service service);
	/**
	 * @see ServiceListener#onError(Service, Throwable).
	 * @param service
	 */
	public void onStop(Service service);
	/**
	 * 
	 * @param service the error service.
	 * @param cause the cause of an error.
	 */
	public void onError(Service service , Throwable cause);
	
}
