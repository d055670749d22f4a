/*
 * Holds a message as a header plus a read-only body, and prepares it for sending. The body is cut
 * into blocks that fit the connection's maximum message size, and each block is paired with a
 * cloned header that carries its segment number and length. Block lists, buffer arrays and source
 * and destination targets are built on demand and held weakly, so they are rebuilt once cleared;
 * setBody resets them. Requests that need a response are identified by their source target and all
 * others by a random UUID. Serialization writes the header by default and the body as a counted
 * list of block byte arrays.
 */
package com.h3c.imf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 消息对象的具体实现。
 * 
 *
 */
class MessageImpl implements Message, Cloneable {
	private static final long serialVersionUID = -7075739923796316704L;

	private boolean needResponse;
	/**
	 * Set only for messages that need no response; clone copies it unchanged.
	 */
	private UUID uid;

	/**
	 * 该方法为包级别公共方法，用于构造<code>MessageImpl</code>对象。
	 * @param header 构造消息时的消息头对象。
	 * @throws NullPointerException 如果header对象为null时，将会产生NullPointerException异常。
	 */
	MessageImpl(MessageHeader header, boolean needResponse) {
		if(null == header){
			throw new NullPointerException();
		}
		msgHeader = header;
		// An empty body gives an empty block list until setBody is called.
		msgData = ByteBuffer.allocate(0);
		this.needResponse = needResponse;
		if (!needResponse) {
			// Each such message gets its own random id, which equals and hashCode use.
			uid = UUID.randomUUID();
		}
	}
	
	@Override
	public Message clone() {
		// The header is cloned so writes to the copy's header leave this one unchanged, but the
		// uid is carried over, so a clone of a no-response message equals its original.
		MessageImpl newMessage = new MessageImpl(this.msgHeader.clone(), 
				this.needResponse);
		newMessage.uid = this.uid;
		
		//数据覆制
		newMessage.msgData = ByteBuffer.allocate(this.msgHeader.getDataLength());
		// The copy's body is sized from the header's data length and filled block by block in
		// order.
		LinkedList<ByteBuffer> dataBlockList = getDataBlockList();
		for (int i = 0; i < dataBlockList.size(); i++) {
			ByteBuffer byteBuffer = dataBlockList.get(i);
			// Rewinding copies the whole block even if an earlier reader moved its position.
			byteBuffer.rewind();
			newMessage.msgData.put(byteBuffer);
		}
		
		return newMessage;
	}

	/**
	 * 获得消息数据的<code>ByteBuffer</code>对象列表。在调用该方法后，只读<code>ByteBuffer</code>的position恒等于0。
	 * @return 消息数据的<code>ByteBuffer</code>对象列表
	 */
	@Override
	public List<ByteBuffer> getData() {
		// Each block is handed out as a duplicate rewound to 0, so callers reading it never move
		// the cached blocks' positions; the list itself cannot be changed.
		LinkedList<ByteBuffer> data = new LinkedList<ByteBuffer>();
		for (ByteBuffer buf : this.getDataBlockList()) {
			ByteBuffer dup = buf.duplicate();
			dup.rewind();
			data.add(dup);
		}
		return Collections.unmodifiableList(data);
	}

	/**
	 * 获取CommandID。
	 * 
	 * @return 消息头MessageHeader的 commandID。
	 */
	@Override
	public long getCommandId() {
		return msgHeader.getCommandID();
	}

	/**
	 * 获取消息类型。
	 * @return 消息头MessageHeader的 messageType。
	 * @see com.h3c.imf.MessageHeader#getMessageType()
	 */
	@Override
	public MessageType getType() {
		return msgHeader.getMessageType();
	}
	
