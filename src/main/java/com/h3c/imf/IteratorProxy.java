/*
 * Adapts an iterator of any element type into one of strings, yielding each element's toString()
 * text.
 */
package com.h3c.imf;

import java.util.Iterator;

class IteratorProxy implements Iterator<String>
{
	Iterator<?> messageIter;
	
	@Override
	public boolean hasNext()
	{
		return this.messageIter.hasNext();
	}

	@Override
	public String next()
	{
		try {
			// messageIter must be set before use. If advancing or converting fails, the exception
			// message, which may be null, is returned as the element.
			return this.messageIter.next().toString();
		}catch (Exception ex) {
			return ex.getMessage();
		}
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
