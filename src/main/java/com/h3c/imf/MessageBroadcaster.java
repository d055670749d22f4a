/*
 * Maps command IDs to message listeners in both directions, exposes the owning service and
 * re-registers all subscriptions, which open() calls after each connect.
 */
package com.h3c.imf;

import java.util.List;

public interface MessageBroadcaster
{
	void registerCommandListener(MessageListener listener, long... commandId);

	boolean removeCommandListener(long commandId, MessageListener listener);
	
	boolean removeCommandListeners(long commandId);

	List<MessageListener> findListener(long commandId);

	long[] findCommandId(MessageListener listener);

	MessageService getMessageService();

	void registerAllSubscribeMsg();
}
