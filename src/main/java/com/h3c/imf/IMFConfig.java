package com.h3c.imf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 
 * This class provides a unified way to get the system configuration.
 * 
 */
public class IMFConfig implements Cloneable {

	private static final int TCP_PORT_MAX = 65535;
	private static final int DEFAULT_SO_BUFSIZE = 8192;

	/** default process handle */
	public static final int DEFAULT_PROC_HANDLE = 0;

	/** Default number of broadcast thread */
	public static final int DEFAULT_BROADCAST_THREAD_NUM = 5;

	/** Default socket timeout */
	public static final int DEFAULT_SOCKET_TIMEOUT = 0;

	/** Default broadcast queue size */
	public static final int DEFAULT_BROADCAST_QUEUE_SIZE = 50000;

	/** Default IMG port */
	public static final int DEFAULT_IMG_PORT = 8800;

	/** Default message timeout in seconds */
	public static final int DEFAULT_MESSAGE_TIMEOUT = 3;

	/** Default maximum of broadcast thread */
	public static final int DEFAULT_MAX_BROADCAST_THREAD = 100;

	/**
	 * Alternative key names accepted by load. toString and save write only the names under
	 * CONFIG_PREFIX.
	 */
	public interface CompatibleNames {
		String CONFIG_NAME_IP = "java.cpp.ip";
		String CONFIG_NAME_PORT = "java.cpp.port";
		String CONFIG_NAME_PROCID = "java.cpp.proc.id";
		String CONFIG_NAME_TIMEOUT = "java.cpp.timeout";
	}

	public static final String CONFIG_PREFIX = "com.h3c.imf";

	public static final String IMG_PORT = CONFIG_PREFIX + ".imgPort";
	public static final String IMG_HOST = CONFIG_PREFIX + ".imgHost";

	public static final String PROC_HANDLE = CONFIG_PREFIX + ".procHandle";
	public static final String PROC_ID = CONFIG_PREFIX + ".procID";

	public static final String READER_THREAD_PRIORITY = CONFIG_PREFIX + ".readerThreadPriority";
	public static final String WRITER_THREAD_PRIORITY = CONFIG_PREFIX + ".writerThreadPriority";
	public static final String DISPATCHER_THREAD_PRIORITY = CONFIG_PREFIX + ".dispatcherThreadPriority";

	public static final String BROADCASTQUEUE_SIZE = CONFIG_PREFIX + ".broadcastQueueSize";
	public static final String NUM_OF_BROADCAST_THREADS = CONFIG_PREFIX + ".numOfBroadcastThreads";
	public static final String MAX_NUM_OF_BROADCAST_THREADS = CONFIG_PREFIX + ".maxNumOfBroadcastThreads";
	public static final String BROADCAST_THREAD_PRIORITY = CONFIG_PREFIX + ".broadcastThreadPriority";

	public static final String SOCKET_TIMEOUT = CONFIG_PREFIX + ".socketTimeout";
	public static final String SOCKET_SENDBUFFER = CONFIG_PREFIX + ".socketSendBuffer";
	public static final String SOCKET_RECVBUFFER = CONFIG_PREFIX + ".socketRecvBuffer";
	public static final String SOCKET_TCP_NODELAY = CONFIG_PREFIX + ".socketTcpNoDelay";

	public static final String METRICS = CONFIG_PREFIX + ".metrics";
	public static final String MESSAGE_TIMEOUT = CONFIG_PREFIX + ".msgTimeout";

	private Properties props = new Properties();
	private int readerThreadPriority;
	private int writerThreadPriority;
	private int dispatcherThreadPriority;
	private int broadcastThreadPriority;

	private String hostname;
	private int port;
	private int procID;
	private int procHandle;

	private int numOfBroadcastThreads;
	private int maxBroadcastThreads;
	private int broadcastQueueSize;

	private int socketTimeout;

	private int socketRecvBufferSize;
	private int socketSendBufferSize;
	private boolean socketTcpNoDelay;

	private int msgTimeout;

