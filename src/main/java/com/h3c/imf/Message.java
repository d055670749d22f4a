/*
 * A message with a command ID, type, data buffers, source, destination and response flag;
 * serializable and cloneable.
 */
package com.h3c.imf;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

public interface Message extends Serializable
{
	long getCommandId();

	MessageType getType();

	Message clone();
	
	List<ByteBuffer> getData();
	
	MessageTarget getDestination();

	MessageTarget getSource();	

	boolean isNeedResponse();

}
