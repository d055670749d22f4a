/*
 * Runs as a repeating service task that reads one message per call from an IMFConnection and hands
 * it, or the exception that occurred, to a dispatcher thread through an Exchanger. Big request and
 * big response messages arrive as segments. These are buffered per destination in partialMessages
 * and handed over as a single request or response only when the segment numbered 0 arrives. Each
 * call returns CONTINUE, so the service keeps calling it until it is stopped.
 */
package com.h3c.imf;

import com.h3c.imf.common.DefaultServiceListener;
import com.h3c.imf.common.ExecutionService;
import com.h3c.imf.common.ReturnAction;
import com.h3c.imf.common.ServicePolicy;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Exchanger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asynchronous message reader. 
 */
class MessageReader extends ExecutionService {
	
	private static final Log logger = LogFactory.getLog(MessageReader.class);
	
	/**
	 * Rendezvous point with the dispatcher; each exchange blocks this thread until the other side
	 * also exchanges, so reading waits on dispatching.
	 */
	private Exchanger<Object> exchDispatcher = null;
	private IMFConnection connection = null;
	
	MessageReader(IMFConnection connection, Exchanger<Object> exchanger) {
		super(MessageReader.class.getName(), ServicePolicy.SILENT_POLICY);
		this.connection = connection;
		policy.setEnableEvent(true);
		this.setListener(new DefaultServiceListener());
		this.exchDispatcher = exchanger;
	}
	
	/**
	 * A close or interrupt while a stop is requested is expected and only traced. Any other error,
	 * or one that arrives while the service is not stopping, goes to the connection's own error
	 * handling.
	 */
	private void handleError(Exception e) {
		boolean closedByOthers = (e instanceof AsynchronousCloseException) || (e instanceof InterruptedException);
		if (this.isStopRequested() && closedByOthers) { // when the control try to quit		
			if (logger.isTraceEnabled()) {
				logger.trace("Closing...");
			}
		} else {
			connection.handleError(e);
		}
	}

	public ReturnAction call() {
		MessageImpl msg = null;
		Exception error = null;
		try {
			msg = (MessageImpl) connection.read();
		} catch (Exception e) {
			// The error is reported to the connection and also kept, so it is exchanged below in
			// place of a message.
			this.handleError(e);
			error = e;
		}
		// processing big message
		if (null != msg) {
			try {
				MessageType msgType = msg.getType();
				boolean isBig = (msgType == MessageType.BIG_REQ_MESSAGE) || (msgType == MessageType.BIG_RESP_MESSAGE);
				if (isBig) {
					MessageTarget dest = msg.getDestination();
					// Segments are grouped by destination; the first segment seen for a target
					// creates the assembled message from that segment's header and response flag.
					MessageImpl bigMsg = partialMessages.get(dest);
					if (null == bigMsg) {
						bigMsg = new MessageImpl(msg.getHeader(), msg.isNeedResponse());
						partialMessages.put(dest, bigMsg);
					}
					LinkedList<ByteBuffer> dataBlockList = bigMsg.getDataBlockList();
					// Only the first buffer of each segment is kept, appended in arrival order.
					ByteBuffer byteBuffer = msg.getData().get(0);
					dataBlockList.add(byteBuffer);
					int segmentNo = msg.getSegmentNo();
					if(logger.isTraceEnabled()){
						logger.trace("call() - Assembling big message, "+" - segmentNo="+segmentNo);
					}					
					// A nonzero segment number means more segments follow, so nothing is exchanged
					// this round; segment 0 completes the message.
					if (0 != segmentNo) {
						return ReturnAction.CONTINUE;
					}				
					switch (msgType) {
						case BIG_REQ_MESSAGE:
							bigMsg.setType(MessageType.REQUEST);
							break;
						case BIG_RESP_MESSAGE:
							bigMsg.setType(MessageType.RESPONSE);
							break;
						default: {
							RuntimeException err = new RuntimeException("FATAL!!! Big Message's type is " + msgType);
							logger.fatal("Removing all partial messages due to unexpected error!", err);
							partialMessages.remove(dest);
							throw err;
						}
					}
					// Dropping the entry lets the next big message to the same destination start
					// with an empty block list.
					partialMessages.remove(dest);
					int dataLen = 0;
					// The data length is the sum of remaining bytes across all kept buffers, e.g.
					// segments with 100, 100 and 40 bytes remaining give 240.
					for (ByteBuffer buffer : dataBlockList) {
						dataLen += buffer.remaining();
					}
					bigMsg.getHeader().setDataLength(dataLen);
					msg = bigMsg;
				}				
			} catch (RuntimeException e) {
				error = e;
			}
		}
		// The value received back from the dispatcher is ignored; a null read result with no error
		// is passed on as null.
		try {
			if (null != error) {
				this.exchDispatcher.exchange(error);
			} else {
				this.exchDispatcher.exchange(msg);
			}
		} catch (InterruptedException e) {
			// Interruption is expected while stopping, so it is only warned about otherwise.
			if (!isStopRequested()) {
				logger.warn("Unexpected error!", e);
			}
		}
		return ReturnAction.CONTINUE;
	}
	
	/**
	 * In-progress big messages keyed by destination; it is read and written only inside call().
	 */
	private HashMap<MessageTarget, MessageImpl> partialMessages = new HashMap<MessageTarget, MessageImpl>();

}
