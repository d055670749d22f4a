package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 消息头。
 * 
 *
 */
class MessageHeader implements Serializable, Cloneable {
	private static final long serialVersionUID = -7006035749019349317L;
	/**
	 * Fixed layout, offset(size): version 0(1), type 1(1), segment 2(2), command 4(4), src proc
	 * 8(2), dest proc 10(2), src handle 12(2), dest handle 14(2), src module 16(1), dest module
	 * 17(1), src sub 18(2), dest sub 20(2), header length 22(2), data length 24(4). That totals 28
	 * bytes.
	 */
	public static final int FIX_LENGTH = 28;
	
	private static final short VERSION = 1;
	
	private transient ByteBuffer headerBuffer;
	private transient ByteBuffer extension;

	/**
	 *构造函数，根据消息类型、命令ID和消息目的构造消息头。
	 * @param type 消息类型。
	 * @param commandID 命令ID。
	 * @param dest 消息目的。
	 */
	MessageHeader(MessageType type, long commandID,
			MessageTarget dest) {
		// allocate() gives a zero-filled buffer in big-endian order, the order the ByteBuffer
		// constructor requires.
		headerBuffer =  ByteBuffer.allocate(FIX_LENGTH);
		this.setVersion(VERSION);
		this.setMessageType(type);
		this.setCommandID(commandID);
		this.setDestProcID(dest.getProcId());
		this.setDestProcHandle(dest.getProcHandle());
		this.setDestModuleID(dest.getModuleId());
		this.setDestSubModuleID(dest.getSubModuleId());
		this.setHeaderLength(FIX_LENGTH);
		// Each setter leaves the position after the field it wrote, so the position is reset to 0
		// for readers.
		headerBuffer.rewind();
	}
	
	MessageHeader(MessageType type, long commandID, MessageTarget src,
			MessageTarget dest) {
		headerBuffer =  ByteBuffer.allocate(FIX_LENGTH);
		this.setVersion(VERSION);
		this.setMessageType(type);
		this.setCommandID(commandID);
		// With a null src the source fields stay 0.
		if(src != null)
		{
			this.setSrcProcID(src.getProcId());
			this.setSrcProcHandle(src.getProcHandle());
			this.setSrcModuleID(src.getModuleId());
			this.setSrcSubModuleID(src.getSubModuleId());
		}
		this.setDestProcID(dest.getProcId());
		this.setDestProcHandle(dest.getProcHandle());
		this.setDestModuleID(dest.getModuleId());
		this.setDestSubModuleID(dest.getSubModuleId());
		this.setHeaderLength(FIX_LENGTH);
		headerBuffer.rewind();
	}

	/**
	 *构造函数，用于消息接收后的构造。
	 * @param buffer 构造MessageHeader的内容。
	 * @throws IllegalArgumentException 当<code>ByteBuffer</code>的Order不合法或长度不为28。
	 */
	MessageHeader(ByteBuffer buffer) {
		// Only the byte order and the limit are checked; the contents are taken as they are.
		if (buffer.order() == ByteOrder.LITTLE_ENDIAN) {
			throw new IllegalArgumentException("ByteBuffer's order is LITTLE_ENDIAN!");
		}
		if (buffer.limit() != FIX_LENGTH) {
			throw new IllegalArgumentException("buffer's length is not "+FIX_LENGTH);
		}
		// The duplicate has its own position but shares content with the caller's buffer, so
		// setters here write into the caller's bytes too.
		headerBuffer = buffer.duplicate();
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("{Type = " + this.getMessageType());
		buf.append(", SPID = " + this.getSrcProcID());
		buf.append(", SPHdl = " + this.getSrcProcHandle());
		buf.append(", SMdlID = " + this.getSrcModuleID());
		buf.append(", SSMdlID = " + this.getSrcSubModuleID());
		buf.append(", RPID = " + this.getDestProcID());
		buf.append(", RPHdl = " + this.getDestProcHandle());
		buf.append(", RMdlID = " + this.getDestModuleID());
		buf.append(", RSMdlID = " + this.getDestSubModuleID());
		buf.append(", CmdID = " + this.getCommandID());
		buf.append(", Length = " + this.getDataLength());
		buf.append(", SegNo = " + this.getSegmentNo() + "}");
		return buf.toString();
        }
	
	@Override
	protected final MessageHeader clone(){
		// The bytes are copied so that setters on the clone (segment number, data length) leave
		// this header unchanged. The extension buffer is shared, not copied.
		ByteBuffer buff = ByteBuffer.allocate(FIX_LENGTH);
		// put() copies only from position to limit, so the source must be rewound to copy all 28
		// bytes.
		headerBuffer.rewind();
		buff.put(headerBuffer);
		MessageHeader head = new MessageHeader(buff);
		head.extension = this.extension;
		return head;
	}
	
	// ------ attribute operations ----
	
	/**
	* 本地协议版本。
	*
	*/
	short getVersion() {
		return this.readUChar(0);
	}

