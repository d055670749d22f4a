package com.h3c.imf;

import java.util.EventObject;

/**
 * Carries one Message in a public mutable field, which DispatchTask sets after construction.
 */
public  class MessageEvent extends EventObject
{
	private static final long serialVersionUID = -6608547222643289225L;
	public Message message;
	/**
	 * Constructs a prototypical Event.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 * @exception IllegalArgumentException
	 *                if source is null.
	 */
	public MessageEvent(Object source)
	{
		super(source);
	}

	

}
