/*
 * Runs as a service loop that fires TimeoutHandler callbacks once their delays expire. Each call()
 * takes one expired entry from the DelayQueue and runs it, and a stop request that interrupts the
 * wait fires every remaining handler at once before the loop exits.
 */
package com.h3c.imf.common;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *<p>Built in a TimeoutHandler instance to be added into this queue.</p>
 *<p><b>Function:</b>A simple timer util,may be,other yet can be used in this lib rather than Thread.sleep().</p> 
 */
public class TimeOutQueue extends ExecutionService{

	private static final Log logger = LogFactory.getLog(TimeOutQueue.class);
	public TimeOutQueue(boolean daemon){
		super(TimeOutQueue.class.getName());
		policy.setEnableEvent(true);
		policy.setRunAsDaemon(daemon);
		// The service starts during construction, so handlers can be added right away.
		start();
	}
	private final void timeout(TimeoutHandler handler){
		try{
			// A RuntimeException from the handler goes to its onError when it is an ErrorListener
			// and is logged otherwise, so it does not end the loop.
			handler.timeout();
		}catch(RuntimeException ex){
			if(handler instanceof ErrorListener){
				@SuppressWarnings("unchecked")
				ErrorListener<Object> errListener = (ErrorListener)handler;
			    try{
			    	errListener.onError(this, ex);
			    }catch(RuntimeException error){
			    	logger.error("Unexpected error!", error);
			    }
			}else{
				logger.error("Unexpected error !", ex);
			}
		}
	}
	@Override
	public final ReturnAction call(){
		try{
			TimeOutObject timeoutObj = (TimeOutObject)queue.take();
			timeout(timeoutObj.getHandler());
			
		}catch(InterruptedException e){	
			// An interrupt without a stop request just returns CONTINUE and waits again.
			if(isStopRequested()){
				purge();
				return ReturnAction.EXIT;
			}

			
		}
		return ReturnAction.CONTINUE;
	}
	private void purge(){
		Iterator<Delayed> iter = queue.iterator();
		while(iter.hasNext()){
			TimeOutObject timeoutObj = (TimeOutObject)iter.next();
			timeout(timeoutObj.getHandler());
			iter.remove();
		}
		
	}
	
	public void add(TimeoutHandler handler, long timeout , TimeUnit unit){
		TimeOutObject obj = new TimeOutObject(handler);
		obj.setTimeout(timeout, unit);
		queue.offer(obj);
	}
	public boolean remove(TimeoutHandler handler){
		// Works because TimeOutObject equality depends only on the handler.
		TimeOutObject obj= new TimeOutObject(handler);
		return queue.remove(obj);
	}

	private DelayQueue<Delayed> queue = new DelayQueue<Delayed>();

}