	/**
	* 本地协议版本。
	*
	*/
	private void setVersion(short version) {
		this.setUChar(0, version);
	}
	
	/**
	* 获取消息类型。
	*
	*/
	MessageType getMessageType() {
		short typeVal = this.readUChar(1);
		return MessageType.valueOf(typeVal);
	}

	/**
	* 设置消息类型。
	 * @param type 需要设置的消息类型。
	*
	*/
	void setMessageType(MessageType type) {
		this.setUChar(1, type.getValue());
	}

	/**
	* 获取分段号。
	*
	*/
	int getSegmentNo() {
		return this.readUShort(2);
	}

	/**
	* segment no
	 * @param segmentNo
	*
	*/
	void setSegmentNo(int segmentNo) {
		this.setUShort(2, segmentNo);
	}

	/**
	* 获取命令ID。
	* @return long
	*/
	long getCommandID() {
		return this.readULong(4);
	}

	/**
	 * 设置命令ID
	 * @param commandID
	 */
	 void setCommandID(long commandID) {
		this.setULong(4, commandID);
	}

	 /**
	 * 获取源进程id
	 * @return int
	 */
	 int getSrcProcID() {
		return this.readUShort(8);
	}

	/**
	 *设置源进程id
	 * @param procID
	 */
	void setSrcProcID(int procID) {
		this.setUShort(8, procID);
	}

	/**
	 *获取目标进程id
	 * @return int
	 */
	 int getDestProcID() {
		return this.readUShort(10);
	}

	/**
	 *设置目标进程id
	 * @param procID 目标进程ID.
	 */
	 void setDestProcID(int procID) {
		this.setUShort(10, procID);
	}

	/**
	 *获取源进程handle
	 * @return int
	 */
	 int getSrcProcHandle() {
		return this.readUShort(12);
	}

	/**
	 *设置源进程handle
	 * @param procHandle 源进程Handle.
	 */
	 void setSrcProcHandle(int procHandle) {
		this.setUShort(12, procHandle);
	}

	/**
	 *获取目标进程handle
	 * @return int
	 */
	 int getDestProcHandle() {
		return this.readUShort(14);
	}

	/**
	 *设置目标进程handle
	 * @param procHandle 目标进程Handle值.
	 */
	 void setDestProcHandle(int procHandle) {
		this.setUShort(14, procHandle);
	}

	/**
	 *获取源模块id
	 * @return short
	 */
	 short getSrcModuleID() {
		return this.readUChar(16);
	}

	/**
	 *设置源模块id
	 * @param moduleID 源模块ID.
	 */
	 void setSrcModuleID(short moduleID) {
		this.setUChar(16, moduleID);
	}

	/**
	 *获取目标模块id
	 * @return short
	 */
	 short getDestModuleID() {
		return this.readUChar(17);
	}

	/**
	 *设置目标模块id
	 * @param moduleID 目标模块ID.
	 */
	 void setDestModuleID(short moduleID) {
		this.setUChar(17, moduleID);
	}

	/**
	 *获取源子模块id
	 * @return int
	 */
	 int getSrcSubModuleID() {
		return this.readUShort(18);
	}

	/**
	 *设置源子模块id
	 * @param submoduleID 源子模块ID.
	 */
	 void setSrcSubModuleID(int submoduleID) {
		this.setUShort(18, submoduleID);
	}

	/**
	 *获取目标子模块id
	 * @return int
	 */
	 int getDestSubModuleID() {
		return this.readUShort(20);
	}

	/**
	 *设置目标子模块id
	 * @param submoduleID 目标子模块ID。
	 */
	 void setDestSubModuleID(int submoduleID) {
		this.setUShort(20, submoduleID);
	}

	/**
	 * 头长度（不包括内容长度）
	 * 
	 */
	int getHeaderLength() {
		return this.readUShort(22);
	}

	/**
	 * 头长度（不包括内容长度）
	 * @param length header length.
	 */
	void setHeaderLength(int length) {
		this.setUShort(22, length);
	}

	/**
	 * 可变部分的长度（即扩展的消息头和实际的消息体的长度和）
	 * 
	 * @return int
	 */
	int getDataLength() {
		// The 4-byte unsigned value is cast to int, so values above Integer.MAX_VALUE come back
		// negative.
		return (int)this.readULong(24);
	}

	/**
	 * 可变部分的长度(即扩展的消息头和实际的消息体的长度和)
	 * @param dataLength data length of the Message.
	 */
	void setDataLength(int dataLength) {
		this.setULong(24, dataLength);
	}

	
	/**
	 * 新增扩展的消息头，该函数会改变消息体长度值。
	 * @param buffer 扩展消息头部分。
	 */
	void setExtension(ByteBuffer buffer) {
		extension = buffer;
		if(null != extension){
			// Each call adds the extension size to the current data length. For example, a length
			// of 100 plus a 20-byte extension gives 120. A later setDataLength, as in
			// MessageImpl.setBody, replaces this sum.
			this.setDataLength(extension.limit() + this.getDataLength());
		}
	}
	