	private boolean enableMetrics;

	/**
	 * Default constructor
	 * 
	 */
	public IMFConfig() {
		this.hostname = "";
		this.port = DEFAULT_IMG_PORT;
		// -1 fails isValid, so a config made by this constructor is invalid until a positive
		// procID is set or loaded.
		this.procID = -1;
		this.procHandle = DEFAULT_PROC_HANDLE;

		this.numOfBroadcastThreads = DEFAULT_BROADCAST_THREAD_NUM;
		this.maxBroadcastThreads = DEFAULT_MAX_BROADCAST_THREAD;
		this.broadcastQueueSize = DEFAULT_BROADCAST_QUEUE_SIZE;
		this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;

		// The unconnected socket exists only to read the platform's default buffer sizes and
		// TCP_NODELAY setting. Each query falls back on its own if it throws.
		final Socket socket = new Socket();
		try {
			this.socketRecvBufferSize = socket.getReceiveBufferSize();
		} catch (SocketException e) {
			this.socketRecvBufferSize = DEFAULT_SO_BUFSIZE;
		}

		try {
			this.socketSendBufferSize = socket.getSendBufferSize();
		} catch (SocketException e) {
			this.socketSendBufferSize = DEFAULT_SO_BUFSIZE;
		}

		try {
			this.socketTcpNoDelay = socket.getTcpNoDelay();
		} catch (SocketException e) {
			this.socketTcpNoDelay = false;
		}

		try {
			socket.close();
		} catch (IOException e) {
			// never connected, nothing to release
		}

		this.msgTimeout = DEFAULT_MESSAGE_TIMEOUT;
		this.enableMetrics = false;

		// The reader, writer and dispatcher threads default to the highest priority, while
		// broadcast threads default to normal.
		this.readerThreadPriority = Thread.MAX_PRIORITY;
		this.writerThreadPriority = Thread.MAX_PRIORITY;
		this.dispatcherThreadPriority = Thread.MAX_PRIORITY;
		this.broadcastThreadPriority = Thread.NORM_PRIORITY;
	}

	/**
	 * Constructor
	 * 
	 * @param hostname Host name or IP address
	 * @param port IMG port
	 * @param procID ID allocated by the IMG
	 * @param procHandle handle of the ProcID
	 */
	public IMFConfig(String hostname, int port, int procID, int procHandle) {
		// Runs the default constructor first, so every field not passed here keeps its default
		// before the four given values override it.
		this();

		this.hostname = hostname;
		this.port = port;
		this.procID = procID;
		this.procHandle = procHandle;

		// props is filled only when the arguments pass isValid. Otherwise getProperty returns null
		// for every key until load or save runs.
		if (isValid()) {
			this.initProperties();
		}
	}

	/**
	 * Constructor with default port
	 * 
	 * @param hostname IP address
	 * @param procID ID allocated by the IMG
	 */
	public IMFConfig(String hostname, int procID) {
		this(hostname, DEFAULT_IMG_PORT, procID);
	}

	/**
	 * Constructor
	 * 
	 * @param hostname IP address of the IMG
	 * @param port TCP port of the IMG
	 * @param procID ID allocated by the IMG
	 */
	public IMFConfig(String hostname, int port, int procID) {
		// The procHandle defaults to 0 here, which is within the range isValid accepts.
		this(hostname, port, procID, DEFAULT_PROC_HANDLE);
	}

	/**
	 * Null, empty and all-whitespace strings count as blank, using Character.isWhitespace.
	 */
	private final static boolean isBlank(final String string) {
		final int length;
		if ((string == null) || ((length = string.length()) == 0)) {
			return true;
		} else {
			for (int index = 0; index < length; index++) {
				if (!Character.isWhitespace(string.charAt(index))) {
					return false;
				}
			}
			return true;
		}
	}

