/*
 * Exposes message service statistics: four atomic counters for inbound and outbound message counts
 * and byte totals. It also gives live queue views read from the owning DefaultMessageService's
 * dispatcher and broadcaster. When built with a null service, the queue views return empty
 * iterators, zero sizes and an empty state string.
 */
package com.h3c.imf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

class ServiceStatusBean implements MessageServiceMBean {
	
	ServiceStatusBean(DefaultMessageService defaultMessageService) {
		this.defaultMessageService = defaultMessageService;
	}
	
	/**
	 * Package-visible so same-package code can update them; atomics keep concurrent increments
	 * from being lost.
	 */
	AtomicLong outMessageCount = new AtomicLong();
	AtomicLong inMessageCount = new AtomicLong();
	AtomicLong outSize = new AtomicLong();
	AtomicLong inSize = new AtomicLong();
	
	public long getInMessageCount() {
		return inMessageCount.get();
	}

	public long getInSize() {
		return inSize.get();
	}

	public long getOutMessageCount() {
		return outMessageCount.get();
	}

	public long getOutSize() {
		return outSize.get();
	}
	
	public String toString() {
		// Each counter is read separately, so the four numbers are individual snapshots that need
		// not match one another.
		return "\nServiceStatusBean: outMessageCount [" + outMessageCount + "]\ninMessageCount [" + inMessageCount + "]\noutSize [" + outSize + "]\ninSize [" + inSize + "]";
	}

	/**
	 * Waiting messages come from the dispatcher, while the dispatch queue methods below read the
	 * broadcaster.
	 */
	public Iterator<String> getWaitQueue() {
		if (null == defaultMessageService) {
			return (new ArrayList<String>()).iterator();
		} else {
			return defaultMessageService.msgDispatcher.getWaitingMessages();
		}
	}

	public int getWaitQueueSize() {
		if (null == defaultMessageService) {
			return 0;
		} else {
			return  defaultMessageService.msgDispatcher.getWaitPoolSize();
		}
	}

	public Iterator<String> getDispatchQueue() {
		if (null == defaultMessageService) {
			return (new ArrayList<String>()).iterator();
		} else {
			return defaultMessageService.broadcaster.iterator();
		}
	}

	public int getDispatchQueueSize() {
		if (null == defaultMessageService) {
			return 0;
		} else {
			return defaultMessageService.broadcaster.size();
		}
	}
	
	public String getDispatchQueueState() {
		if (null == defaultMessageService) {
			return "";
		} else {
			return defaultMessageService.broadcaster.getPoolState();
		}
	}
	
	/**
	 * Set once in the constructor; the null checks in each queue getter cover a bean built without
	 * a service.
	 */
	private final DefaultMessageService defaultMessageService;
	
}