	/**
	 * 判断有无扩展消息头。
	 * @return 如果存在扩展的消息头，则返回true，否则返回false。
	 */
	boolean hasExtension(){
		return null != extension;
	}
	
	/**
	 * 获取扩展消息头。
	 */
	ByteBuffer getExtension() {
		if (null != extension) {
			// A read-only view with its own position: callers cannot write the extension and do
			// not move its position.
			ByteBuffer buff = extension.asReadOnlyBuffer();
			buff.rewind();
			return buff;
		} else {
			return null;
		}
	}
	
	/**
	 * 获取消息头的<code>ByteBuffer</code>对象。
	 */
	ByteBuffer getHeaderBuffer() {
		// The view shares content, so later setter calls show up in buffers already handed out.
		ByteBuffer buff = headerBuffer.asReadOnlyBuffer();
		buff.rewind();
		return buff;
	}
	
	/**
	 * 读取<code>ByteBuffer</code>中unsigned char的值。
	 * @param pos 需要获取值的位置（即起始偏移值）。
	 * @return 需要获取的值。
	 */
	private short readUChar(int pos) {
		// Every accessor sets an absolute position first, so the position left by an earlier call
		// does not matter. Reads work on their own view, so threads reading one header at once
		// do not move each other's position.
		ByteBuffer buffer = headerBuffer.duplicate();
		buffer.position(pos);
		return ByteUtils.uCharFromByte(buffer);
	}

	/**
	 * 向<code>ByteBuffer</code>中写入unsigned char值。
	 * @param pos 需要写入值的位置。
	 * @param value 需要设置的值。
	 */
	private void setUChar(int pos, short value) {
		headerBuffer.position(pos);
		byte val = ByteUtils.uCharToByte(value);
		headerBuffer.put(val);
	}
	
	
	/**
	 * 读取<code>ByteBuffer</code>中unsigned short的值。
	 * @param pos 需要获取值的位置（即起始偏移值）。
	 * @return 需要获取的值。
	 */
	private int readUShort(int pos) {
		ByteBuffer buffer = headerBuffer.duplicate();
		buffer.position(pos);
	    return ByteUtils.uShortFromBytes(buffer);
	}

	/**
	 * 向<code>ByteBuffer</code>中写入unsigned short值。
	 * @param pos 需要写入值的位置。
	 * @param value 需要设置的值。
	 */
	private void setUShort(int pos, int value) {
		headerBuffer.position(pos);
	    byte[] val = ByteUtils.uShortToBytes(value);
	    headerBuffer.put(val);
	}
	
	/**
	 * 读取<code>ByteBuffer</code>中unsigned long的值。
	 * @param pos 需要获取值的位置（即起始偏移值）。
	 * @return 需要获取的值。
	 */
	private long readULong(int pos) {
		ByteBuffer buffer = headerBuffer.duplicate();
		buffer.position(pos);
	    return ByteUtils.uLongFromBytes(buffer);
	}

	/**
	 * 向<code>ByteBuffer</code>中写入unsigned long值。
	 * @param pos 需要写入值的位置。
	 * @param value 需要设置的值。
	 */
	private void setULong(int pos, long value) {
		headerBuffer.position(pos);
	    byte[] val = ByteUtils.uLongToBytes(value);
	    headerBuffer.put(val);
	}
	
	/**
	 * Both buffers are transient and are written by hand: for each, the byte array then its limit,
	 * or a lone null. readObject must read in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (null != headerBuffer) {
        	byte[] val;
        	// A backing array is written whole; the limit written after it restores the visible
        	// length on read.
        	if (headerBuffer.hasArray()) {
        		val = headerBuffer.array();
        	} else {
        		val = new byte[headerBuffer.limit()];
        		headerBuffer.rewind();
        		headerBuffer.get(val);
        	}
        	out.writeObject(val);
        	out.writeInt(headerBuffer.limit());
        } else {
        	out.writeObject(null);
        }
        if (null != extension) {
        	byte[] val;
        	if (extension.hasArray()) {
        		val = extension.array();
        	} else {
        		val = new byte[extension.limit()];
        		extension.rewind();
        		extension.get(val);
        	}
        	out.writeObject(val);
        	out.writeInt(extension.limit());
        } else {
        	out.writeObject(null);
        }
    }
	
	private void readObject(ObjectInputStream in)
	    throws IOException, ClassNotFoundException {
	    	in.defaultReadObject();
	    	byte[] val = (byte[])in.readObject();
	    	if (null!=val) {
	    		this.headerBuffer = ByteBuffer.wrap(val);
	    		// The limit is only present after a non-null array, mirroring writeObject.
	    		int limit = in.readInt();
	    		this.headerBuffer.limit(limit);
	    	}
	    	val  = (byte[])in.readObject();
	    	if (null!=val) {
	    		this.extension = ByteBuffer.wrap(val);
	    		int limit = in.readInt();
	    		this.extension.limit(limit);
	    	}
	}
}