	private int parseInt(final String val) {
		if (isBlank(val)) {
			throw new IllegalArgumentException("Empty String!");
		}

		int rc;
		final String strim = val.trim();
		// A "0x" or "0X" prefix selects hex, so "0x1F90" gives 8080. A leading sign before the
		// prefix is not treated as hex, so the decimal parse rejects it.
		if (strim.startsWith("0x") || strim.startsWith("0X")) {
			rc = Integer.parseInt(strim.substring(2), 16);
		} else {
			rc = Integer.parseInt(strim);
		}

		return rc;
	}

	/**
	 * Load IMF environment from a properties file
	 * 
	 * @param in Input properties file
	 * @throws IOException read file fail
	 */
	public void load(InputStream in) throws IOException {
		// Clear contents of current property list
		this.props.clear();

		// props is cleared first, so getProperty afterwards returns only entries from this stream.
		// Fields whose keys are absent keep their current values rather than returning to
		// defaults.
		this.props.load(in);

		// Keys are matched case-insensitively, and each alternative name in CompatibleNames sets
		// the same field as its main name. If both forms are present, the one enumerated last
		// wins, and Properties gives no fixed enumeration order.
		for (final Enumeration<?> en = this.props.propertyNames(); en.hasMoreElements();) {
			final Object obj = en.nextElement();
			if (!(obj instanceof String)) {
				continue;
			}

			final String key = (String) obj;
			final String val = this.props.getProperty(key);

			if (key.equalsIgnoreCase(IMG_HOST) || key.equalsIgnoreCase(CompatibleNames.CONFIG_NAME_IP)) {
				this.hostname = val;
			}
			if (key.equalsIgnoreCase(IMG_PORT) || key.equalsIgnoreCase(CompatibleNames.CONFIG_NAME_PORT)) {
				// A blank or non-numeric value throws IllegalArgumentException out of load. Fields
				// already assigned in this loop keep their new values.
				this.port = parseInt(val);
			}
			if (key.equalsIgnoreCase(PROC_ID) || key.equalsIgnoreCase(CompatibleNames.CONFIG_NAME_PROCID)) {
				this.procID = parseInt(val);
			}
			if (key.equalsIgnoreCase(PROC_HANDLE)) {
				this.procHandle = parseInt(val);
			}
			if (key.equalsIgnoreCase(BROADCASTQUEUE_SIZE)) {
				this.broadcastQueueSize = parseInt(val);
			}
			if (key.equalsIgnoreCase(NUM_OF_BROADCAST_THREADS)) {
				this.numOfBroadcastThreads = parseInt(val);
			}
			if (key.equalsIgnoreCase(SOCKET_TIMEOUT)) {
				this.socketTimeout = parseInt(val);
			}
			if (key.equalsIgnoreCase(SOCKET_RECVBUFFER)) {
				this.socketRecvBufferSize = parseInt(val);
			}
			if (key.equalsIgnoreCase(SOCKET_SENDBUFFER)) {
				this.socketSendBufferSize = parseInt(val);
			}
			if (key.equalsIgnoreCase(SOCKET_TCP_NODELAY)) {
				// Boolean.valueOf gives true only for "true" in any letter case. Any other text,
				// including "yes" or "1", gives false.
				this.socketTcpNoDelay = Boolean.valueOf(val);
			}
			if (key.equalsIgnoreCase(METRICS)) {
				this.enableMetrics = Boolean.valueOf(val);
			}

			if (key.equalsIgnoreCase(MESSAGE_TIMEOUT) || key.equalsIgnoreCase(CompatibleNames.CONFIG_NAME_TIMEOUT)) {
				// Goes through the setter so the lower bound of 1 also applies to loaded values.
				setMsgTimeout(parseInt(val));
			}

			if (key.equalsIgnoreCase(READER_THREAD_PRIORITY)) {
				this.readerThreadPriority = parseInt(val);
			}
			if (key.equalsIgnoreCase(WRITER_THREAD_PRIORITY)) {
				this.writerThreadPriority = parseInt(val);
			}
			if (key.equalsIgnoreCase(DISPATCHER_THREAD_PRIORITY)) {
				this.dispatcherThreadPriority = parseInt(val);
			}
			if (key.equalsIgnoreCase(BROADCAST_THREAD_PRIORITY)) {
				this.broadcastThreadPriority = parseInt(val);
			}
			if (key.equalsIgnoreCase(MAX_NUM_OF_BROADCAST_THREADS)) {
				this.maxBroadcastThreads = parseInt(val);
			}
		}
	}