	@Override
	  public String toString() {
	        return msgHeader.toString();
	    }
	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if ((null != object) && (object.getClass() == this.getClass())) {
			MessageImpl myObj = (MessageImpl)object;
			// Response-needing messages compare by source target alone, so two requests from the
			// same source are equal; they never equal a message that needs no response.
			if(this.isNeedResponse()){
				return myObj.isNeedResponse() && this.getSource().equals(myObj.getSource());
			}else{
				return this.uid.equals(myObj.uid);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The same field decides as in equals, so equal messages hash alike.
		if(this.isNeedResponse()){
			return this.getSource().hashCode();
		}else{
			return this.uid.hashCode();
		}
	}

	/**
	 * 获取消息目的的<code>MessageTarget</code>对象。
	 * @see MessageTarget
	 */
	@Override
	public MessageTarget getDestination() {
		
		// The target is rebuilt from the header when no reference exists yet or the weak one was
		// cleared; the local variable keeps it reachable until returned.
		if (null == destRef) {
			MessageTarget destTarget = this.createDest();
			destRef= new WeakReference<MessageTarget>(destTarget);
			return destTarget;
		}
		MessageTarget destTarget = destRef.get();
		if (null == destTarget) {
			destTarget = this.createDest();
			destRef= new WeakReference<MessageTarget>(destTarget);
		}
		
		return destTarget;
	}

	/**
	 * 获取消息来源的<code>MessageTarget</code>对象。
	 * @see MessageTarget
	 */
	@Override
	public MessageTarget getSource() {
		
		// Same on-demand, weakly held scheme as getDestination, built from the header's source
		// fields.
		if (null == sourceRef) {
			MessageTarget srcTarget = this.createSource();
			sourceRef= new WeakReference<MessageTarget>(srcTarget);
			return srcTarget;
		}
		
		MessageTarget srcTarget = sourceRef.get();
		if (null == srcTarget) {
			srcTarget = this.createSource();
			sourceRef= new WeakReference<MessageTarget>(srcTarget);
		}
		
		return srcTarget;
	}
	
	/**
	 * 设置消息类型。
	 * @param type 消息类型。
	 * @see MessageType
	 */
	void setType(MessageType type) {
		msgHeader.setMessageType(type);
	}

	/**
	 * 设置消息数据内容的<code>ByteBuffer</code>对象，内部保存其只读视图。
	 * @param data 消息数据的<code>ByteBuffer</code>对象。
	 */
	void setBody(ByteBuffer data) {
		// Null counts as an empty body, giving a data length of 0.
		if (data == null) {
			msgData = ByteBuffer.allocate(0);
		}else{
			msgData = data;
		}
		// Only a read-only view is kept, so this message cannot write into the caller's content.
		if (!msgData.isReadOnly()) {
			msgData = msgData.asReadOnlyBuffer();
		}

		if (0 < msgData.position()) {
			msgData.rewind();
		}

		// The limit, not the remaining count, is taken as the body length.
		msgHeader.setDataLength(msgData.limit());

		// Blocks and buffers built from an earlier body are dropped, so they are built anew.
		dataList = new LinkedList<ByteBuffer>();
		dataBlocksRef = null;
		msgBufferRef = null;
	}

	/**
	 * 获取该消息的分段号，分段号为0表示该消息为最后一个分段。
	 */
	int getSegmentNo() {
		return this.msgHeader.getSegmentNo();
	}
	
	/**
	 * 是否需要回复。
	 */
	public boolean isNeedResponse(){
		return this.needResponse;
	}

	/**
	 * 获取消息的分段<code>ByteBuffer</code>对象数组（Header=>ExtHeader=>Body ）。
	 *
	 */
	ByteBuffer[] getBuffers() {
		// A null reference means never built and a cleared one means collected; both lead to a
		// fresh array.
		if(null == msgBufferRef){
			ByteBuffer[] buffers = this.createBuffers();
			msgBufferRef = new WeakReference<ByteBuffer[]>(buffers);
		}
		ByteBuffer[] buffers = msgBufferRef.get();
		if (null == buffers) {
			buffers = this.createBuffers();
			msgBufferRef = new WeakReference<ByteBuffer[]>(buffers);
		}
		// Each buffer is rewound so a caller writing them out starts at 0 even after an earlier
		// write consumed them.
		for (ByteBuffer buffer : buffers) {
			buffer.rewind();
		}
		return buffers;
	}
	
	/**
	 * 获取SDU包
	 * @return 消息数据的分段列表。
	 */
	LinkedList<ByteBuffer> getDataBlockList() {
		// createDataBlockList fills and returns dataList, so the cached list is that same object;
		// when msgData is null, as after restoring several blocks, the restored list comes back
		// unchanged.
		if (null == this.dataBlocksRef) {
			LinkedList<ByteBuffer> dataBlocks = createDataBlockList();
			dataBlocksRef = new WeakReference<LinkedList<ByteBuffer>>(dataBlocks);
		}
		LinkedList<ByteBuffer> dataBlocks = dataBlocksRef.get();
		if (null == dataBlocks) {
			dataBlocks = createDataBlockList();
			dataBlocksRef = new WeakReference<LinkedList<ByteBuffer>>(dataBlocks);
		}
		return dataBlocks;
	}
	
	/**
	 * 获取消息头对象。
	 * @see MessageHeader
	 */
	MessageHeader getHeader() {
		// The cached targets are dropped because the caller may change the header fields they came
		// from; the next getSource or getDestination rebuilds them.
		if (this.sourceRef != null) {
			this.sourceRef.clear();
		}
		if (this.destRef != null) {
			this.destRef.clear();
		}
		
		return msgHeader;
	}
	
	/**
	 * 构造消息各分段的<code>ByteBuffer</code>对象数组。
	 */
	private ByteBuffer[] createBuffers(){
		LinkedList<ByteBuffer> dataBlockList = getDataBlockList();
		// With no body, only the header and any extension are sent, with a data length of 0.
		if(0 == dataBlockList.size()){
			ByteBuffer[] buffers = null;
			if (msgHeader.hasExtension()) {
				//消息头(MessageHeader) + 扩展的消息头(ExtHeader)
				buffers = new ByteBuffer[2];
				int index = 0;
				msgHeader.setDataLength(0);
				buffers[index] = msgHeader.getHeaderBuffer();
				if (msgHeader.hasExtension()) {
					++index;
					buffers[index] = msgHeader.getExtension();
				}
			} else {
				//消息头(MessageHeader)
				buffers = new ByteBuffer[1];
				msgHeader.setDataLength(0);
				buffers[0] = msgHeader.getHeaderBuffer();
			}
			return buffers;
		} else {
			// A body split into more than one block turns a plain request or response into its
			// big-message type on the shared header, so every segment header carries it; other
			// types are kept.
			if(1 < dataBlockList.size()){
				if (msgHeader.getMessageType() == MessageType.RESPONSE) {
					msgHeader.setMessageType(MessageType.BIG_RESP_MESSAGE);
				} else if (msgHeader.getMessageType() == MessageType.REQUEST) {
					msgHeader.setMessageType(MessageType.BIG_REQ_MESSAGE);
				}
			}
			// Each block takes a header, an optional extension and the block itself; for example
			// three blocks with an extension give 9 buffers.
			int bufferCount = 2;
			if (msgHeader.hasExtension()) {
				bufferCount += 1;
			}

			ByteBuffer[] buffers = new ByteBuffer[bufferCount
					* dataBlockList.size()];
			for (int i = 0; i < dataBlockList.size(); i++) {
				ByteBuffer dataBlock = dataBlockList.get(i);
				dataBlock.rewind();
				// A header copy per block lets segment number and length differ per block while
				// the shared header stays as it is.
				MessageHeader header = msgHeader.clone();
				// Segments are numbered 1, 2 and so on, except the last, which gets 0; a
				// single-block body therefore has segment number 0.
				header.setSegmentNo(i+1);
				if(i == dataBlockList.size() - 1 ){
					header.setSegmentNo(0);
				}
				header.setDataLength(dataBlock.limit());

				int index = bufferCount * i;

				buffers[index] = header.getHeaderBuffer();
				++index;

				if (header.hasExtension()) {
					buffers[index] = header.getExtension();
					++index;
				}
				buffers[index] = dataBlock;
			}
			return buffers;
		}
	}
	
	/**
	 * 更新<code>ByteBuffer</code>列表。
	 */
	private LinkedList<ByteBuffer> createDataBlockList() {
		// Blocks are appended to dataList, which setBody and readObject replace with an empty list
		// before this runs.
		final LinkedList<ByteBuffer> list = dataList;
		if ((null == msgData)||(0 == msgData.limit()) ) {
			return list;
		}
		
		msgData.rewind();
		int headerLength = msgHeader.getHeaderLength();
		int dataLength = msgData.limit();
		// Each block must fit in one message together with the header. Example: if this gives 100
		// and the body is 250 bytes, blockCount is 3 and the blocks cover [0,100), [100,200) and
		// [200,250).
		int maxDataLength = IMFConnection.MAX_MESSAGE_SIZE - headerLength;

		int blockCount = dataLength / maxDataLength;
		if (0 != (dataLength % maxDataLength)) {
			blockCount++;
		}
		// All blocks but the last are full-size slices taken by narrowing position and limit;
		// slices share the body's content.
		for (int i = 1; i < blockCount; i++) {
			msgData.position(((i - 1) * maxDataLength));
			msgData.limit((i * maxDataLength));
			ByteBuffer dataBlock = msgData.slice();
			dataBlock.rewind();
			list.addLast(dataBlock);
		}
		// The last block runs to the original end, which also restores msgData's full limit; its
		// position stays at the last block's start.
		msgData.position((blockCount - 1) * maxDataLength);
		msgData.limit(dataLength);
		ByteBuffer lastBlock = msgData.slice();
		list.addLast(lastBlock);
		return list;
	}
	
	/**
	 * 构造消息目的MessageTarget对象。
	 * @return 消息目的MessageTarget对象。
	 */
	private MessageTarget createDest() {
		int destProcID = msgHeader.getDestProcID();
		int destProcHandle = msgHeader.getDestProcHandle();
		short destModuleID = msgHeader.getDestModuleID();
		int destSubModuleID = msgHeader.getDestSubModuleID();

		return new MessageTargetImpl(destProcID,destProcHandle,destModuleID, destSubModuleID);
	}
	
	/**
	 * 构造消息来源的MessageTarget对象。
	 * @return 消息来源的MessageTarget对象。
	 */
	private MessageTarget createSource() {
		int srcProcID = msgHeader.getSrcProcID();
		int srcProcHandle = msgHeader.getSrcProcHandle();
		int srcSubModuleID = msgHeader.getSrcSubModuleID();
		short srcModuleID = msgHeader.getSrcModuleID();
		
		return new MessageTargetImpl(srcProcID, srcProcHandle,srcModuleID, srcSubModuleID);
	}

	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A count of 1 restores msgData; any other count, including 0, rebuilds dataList block by
		// block. The transient dataList gets no field initializer here, so it is created first.
		dataList = new  LinkedList<ByteBuffer>();
		int count = in.readInt();
		if (count == 1) {
			byte[] data = (byte[]) in.readObject();
			// A single block becomes the body itself and is sliced again on demand.
			msgData = ByteBuffer.wrap(data);
		} else {
			for (int i=0; i<count; ++i) {
				byte[] data = (byte[]) in.readObject();
				dataList.add(ByteBuffer.wrap(data));
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		
		// The body's blocks, each written once. The count is followed by one byte array per block.
		LinkedList<ByteBuffer> list = this.getDataBlockList();
		out.writeInt(list.size());
		for (ByteBuffer buffer : list) {
			buffer.rewind();
			
			int size = buffer.remaining();
			byte[] data;
			if (buffer.hasArray()) {
				// Only the block's own bytes: a slice shares a larger backing array.
				data = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(),
						buffer.arrayOffset() + size);
			} else {
				// Without an accessible array the bytes are read out, moving this block's position
				// to its end.
				data = new byte[size];
				buffer.get(data);
			}
			out.writeObject(data);
		}
	}
	
	/**
	 * Written by defaultWriteObject along with needResponse and uid; the body goes through
	 * writeObject.
	 */
	private MessageHeader msgHeader;
	/**
	 * 存储ByteBuffer的对象
	 */
	private transient ByteBuffer msgData;
	
	private transient LinkedList<ByteBuffer> dataList = new LinkedList<ByteBuffer>();
	/**
	 * Weak caches; each is rebuilt from the header or body when null or cleared.
	 */
	private transient WeakReference<MessageTarget> sourceRef;
	private transient WeakReference<MessageTarget> destRef;
	private transient WeakReference<ByteBuffer[]> msgBufferRef;
	private transient WeakReference<LinkedList<ByteBuffer>> dataBlocksRef;
}
