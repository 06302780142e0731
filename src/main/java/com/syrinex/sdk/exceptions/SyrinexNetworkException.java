package com.syrinex.sdk.exceptions;

/**
 * A Network based Exception. 
 *
 */
public class SyrinexNetworkException extends SyriNexException {
	private static final long serialVersionUID = 1L;
	private final int errorCode;
	
		
	/** 
	 * Returns the actual error code of this exception.
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	
	/**
	 * Builds a new network exception.
	 * @param exceptionKind the exception kind. Usually Network or ServerSide
	 * @param message the exception message
	 * @param internalErrorCode the internal error code provided by the server.
	 */
	public SyrinexNetworkException(ExceptionKind exceptionKind, String message, int internalErrorCode) {		
		super(exceptionKind, message);
		// The code is stored exactly as given. NetworkController passes 0 when the failure came
		// from a caught exception rather than from a server code.
		errorCode = internalErrorCode;
	}
}