	/**
	 * Check settings
	 * 
	 * @return True if all settings are valid
	 */
	public boolean isValid() {
		boolean rc = true;

		// Valid ranges are: non-blank hostname, port 1 to 65534, procID 1 to 65535, procHandle 0
		// to 65535, a positive queue size and maximum, and 1 to DEFAULT_MAX_BROADCAST_THREAD
		// broadcast threads. Thread priorities and socket values are not checked here.
		rc &= ((null != this.hostname) && (0 < this.hostname.trim().length()));
		rc &= ((0 < this.port) && (this.port < TCP_PORT_MAX));
		rc &= ((0 < this.procID) && (this.procID <= TCP_PORT_MAX));
		rc &= ((0 <= this.procHandle) && (this.procHandle <= TCP_PORT_MAX));
		rc &= (0 < this.broadcastQueueSize);
		rc &= ((0 < this.maxBroadcastThreads));
		rc &= ((0 < this.numOfBroadcastThreads) && (this.numOfBroadcastThreads <= DEFAULT_MAX_BROADCAST_THREAD));

		return rc;
	}

	/**
	 * Write current settings to a properties file
	 * 
	 * @param out Output stream of the properties file
	 * @throws IOException write file fail
	 */
	public void save(OutputStream out) throws IOException {
		// An invalid configuration writes nothing and throws nothing, so the output stream may be
		// left empty.
		if (this.isValid()) {
			this.initProperties();
			this.props.store(out, "IMF for Java Configuration");
		}
	}

	/**
	 * Search for the property with the specified key in this property list.
	 * 
	 * @param key Property name
	 * @return The value against the given key, returns NULL if not found
	 */
	public String getProperty(String key) {
		return this.props.getProperty(key);
	}

	/**
	 * Search for the property with the specified key in this property list.
	 * 
	 * @param key Property name
	 * @param defaultValue The default value
	 * @return The value against the given key, returns defaultValue if not found
	 */
	public String getProperty(String key, String defaultValue) {
		return this.props.getProperty(key, defaultValue);
	}

	/**
	 * Calls the Hashtable method put.
	 * 
	 * @param key Property name
	 * @param value Property value
	 */
	public void setProperty(String key, String value) {
		this.props.setProperty(key, value);
	}

	/**
	 * Retrieve the IP address of the IMG
	 * 
	 * @return the IP address of the IMG
	 */
	public String getHostname() {
		return this.hostname;
	}

	/**
	 * Set the IP address of the IMG
	 * 
	 * @param hostname IP address of the IMG
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Retrieve the IMG TCP port
	 * 
	 * @return IMG TCP port
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * Set the IMG TCP port
	 * 
	 * @param port IMG TCP port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Retrieve the ID allocated by the IMG
	 * 
	 * @return ID allocated by the IMG
	 */
	public int getProcID() {
		return procID;
	}

	/**
	 * Set the ID to the settings.
	 * 
	 * @param procID The ID allocated by the IMG
	 */
	public void setProcID(int procID) {
		this.procID = procID;
	}

	/**
	 * Retrieve the handle of the ProcID by the IMG
	 * 
	 * @return handle of the ProcID
	 */
	public int getProcHandle() {
		return this.procHandle;
	}

	/**
	 * Set the handle of the ProcID
	 * 
	 * @param procHandle the handle of the ProcID
	 */
	public void setProcHandle(int procHandle) {
		this.procHandle = procHandle;
	}

	/**
	 * Set the IMG ID and ProcHandle to the settings.
	 * 
	 * @param target The source of the message, represented by an IMG ID and a ProcHandle
	 */
	public void setSource(MessageTarget target) {
		this.procID = target.getProcId();
		this.procHandle = target.getProcHandle();
	}

