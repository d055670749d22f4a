package com.h3c.imf;

import java.util.concurrent.Future;

/**
 * Message Service. 
 * It contains two main operations, processing Inbound message from sender, and sending Outbound message out.
 */
public interface MessageService {
	
	/**
	 * Get the MessageBroadcaster registered on this service.
	 * @return the MessageBroadcaster.
	 */
	MessageBroadcaster getMessageBroadcaster();
	
		
	/**
	 * Send a message to specified destination.
	 * It does not support sending Response message, @see {@link com.h3c.imf.Response}
	 * @param msg
	 * @return Future object associates this send operation.
	 */
	Future<Message> sendMessage(Message msg);
	
	/**
	 * Get MBean object of this Message Service. It is used for monitors to get the current status of this Message Service.
	 * @return MessageServiceMBean of this Message Service.
	 */
	MessageServiceMBean getMessageServiceMBean();
}
