/*
 * Lists the message types with the short code each carries, and converts a received code back to a
 * type.
 */
package com.h3c.imf;

public enum MessageType {
	REQUEST(0x01),
	RESPONSE(0x02),
	REGISTER(0x03),
	SHAKEHAND(0x04),
	TIMER(0x05),
	BIG_REQ_MESSAGE(0x06),
	BIG_RESP_MESSAGE(0x07),
	MSG_SUBSCRIBE(11),
	MSG_CANCEL_SUBSCRIBE(12),
	UNKNOWN(Integer.MIN_VALUE);
	
	MessageType(int value) {
		// Codes are narrowed to short; for UNKNOWN, Integer.MIN_VALUE has zero low 16 bits, so its
		// stored value is 0.
		this.value = (short)value;		
	}
	
	private short value;
	
	short getValue() {
		return value;
	}
	
	/**
	 * Codes 1 to 7 map to their types, and any other code yields UNKNOWN instead of throwing.
	 */
	static MessageType valueOf(short value) {
		switch (value) {
			case 0x01:
				return REQUEST;
			case 0x02:
				return RESPONSE;
			case 0x03:
				return REGISTER;
			case 0x04:
				return SHAKEHAND;
			case 0x05:
				return TIMER;								
			case 0x06:
				return BIG_REQ_MESSAGE;
			case 0x07:
				return BIG_RESP_MESSAGE;
			default:
				return UNKNOWN;
		}
	}
}
