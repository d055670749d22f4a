package com.h3c.imf;

/**
 * Exception thrown when register is rejected by peer.
 * This could happen if a module try to register on a already registered module otherwise ptc.
 */
public class RegisterException extends Exception {
	
	public static final long SUCCESS = 0L;
	public static final long ALREADY_REGISTERED = -9L;
	
	/**
	 * This constructor leaves the error code at 0, which equals SUCCESS.
	 */
	public RegisterException(String message) {
		super(message);
	}
	
	public long getErrorCode() {
		return this.errorCode;
	}

	
	/**
	 * Only ALREADY_REGISTERED gets its own text; any other code gets "Unknown Error!".
	 */
	static RegisterException create(long errorCode) {
		String message = "Unknown Error!";
		if (errorCode == ALREADY_REGISTERED) {
			message = "Already registered!";
		}
		RegisterException registerException = new RegisterException(message);
		registerException.errorCode = errorCode;
		return registerException;
	}
	
	private long errorCode;
	private static final long serialVersionUID = 1L;

}
