/*
 * Builds a Message from a CreateMessageParameter that must pass isValid, making a header from its
 * type, command id, source and destination and then attaching the body. For messages that need a
 * response, a class lock guards a shared counter that overwrites the source module and sub-module
 * ids, so concurrent requests take distinct pairs until it wraps.
 */
package com.h3c.imf;

import com.h3c.imf.common.ByteUtils;

/**
 * 消息对象创建工厂类。
 * 
 *
 */
class MessageFactoryImpl extends MessageFactory {
	/**
	 * 用户生成消息头的moduleID部分。
	 */
	private static short globalModuleId = 0;
	
	/**
	 * 用户生成消息头的subModuleID部分。
	 */
	private static int globalSubModuleId = 0;
	
	/**
	 * Return a <code>Message</code> object.
	 */
	@Override
	public Message makeMessage(CreateMessageParameter param) {
		if (!param.isValid()) {
			throw new IllegalArgumentException();
		}
		MessageHeader header = null;
		if (param.isNeedResponse()) {
			synchronized (MessageFactoryImpl.class) {
				header = new MessageHeader(param.type, param.commandId, param.src, param.dest);
				header.setSrcModuleID(globalModuleId);
				header.setSrcSubModuleID(globalSubModuleId);
				// The pair counts like two digits: the sub-module id rises to the unsigned short
				// maximum, then the module id steps up and the sub-module id restarts at 0; after
				// the unsigned char maximum both return to 0.
				if (globalSubModuleId < ByteUtils.UNSIGNED_SHORT_MAX_VALUE) {
					globalSubModuleId++;
				} else {
					if (globalModuleId < ByteUtils.UNSIGNED_CHAR_MAX_VALUE) {
						globalModuleId++;
						globalSubModuleId = 0;
					} else {
						globalModuleId = 0;
						globalSubModuleId = 0;
					}
				}
			}
		} else {
			header = new MessageHeader(param.type, param.commandId, param.src, param.dest);
		}
		MessageImpl msg = new MessageImpl(header, param.isNeedResponse());
		msg.setBody(param.data);
		return msg;
	}

}
