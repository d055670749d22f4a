package com.h3c.imf;

/**
 * Message Target, like the From/To in SMS message, it contains information about the sender/receiver.
 */
public interface MessageTarget extends Cloneable {
	
	/**
	 * Get target Process Number
	 * @return process number.
	 */
	int getProcId();

	/**
	 * Get target Process Handle
	 * @return the process handle.
	 */
	int getProcHandle();
	
	/**
	 * 
	 * @return the sub module ID
	 */
	int getSubModuleId();
	
	/**
	 * Get target Module Id
	 * @return the module id.
	 */
	short getModuleId();
	
	/**
	 * The return type is narrowed so callers need no cast.
	 */
	MessageTarget clone();
}
