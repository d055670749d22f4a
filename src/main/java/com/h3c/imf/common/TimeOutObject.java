/*
 * Wraps a TimeoutHandler as a Delayed entry whose deadline is its construction time plus its
 * timeout, five seconds unless set. getDelay and compareTo both use that deadline, while equality
 * depends only on the handler, so a fresh wrapper can find a queued entry.
 */
package com.h3c.imf.common;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class TimeOutObject implements Delayed{
	
	TimeOutObject(TimeoutHandler handler){
		if(null == handler)
			throw new NullPointerException();
		this.handler = handler;
		
	}
	TimeoutHandler getHandler(){
		return handler;
	}
	@Override
	public int hashCode() {
		int hash = 7;
		int code = (null == handler)?0:handler.hashCode();
		hash = 31*hash + code;
		return hash;
	}
	@Override
	public boolean equals(Object object) {
		if(this == object) return true;
		if((null == object) || (object.getClass() != getClass()))
			return false;
		TimeOutObject myObj = (TimeOutObject)object;
		return (null == handler)?(null == myObj.handler):(handler == myObj.handler || handler.equals(myObj.handler));
	}
	
	public void setTimeout(long timeout,TimeUnit unit){
		// The timeout still counts from construction, not from this call.
		this.timeout = TimeUnit.NANOSECONDS.convert(timeout, unit);
	}
	
	public long getTimeout(TimeUnit unit){
		return unit.convert(this.timeout, TimeUnit.NANOSECONDS);
	}
	@Override
	public long getDelay(TimeUnit unit) {
		// Remaining time until the deadline; e.g. a 2 s timeout with 0.5 s elapsed since
		// construction gives 1.5 s, and it turns negative once overdue.
		return unit.convert(timeout-offset(), TimeUnit.NANOSECONDS);
	}
	

	@Override
	public int compareTo(Delayed other) {
		// Entries with equal handlers compare as 0; otherwise equal deadlines fall back to
		// creation order, so distinct entries never tie. The other entry must be a TimeOutObject
		// or the cast fails.
		if(other.equals(this))
			return 0;
		TimeOutObject otherObj = (TimeOutObject)other;
		// order by absolute deadline, consistent with getDelay()
		long diff = (base + timeout) - (otherObj.base + otherObj.timeout);
		if((0 > diff))
			return -1;
		if((0 < diff))
			return 1;
		if(sequenceNo < otherObj.sequenceNo)
			return -1;
		return 1;
	}
	
	private long offset(){
		return System.nanoTime() - base;
		
	}
	

	
	static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toNanos(5); // nano seconds.
	
	private static final AtomicLong sequencer = new AtomicLong(0);
	
	private TimeoutHandler handler;
	
	private long timeout = DEFAULT_TIMEOUT;
	
	private long base = System.nanoTime();
	
	private long sequenceNo = sequencer.getAndIncrement();
	

	
	
	
	
}