	/**
	 * Get number of broadcast threads.
	 * 
	 * @return number of broadcast threads
	 */
	public int getNumOfBroadcastThreads() {
		return numOfBroadcastThreads;
	}

	/**
	 * Set number of broadcast threads.
	 * 
	 * @param numOfDispatchThreads number of broadcast threads
	 */
	public void setNumOfBroadcastThreads(int numOfDispatchThreads) {
		this.numOfBroadcastThreads = numOfDispatchThreads;
	}

	/**
	 * Get queue size of broadcast messages.
	 * 
	 * @return queue size of broadcast messages
	 */
	public int getBroadcastQueueSize() {
		return broadcastQueueSize;
	}

	/**
	 * Set queue size of broadcast messages.
	 * 
	 * @param broadcastQueueSize queue size of broadcast messages
	 */
	public void setBroadcastQueueSize(int broadcastQueueSize) {
		this.broadcastQueueSize = broadcastQueueSize;
	}

	/**
	 * Get the TCP socket timeout
	 * 
	 * @return socket timeout
	 */
	public int getSocketTimeout() {
		return socketTimeout;
	}

	public boolean isSocketTcpNoDelay() {
		return socketTcpNoDelay;
	}

	public void setSocketTcpNoDelay(boolean socketTcpNoDelay) {
		this.socketTcpNoDelay = socketTcpNoDelay;
	}

	/**
	 * Set the TCP socket timeout
	 * 
	 * @param socketTimeout socket timeout
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Get the TCP socket RECEIVE buffer size
	 * 
	 * @return TCP socket buffer size
	 */
	public int getSocketRecvBufferSize() {
		return this.socketRecvBufferSize;
	}

	/**
	 * Set the TCP socket RECEIVE buffer size
	 * 
	 * @param socketRecvBufferSize TCP socket buffer size
	 */
	public void setSocketRecvBufferSize(int socketRecvBufferSize) {
		this.socketRecvBufferSize = socketRecvBufferSize;
	}

	/**
	 * Get the TCP socket SEND buffer size
	 * 
	 * @return TCP socket buffer size
	 */
	public int getSocketSendBufferSize() {
		return this.socketSendBufferSize;
	}

	/**
	 * Set the TCP socket SEND buffer size
	 * 
	 * @param socketSendBufferSize TCP socket buffer size
	 */
	public void setSocketSendBufferSize(int socketSendBufferSize) {
		this.socketSendBufferSize = socketSendBufferSize;
	}

	/**
	 * Get message timeout value, in seconds
	 * 
	 * @return Message timeout value, in seconds
	 */
	public int getMsgTimeout() {
		return msgTimeout;
	}

	/**
	 * Set message timeout value; values below 1 are raised to 1
	 * 
	 * @param timeout message timeout value
	 */
	public void setMsgTimeout(int timeout) {
		// Values below 1 are raised to 1. For example, 0 or -5 becomes 1, and 3 stays 3.
		this.msgTimeout = 1 > timeout ? 1 : timeout;
	}

	public boolean isEnableMetrics() {
		return enableMetrics;
	}

	public void setEnableMetrics(boolean enabled) {
		this.enableMetrics = enabled;
	}

	/**
	 * Accepts Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, that is 1 to 10. Anything outside throws
	 * IllegalArgumentException before the field is changed.
	 */
	private void validThreadPriority(int val) {
		if ((val < Thread.MIN_PRIORITY) || (val > Thread.MAX_PRIORITY)) {
			throw new IllegalArgumentException("Invalid thread priority value " + val);
		}
	}

	public int getReaderThreadPriority() {
		return readerThreadPriority;
	}

	public void setReaderThreadPriority(int readerThreadPriority) {
		validThreadPriority(readerThreadPriority);
		this.readerThreadPriority = readerThreadPriority;
	}

	public int getWriterThreadPriority() {
		return writerThreadPriority;
	}

