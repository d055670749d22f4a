// Stand-in for the IMG, the message gateway this library talks to, which can't be had here: a small
// working replacement that registers processes, answers handshakes, keeps subscriptions and routes
// requests and responses between the connected processes, on the loopback address.
package img;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frames are a 28-byte big-endian header, the header's extension bytes and the body. One thread
 * serves each connection.
 */
public class ImgServer implements Runnable {

	private static final int HEADER_LENGTH = 28;
	private static final int REQUEST = 1;
	private static final int RESPONSE = 2;
	private static final int REGISTER = 3;
	private static final int SHAKEHAND = 4;
	private static final int BIG_REQ_MESSAGE = 6;
	private static final int BIG_RESP_MESSAGE = 7;
	private static final int MSG_SUBSCRIBE = 11;
	private static final int MSG_CANCEL_SUBSCRIBE = 12;
	private static final int ALREADY_REGISTERED = -9;

	private final ServerSocket server;
	private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();

	/**
	 * Binds to the loopback address; port 0 takes a free one.
	 */
	public ImgServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Accepts connections in a daemon thread.
	 */
	public ImgServer start() {
		Thread acceptor = new Thread(this, "IMG:" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	/**
	 * Accepts connections until close().
	 */
	public void run() {
		try {
			while (true) {
				Peer peer = new Peer(server.accept());
				peers.add(peer);
				Thread reader = new Thread(peer, "IMG peer " + peer.socket.getRemoteSocketAddress());
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * Stops accepting and drops every connection.
	 */
	public void close() throws IOException {
		server.close();
		for (Peer peer : peers) {
			peer.close();
		}
	}

	public static void main(String[] args) throws IOException {
		ImgServer img = new ImgServer(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
		System.out.println("IMG stand-in listening on " + img.server.getLocalSocketAddress());
		img.run();
	}

	private static int uShort(ByteBuffer frame, int offset) {
		return frame.getShort(offset) & 0xFFFF;
	}

	/**
	 * A header-only frame plus a 4-byte code, or no body when code is null.
	 */
	private static byte[] frame(int type, long commandId, int procId, int procHandle, int moduleId,
			int subModuleId, Integer code) {
		ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + (null == code ? 0 : 4));
		frame.put(0, (byte) 1);
		frame.put(1, (byte) type);
		frame.putInt(4, (int) commandId);
		frame.putShort(10, (short) procId);
		frame.putShort(14, (short) procHandle);
		frame.put(17, (byte) moduleId);
		frame.putShort(20, (short) subModuleId);
		frame.putShort(22, (short) HEADER_LENGTH);
		if (null != code) {
			frame.putInt(24, 4);
			frame.putInt(HEADER_LENGTH, code);
		}
		return frame.array();
	}

	private class Peer implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		private volatile int procId;
		private volatile int procHandle;
		private final Set<Long> subscriptions = ConcurrentHashMap.<Long> newKeySet();

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					byte[] header = new byte[HEADER_LENGTH];
					in.readFully(header);
					ByteBuffer head = ByteBuffer.wrap(header);
					int headerLength = uShort(head, 22);
					long dataLength = head.getInt(24) & 0xFFFFFFFFL;
					if (headerLength < HEADER_LENGTH || headerLength + dataLength > Integer.MAX_VALUE) {
						throw new IOException("Illegal frame lengths");
					}
					byte[] frame = new byte[(int) (headerLength + dataLength)];
					System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
					in.readFully(frame, HEADER_LENGTH, frame.length - HEADER_LENGTH);
					handle(frame);
				}
			} catch (IOException e) {
				// the process went away
			} finally {
				close();
			}
		}

		private void handle(byte[] bytes) {
			ByteBuffer frame = ByteBuffer.wrap(bytes);
			int type = frame.get(1) & 0xFF;
			long commandId = frame.getInt(4) & 0xFFFFFFFFL;
			int srcProcId = uShort(frame, 8);
			int srcProcHandle = uShort(frame, 12);
			int srcModuleId = frame.get(16) & 0xFF;
			int srcSubModuleId = uShort(frame, 18);
			switch (type) {
			case REGISTER:
				int code = register(srcProcId, srcProcHandle);
				send(frame(REGISTER, 0, srcProcId, (0 == code) ? procHandle : srcProcHandle, 0, 0, code));
				break;
			case SHAKEHAND:
				send(frame(SHAKEHAND, 0, srcProcId, srcProcHandle, srcModuleId, srcSubModuleId, null));
				break;
			case MSG_SUBSCRIBE:
			case MSG_CANCEL_SUBSCRIBE:
				if (MSG_SUBSCRIBE == type) {
					subscriptions.add(commandId);
				} else {
					subscriptions.remove(commandId);
				}
				send(frame(RESPONSE, commandId, srcProcId, srcProcHandle, srcModuleId, srcSubModuleId, 0));
				break;
			case REQUEST:
			case RESPONSE:
			case BIG_REQ_MESSAGE:
			case BIG_RESP_MESSAGE:
				int destProcId = uShort(frame, 10);
				int destProcHandle = uShort(frame, 14);
				for (Peer peer : peers) {
					boolean addressed = (0 != destProcId) ? (peer.procId == destProcId
							&& (0 == destProcHandle || peer.procHandle == destProcHandle))
							: peer.subscriptions.contains(commandId);
					if (addressed) {
						peer.send(bytes);
					}
				}
				break;
			default:
				// not a frame the IMG acts on
			}
		}

		/**
		 * A handle of 0 asks for the lowest free one.
		 */
		private int register(int requestedProcId, int requestedHandle) {
			synchronized (peers) {
				int handle = requestedHandle;
				if (0 == handle) {
					do {
						handle++;
					} while (null != find(requestedProcId, handle));
				} else if (null != find(requestedProcId, handle)) {
					return ALREADY_REGISTERED;
				}
				procHandle = handle;
				procId = requestedProcId;
				return 0;
			}
		}

		private Peer find(int id, int handle) {
			for (Peer peer : peers) {
				if (peer.procId == id && peer.procHandle == handle) {
					return peer;
				}
			}
			return null;
		}

		private void send(byte[] frame) {
			try {
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			peers.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
