package com.h3c.imf;

import java.util.Iterator;

/**
 * Message Service MBean used for same purpose as JMX, so it can harvest the service's status. 
 */
public interface MessageServiceMBean {

	/**
	 * 
	 * @return the number of pending messages.
	 */
	int getWaitQueueSize();
	
	/**
	 * 
	 * @return messages to send in string format.
	 */
	Iterator<String> getWaitQueue();
	
	
	/**
	 * Get the number of messages to be dispatched.
	 * @return the number of messages to be dispatched.
	 */
	int getDispatchQueueSize();
	
	/**
	 * 
	 * @return messages to be dispatched in string format.
	 */
	Iterator<String> getDispatchQueue();
	
	/**
	 * 
	 * @return the state of the ThreadPool used for dispatching.
	 */
	String getDispatchQueueState();
	/**
	 * 
	 * @return the number of inbound messages managed.
	 */
	long getInMessageCount();
	
	/**
	 * 
	 * @return the size of inbound message in total bytes.
	 */
	long getInSize();
	
	/**
	 * Get the number of outbound messages managed.
	 * @return number of outbound messages.
	 */
	long getOutMessageCount();
	
	/**
	 * Get the size of outbound message in total bytes.
	 * @return the outbound message size.
	 */
	long getOutSize();
}
