package com.syrinex.sdk.exceptions;

/**
 * The possible enumeration for SyriNexExceptions
 *
 */
public enum ExceptionKind{

	/** 
	 * Basically a Network problem which generates a SyrinexNetworkException
	 */
	Network,
	
	/**
	 * The request was well formed and was issued by the SyriNex backend and thus a SyrinexNetworkException will be thrown
	 * with a server code
	 */	
	ServerSide,
	
	/**
	 * Any other internal error
	 */
	Internal	
}
