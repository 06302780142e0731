package com.syrinex.sdk.exceptions;

/**
 * An exception raised while authenticating with the SyriNex servers.
 * Will always have a ServerSide level
 *
 */
public class SyriNexAuthenticationException extends SyrinexNetworkException {
	private static final long serialVersionUID = -1860819408043880408L;

	public SyriNexAuthenticationException(int serverCode, String message) {
		// The kind is always ServerSide, and serverCode becomes the value returned by
		// getErrorCode.
		super(ExceptionKind.ServerSide, message, serverCode);
	}
}
