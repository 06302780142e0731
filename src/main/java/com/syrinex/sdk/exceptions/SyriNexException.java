package com.syrinex.sdk.exceptions;

/**
 * The main SyriNex Exception. Classifies the exceptions data and the Kind
 * of the exception on the <code>exceptionKind<code> location.
 *
 */
public class SyriNexException extends Exception {
	private static final long serialVersionUID = -1384341565658636872L;
	/**
	 * This is final and set only in the constructor, so the kind of a thrown exception cannot
	 * change.
	 */
	protected final ExceptionKind exceptionKind;
	
	
	/**
	 * Returns the exception Kind of this exception
	 * @return the exception Kind
	 */
	public ExceptionKind getExceptionKind() {
		return exceptionKind;
	}
	
	/**
	 * Creates a new SyriNex Exception with the kind and message
	 * specified.
	 * @param exceptionKind the exception kind
	 * @param message the message
	 */
	public SyriNexException(ExceptionKind exceptionKind, String message) {
		super(message);
		this.exceptionKind = exceptionKind;
	}
}
