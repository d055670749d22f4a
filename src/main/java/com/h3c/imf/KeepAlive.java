/*
 * Runs a periodic check for one IMFConnection as an ExecutionService task. Each call either
 * reopens a connection that is not ready or, for a ready one, sends a handshake after write
 * inactivity and frees the connection when it is connected to itself or when read inactivity lasts
 * too long. The handshake time is in seconds and never below 90; the check interval is stored in
 * the policy as milliseconds.
 */
package com.h3c.imf;

import com.h3c.imf.common.DefaultServiceListener;
import com.h3c.imf.common.ExecutionService;
import com.h3c.imf.common.ReturnAction;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class KeepAlive extends ExecutionService
{
	public final static int DEFAULT_HANDSHAKE_TIME = 90;
	public final static int DEFAULT_INTERVAL = 20;

	private static final Log logger = LogFactory.getLog(KeepAlive.class);

	KeepAlive(IMFConnection connection)
	{
		this(connection, DEFAULT_HANDSHAKE_TIME);
	}

	KeepAlive(IMFConnection connection, int handshakeTime)
	{
		// The service name includes the connection's proc ID and handle, taken when the thread
		// object is built.
		super(KeepAlive.class.getName() + "." + connection.getProcId() + "."
				+ connection.getProcHandle());
		if (logger.isTraceEnabled()) {
			logger.trace("KeepAlive(IMFConnection connection=" + connection
					+ ", int maxHandshakeTime=" + handshakeTime + ")");
		}
		policy.setIdleTime(TimeUnit.SECONDS.toMillis(DEFAULT_INTERVAL));
		this.connection = connection;
		this.setHandshakeTime(handshakeTime);
		this.setListener(new DefaultServiceListener());
	}

	public void setCheckInterval(int interval)
	{
		policy.setIdleTime(TimeUnit.SECONDS.toMillis(interval));
	}

	public void setDaemon(boolean daemon)
	{
		policy.setRunAsDaemon(daemon);
	}

	public boolean isDaemon()
	{
		return policy.isRunAsDaemon();
	}

	public int getCheckInterval()
	{
		// The interval is stored in milliseconds, so any sub-second part is dropped here, for
		// example 1500 ms reads back as 1.
		return (int) TimeUnit.MILLISECONDS.toSeconds(policy.getIdleTime());
	}

	public final ReturnAction call() throws IOException, RegisterException
	{
		if (this.connection.isReady()) {

			long millis = TimeUnit.SECONDS.toMillis(this.handShakeTime);
			long idleTime = System.currentTimeMillis()
					- this.connection.getLastWriteTime();

			// With the default 90 seconds, a handshake is sent once 90000 ms have passed since the
			// last write.
			if (idleTime >= millis) {
				this.connection.handShake();
			}
			
			if( true==this.connection.connectLoopCheck() )
			{
				logger.error("System error, imf4j connect to itself, the socket must be shutdown.");
				this.connection.freeConnection();
			}
			else
			{
				idleTime = System.currentTimeMillis()
						- this.connection.getLastReadTime();
				// Three handshake periods without any read, 270000 ms at the default, count as a
				// dead link and free the connection.
				if (idleTime >= (millis * 3)) {
					if (logger.isTraceEnabled()) {
						logger.trace("Max idle time exceeded, freeing connection");
					}
					this.connection.freeConnection();
				}
			}
		} else {
			try {
				// A failed reconnect is only logged at debug level and retried on a later call; a
				// RegisterException propagates to the caller.
				this.connection.open();
			} catch (IOException e) {
				logger.debug("Try to connect to img/img.exe, I/O return \""
						+ e.getMessage() + "\"");
			}
		}
		// Every path returns CONTINUE, so the check itself never asks to stop.
		return ReturnAction.CONTINUE;
	}


	public int getHandshakeTime()
	{
		return this.handShakeTime;
	}

	public void setHandshakeTime(int handShakeTime)
	{
		// Values below the default are raised to it: 30 becomes 90, while 120 is kept.
		if (handShakeTime < DEFAULT_HANDSHAKE_TIME) {
			this.handShakeTime = DEFAULT_HANDSHAKE_TIME;
		} else {
			this.handShakeTime = handShakeTime;
		}
	}

	private IMFConnection connection;
	private int handShakeTime;

}
