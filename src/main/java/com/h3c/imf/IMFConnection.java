/*
 * Holds one TCP connection to the IMG endpoint and moves framed messages over it, tracking a ready
 * flag that other threads wait on. open() re-creates the channel, connects, registers and marks
 * the connection ready under the write side of a read-write lock, then wakes any thread blocked in
 * waitForReady() or read(). read() and write() share the read side, so they are held off while
 * open() runs, and any I/O failure in either calls freeConnection(), which closes the channel and
 * clears the ready flag. An optional KeepAlive thread uses the last read and write timestamps to
 * send handshakes, drop stale connections and reopen. Metrics counters are updated only when
 * metrics are enabled and a service exists.
 */
package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;
import com.h3c.imf.common.Service;
import com.h3c.imf.common.ServiceListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IMFConnection
{
	private static final Log logger = LogFactory.getLog(IMFConnection.class);

	/**
	 * Upper bound on a whole frame, fixed header included; readMessage() rejects any frame whose
	 * extension plus body would exceed this minus the fixed header length.
	 */
	static final int MAX_MESSAGE_SIZE = 8188;

	public interface Listener extends ServiceListener
	{
		void onError(Service service, Throwable e);
		void onStart(Service service);
		void onStop(Service service);
	}

	public IMFConnection(IMFConfig conf) throws IOException
	{
		// An invalid config fails at once with IllegalArgumentException, before any socket is
		// opened.
		if (false == conf.isValid()) {
			throw new IllegalArgumentException();
		}
		this.init(conf);
		this.procID = conf.getProcID();
		this.procHandle = conf.getProcHandle();
		// The flag is fixed here, so even after register() stores a handle from the IMG reply,
		// later re-registrations from open() still send handle 0.
		this.ignoreProcHandle = (0 == this.procHandle);
		this.isMetricEnabled = conf.isEnableMetrics();
		// The service is built with this connection and started later, by createService() or by
		// the first successful open().
		this.service = new DefaultMessageService(conf, this);
		this.config = conf;
	}

	/**
	 * Closes the previous channel, if any, and opens a fresh, unconnected one. open() calls this
	 * again before each connect, because a closed SocketChannel cannot be connected again.
	 */
	protected void init(IMFConfig config) throws IOException, SocketException
	{
		// The address is re-resolved from the config on each call.
		this.imgAddress = new InetSocketAddress(config.getHostname(),
				config.getPort());
		if (null != this.channel) {
			this.channel.close();
		}
		this.channel = SocketChannel.open();
		Socket socket = this.channel.socket();
		socket.setKeepAlive(true);
		socket.setSoTimeout(config.getSocketTimeout());
		socket.setReceiveBufferSize(config.getSocketRecvBufferSize());
		socket.setSendBufferSize(config.getSocketSendBufferSize());
		socket.setTcpNoDelay(config.isSocketTcpNoDelay());
		// Both timestamps reset to now, so KeepAlive measures idle time from the newest channel
		// rather than the old one.
		this.lastWriteTime = System.currentTimeMillis();
		this.lastReadTime = this.lastWriteTime;
	}

	public void setHandshakeTime(int time)
	{
		if (null != this.keepAlive) {
			this.keepAlive.setHandshakeTime(time);
		}
	}

	public int getHandshakeTime()
	{
		if (null != this.keepAlive) {
			return this.keepAlive.getHandshakeTime();
		}
		// -1 signals that no KeepAlive exists, for example after disableKeepAlive() dropped it.
		return -1;
	}

	public void enableKeepAlive()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("enableKeepAlive()");
		}
		// The thread object is created once and reused; repeated calls only call start() again.
		if (null == this.keepAlive) {
			this.keepAlive = new KeepAlive(this);
			this.keepAlive.setDaemon(true);
		}
		this.keepAlive.start();
	}

	public void disableKeepAlive()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("disableKeepAlive()");
		}
		if (null != this.keepAlive) {
			this.keepAlive.stop();
			// Dropping the reference discards any handshake time set on it; a later enable starts
			// from the default.
			this.keepAlive = null;
		}
	}

	public boolean isKeepAlive()
	{
		return (null != this.keepAlive) && this.keepAlive.isRunning();
	}

	public Listener getListener()
	{
		return this.listener;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public MessageService createService()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("createService()");
		}
		if (false == this.service.isRunning()) {
			this.service.start();
		}
		return this.service;
	}

	public void open() throws IOException, RegisterException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("open() - imgAddress=" + this.imgAddress);
		}
		// An already ready connection is left as is, so repeated calls do not reconnect.
		if (this.isReady()) {
			return;
		}
		try {
			this.wLock.lockInterruptibly();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		try {
			// Runs under the write lock, so read(), write() and freeConnection(), which take the
			// read lock, cannot touch the channel while it is replaced and registered.
			this.init(this.config);
			this.channel.connect(this.imgAddress);
			this.register();
			// The flag is set only after registration succeeded; an exception from connect or
			// register skips it and the waiters stay blocked.
			this.ready = true;
			if (false == this.service.isRunning()) {
				this.service.start();
			}
			try {
				this.readyLock.lock();
				// Wakes threads in waitForReady() and read() that are waiting for the connection
				// to come up.
				this.readyCond.signalAll();
			} finally {
				this.readyLock.unlock();
			}
		} finally {
			this.wLock.unlock();
		}
		if (true == this.ready) {
			// Subscriptions are re-sent after the lock is released, since the broadcaster may
			// write through write(), which needs the read lock.
			this.service.getMessageBroadcaster().registerAllSubscribeMsg();
		}
		try {
			if (null != this.listener) {
				this.listener.onStart(null);
			}
		} catch (Exception e) {
			logger.warn("Exception igored!", e);
		}
	}

	private void register() throws IOException, RegisterException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("register()");
		}
		// Registration frames address TARGET_IMG and carry a 4-byte body: 1 when isMaster is set,
		// otherwise 0.
		MessageHeader header = new MessageHeader(MessageType.REGISTER,
				0, TARGET_IMG);
		header.setSrcProcID(this.procID);
		if (false == this.ignoreProcHandle) {
			header.setSrcProcHandle(this.procHandle);
		} else {
			header.setSrcProcHandle(0);
		}
		ByteBuffer regData = ByteBuffer.allocate(Integer.SIZE >>> 3);
		regData.putInt(this.isMaster ? 1 : 0);
		MessageImpl msg = new MessageImpl(header,true);
		msg.setBody(regData);
		this.writeMessage(msg);
		// Sent and read directly on the channel, bypassing the ready check in write(), because
		// ready is still false at this point.
		MessageImpl resp = this.readMessage();
		assert (resp.getType() == MessageType.REGISTER);
		if (logger.isTraceEnabled()) {
			logger.trace("register() - Responsed");
		}
		try {
			// The first int of the reply's first data buffer is an error code, with 0 meaning
			// success.
			ByteBuffer data = resp.getData().get(0);
			int errorCode = data.getInt();
			if (errorCode != 0) {
				throw RegisterException.create(errorCode);
			}
		} catch (RuntimeException e) {
			RegisterException ex = new RegisterException(
					"Invalid data in the message, msg=" + msg);
			ex.initCause(e);
			throw ex;
		}
		// The IMG-assigned handle comes from the reply's destination and is used as the source
		// handle in later handshakes.
		this.procHandle = resp.getDestination().getProcHandle();
		if (logger.isInfoEnabled()) {
			logger.info("Registered to IMG! ProcID=" + this.procID
					+ ", ProcHandle=" + this.procHandle);
		}
	}

	public void close()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("close()");
		}
		if (null != this.service) {
			this.service.stop();
		}
		if (null != this.keepAlive) {
			this.keepAlive.stop();
		}
		// freeConnection() also notifies the listener through onError with a
		// ServiceStoppedException.
		this.freeConnection();
	}

	public boolean isReady()
	{
		return this.ready;
	}

	public void waitForReady(int timeout) throws InterruptedException,
			TimeoutException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("waitForReady(int timeout=" + timeout + ")");
		}
		this.readyLock.lockInterruptibly();
		try {
			while (false == this.ready) {
				// A timeout of zero or less waits with no limit; a positive value is in seconds.
				if (0 >= timeout) {
					this.readyCond.await();
				} else {
					// A wait that timed out throws only if the flag is still false, so a
					// connection that became ready just as time ran out still returns normally.
					if ((false == this.readyCond
							.await(timeout, TimeUnit.SECONDS)) && (false == this.ready)) {
						throw new TimeoutException();
					}
				}
			}
		} finally {
			this.readyLock.unlock();
		}
	}
	
	public boolean connectLoopCheck()
	{
		InetAddress localAddress = this.channel.socket().getLocalAddress();
		int localPort = this.channel.socket().getLocalPort();
		
		InetAddress remoteAddress = this.channel.socket().getInetAddress();
		int remotePort = this.channel.socket().getPort();
		
		// True when the socket's local and remote endpoints match, which happens when TCP connects
		// a port to itself; KeepAlive drops the connection in that case.
		return localAddress.equals(remoteAddress) && localPort == remotePort;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n                 IMG: " + this.imgAddress.toString());
		sb.append("\n         IsConnected: " + this.channel.isConnected());
		sb.append("\n             IsReady: " + this.ready);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",Locale.ENGLISH);
		sb.append("\n      LastWriteTime: "
				+ sdf.format(new Date(this.lastWriteTime)));
		sb
				.append("\n      LastReadTime: "
						+ sdf.format(new Date(this.lastReadTime)));
		if (this.isMetricEnabled && (null != this.service)) {
			sb.append("\n         Metric Data:").append(
					this.service.getServiceStatusBean());
		}
		return sb.toString();
	}

	protected int getProcId()
	{
		return this.procID;
	}

	protected int getProcHandle()
	{
		return this.procHandle;
	}

	protected Message read() throws IOException, InterruptedException
	{
		if (false == this.isReady()) {
			try {
				// A zero timeout never times out, so this blocks until open() signals readiness.
				this.waitForReady(0);
			} catch (TimeoutException e) {
				logger.warn("read() - exception ignored", e);
			}
		}
		this.rLock.lockInterruptibly();
		try {
			try {
				MessageImpl readMessage = this.readMessage();
				if (logger.isTraceEnabled()) {
					logger.trace("read() - readMessage=" + readMessage);
				}
				return readMessage;
			} catch (IOException e) {
				logger.warn("I/O error, connection reset!", e);
				// Clearing the ready flag here lets KeepAlive notice and reopen the connection on
				// its next run.
				this.freeConnection();
				throw e; 
			}
		} finally {
			this.rLock.unlock();
		}
	}

	protected void write(Message msg) throws IOException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("write(Message msg=" + msg + ")");
		}
		if (!this.ready)
		{
			// Unlike read(), this fails at once instead of waiting for the connection to become
			// ready.
			throw new ConnectionIsNotReadyException();
		}
		try {
			this.rLock.lockInterruptibly();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		try {
			this.writeMessage((MessageImpl) msg);
		} catch (IOException e) {
			logger.warn("I/O error, connection reset!", e);
			this.freeConnection();
			throw e; 
		} finally {
			this.rLock.unlock();
		}
	}

	protected void handShake()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("handShake()");
		}
		// The handshake is queued through the message service rather than written directly, and it
		// expects no response.
		MessageHeader header = new MessageHeader(MessageType.SHAKEHAND,
				0, TARGET_IMG);
		header.setSrcProcID(this.procID);
		header.setSrcProcHandle(this.procHandle);
		MessageImpl msg = new MessageImpl(header,false);
		this.service.sendMessage(msg);
	}

	protected void freeConnection()
	{
		if (logger.isTraceEnabled()) {
			logger.trace("freeConnection()");
		}
		try {
			// Taking the read lock makes this wait while open() holds the write lock, so it cannot
			// close a channel that open() is still setting up.
			this.rLock.lock();
			try {
				this.channel.close();
			} catch (IOException e) {
				logger.warn("freeConnection() - exception ignored", e);
			}
			// ready is cleared even if closing failed, so readers block and writers fail until the
			// next successful open().
			this.ready = false;
		} finally {
			this.rLock.unlock();
		}
		try {
			if (null != this.listener) {
				this.listener.onError(null, new ServiceStoppedException());
			}
		} catch (Exception e) {
			logger.warn("Exception igored!", e);
		}
	}

	protected void handleError(Exception error)
	{
		if (null != this.listener) {
			// The listener is told first and the error is logged after.
			this.listener.onError(null, error);
		}
		logger.error("handleError(Exception) - Unexpected error!", error);
	}

	long getLastReadTime()
	{
		return this.lastReadTime;
	}

	long getLastWriteTime()
	{
		return this.lastWriteTime;
	}

	private void writeMessage(MessageImpl msg) throws IOException
	{
		// The body and header buffers are written with a single gathering write, so their order in
		// the array is their order on the wire.
		ByteBuffer[] buffers = msg.getBuffers();
		long remaining = 0;
		for (ByteBuffer buf : buffers) {
			remaining += buf.remaining();
		}
		long totalSize = remaining;

		// A write may send only part of the bytes, so it loops until the summed remaining count of
		// all buffers reaches zero.
		while (remaining > 0) {
			remaining -= this.channel.write(buffers);
		}
		if (this.isMetricEnabled && (null != this.service)) {
			this.metricBean = this.service.getServiceStatusBean();
			this.metricBean.outMessageCount.getAndIncrement();
			this.metricBean.outSize.addAndGet(totalSize);
		}
		this.lastWriteTime = System.currentTimeMillis();
	}

	private MessageImpl readMessage() throws IOException
	{
		ByteBuffer headerBuffer = ByteBuffer
				.allocate(MessageHeader.FIX_LENGTH);
		int len = 0;
		// Reads block until the whole fixed-length header arrives; -1 from the channel means the
		// peer closed, which surfaces as EOFException.
		while (headerBuffer.hasRemaining()) {
			len = this.channel.read(headerBuffer);
			if (-1 == len) {
				throw new EOFException("End of stream!");
			}
		}
		MessageHeader header = new MessageHeader(headerBuffer);
		MessageImpl msg = new MessageImpl(header,false);
		int dataLength = header.getDataLength();
		// A zero data length with no extension returns here, as there is nothing more to read.
		if ((0 == dataLength) && (header.getHeaderLength() <= MessageHeader.FIX_LENGTH)) {
			this.lastReadTime = System.currentTimeMillis();
			return msg;
		}
		int headerLength = header.getHeaderLength();
		// Bytes beyond the fixed header form the header extension, which is read into the same
		// buffer just before the body.
		int extendLength = headerLength - MessageHeader.FIX_LENGTH;
		int capacity = extendLength + dataLength;

		// For example, with a fixed length F, headerLength F+8 and dataLength 100 give
		// extendLength 8 and capacity 108, accepted only if 108 <= MAX_MESSAGE_SIZE - F; negative
		// or zero results are rejected before allocation.
		if ((headerLength < MessageHeader.FIX_LENGTH) || (0 > extendLength) || (0 > dataLength)
				|| (0 >= capacity)
				|| (capacity > (MAX_MESSAGE_SIZE - MessageHeader.FIX_LENGTH))) {
			throw new IOException(
					"Fatal error! IMG returns illegal values (extendLength :"
							+ extendLength + ", capacity: " + capacity + "); "
							+ "Content: \n" + header + "), HEX: "
							+ ByteUtils.dumpBuffer(headerBuffer));
		}

		ByteBuffer readingBuffer = ByteBuffer.allocate(capacity);
		while (readingBuffer.hasRemaining()) {
			len = this.channel.read(readingBuffer);
			if (-1 == len) {
				throw new EOFException("End of stream!");
			}
		}
		// The first extendLength bytes become the header extension as an independent slice of the
		// buffer.
		if (0 < extendLength) {
			readingBuffer.position(0);
			readingBuffer.limit(extendLength);
			header.setExtension(readingBuffer.slice());
		}
		readingBuffer.position(extendLength);
		readingBuffer.limit(capacity);

		// The body is the remaining dataLength bytes, exposed read-only so callers cannot change
		// the received data.
		ByteBuffer body = readingBuffer.slice().asReadOnlyBuffer();
		msg.setBody(body);
		this.lastReadTime = System.currentTimeMillis();

		if (this.isMetricEnabled && (null != this.service)) {
			this.metricBean = this.service.getServiceStatusBean();
			this.metricBean.inMessageCount.getAndIncrement();
			this.metricBean.inSize.addAndGet(header.getHeaderLength()
					+ header.getDataLength());
		}

		return msg;
	}

	/**
	 * The read side is shared by read(), write() and freeConnection(); the write side is taken
	 * only by open().
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock rLock = this.rwLock.readLock();
	private final ReentrantReadWriteLock.WriteLock wLock = this.rwLock.writeLock();
	private final boolean isMetricEnabled;

	private ReentrantLock readyLock = new ReentrantLock();
	/**
	 * Signalled by open() once ready is set; waitForReady() waits on it.
	 */
	protected final Condition readyCond = this.readyLock.newCondition();
	protected boolean isMaster = false;

	private final boolean ignoreProcHandle;
	private KeepAlive keepAlive;
	private int procHandle;
	private final int procID;
	private long lastReadTime, lastWriteTime;
	private DefaultMessageService service;
	private Listener listener;
	private SocketChannel channel;
	private InetSocketAddress imgAddress;
	/**
	 * Volatile so isReady() and KeepAlive see changes made on other threads without taking a lock.
	 */
	private volatile boolean ready;

	/**
	 * Source and destination 0,0 addresses the IMG itself for registration and handshake frames.
	 */
	private static final MessageTargetImpl TARGET_IMG = new MessageTargetImpl(0, 0);

	private IMFConfig config;

	private ServiceStatusBean metricBean;

}