	public void setWriterThreadPriority(int writeThreadPriority) {
		validThreadPriority(writeThreadPriority);
		this.writerThreadPriority = writeThreadPriority;
	}

	public int getDispatcherThreadPriority() {
		return dispatcherThreadPriority;
	}

	public void setDispatcherThreadPriority(int dispatcherThreadPriority) {
		validThreadPriority(dispatcherThreadPriority);
		this.dispatcherThreadPriority = dispatcherThreadPriority;
	}

	public int getBroadcastThreadPriority() {
		return broadcastThreadPriority;
	}

	public void setBroadcastThreadPriority(int broadcastThreadPriority) {
		validThreadPriority(broadcastThreadPriority);
		this.broadcastThreadPriority = broadcastThreadPriority;
	}

	public int getMaxBroadcastThreads() {
		return maxBroadcastThreads;
	}

	public void setMaxBroadcastThreads(int maxDispatchThreads) {
		this.maxBroadcastThreads = maxDispatchThreads;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("#IMF for Java Configuration " + new Date());
		sb.append("\n");
		sb.append(IMG_HOST + "=" + this.hostname);
		sb.append("\n");
		sb.append(IMG_PORT + "=" + this.port);
		sb.append("\n");
		sb.append(PROC_ID + "=" + this.procID);
		sb.append("\n");
		sb.append(PROC_HANDLE + "=" + this.procHandle);
		sb.append("\n");
		sb.append(MESSAGE_TIMEOUT + "=" + msgTimeout);
		sb.append("\n\n");

		sb.append("####################################################################\n");
		sb.append("# Optional settings, ONLY modify them if you know their meanings!  #\n");
		sb.append("####################################################################\n\n");

		sb.append("#Queue Settings\n");
		sb.append(BROADCASTQUEUE_SIZE + "=" + this.broadcastQueueSize);
		sb.append("\n");
		sb.append("#Thread Settings\n");
		sb.append(NUM_OF_BROADCAST_THREADS + "=" + this.numOfBroadcastThreads);
		sb.append("\n");
		sb.append(MAX_NUM_OF_BROADCAST_THREADS + "=" + this.maxBroadcastThreads);
		sb.append("\n");
		sb.append(READER_THREAD_PRIORITY + "=" + readerThreadPriority);
		sb.append("\n");
		sb.append(WRITER_THREAD_PRIORITY + "=" + writerThreadPriority);
		sb.append("\n");
		sb.append(DISPATCHER_THREAD_PRIORITY + "=" + dispatcherThreadPriority);
		sb.append("\n");
		sb.append(BROADCAST_THREAD_PRIORITY + "=" + broadcastThreadPriority);
		sb.append("\n");
		sb.append("#Socket Settings\n");
		sb.append(SOCKET_TIMEOUT + "=" + this.socketTimeout);
		sb.append("\n");
		sb.append(SOCKET_SENDBUFFER + "=" + this.socketSendBufferSize);
		sb.append("\n");
		sb.append(SOCKET_RECVBUFFER + "=" + this.socketRecvBufferSize);
		sb.append("\n");
		sb.append(SOCKET_TCP_NODELAY + "=" + this.socketTcpNoDelay);
		sb.append("\n");
		sb.append(METRICS + "=" + this.enableMetrics);
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * The class implements Cloneable, so super.clone cannot throw here. The catch exists only to
	 * satisfy the checked exception. The clone gets its own copy of the property list.
	 */
	@Override
	public final IMFConfig clone() {
		try {
			IMFConfig config = (IMFConfig) super.clone();
			config.props = (Properties) this.props.clone();
			return config;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Parses the text from toString back into props without clearing it. Keys added earlier
	 * through setProperty stay, and keys written by toString are overwritten with the current
	 * field values.
	 */
	private void initProperties() {
		final ByteArrayInputStream bin = new ByteArrayInputStream(this.toString().getBytes());
		try {
			this.props.load(bin);
		} catch (IOException e) {
			// skip this exception, never reach here
		}
	}
}
