package com.syrinex.sdk.network;

import java.util.Date;

/**
 * An authentication token. Upon authentication these session will be used
 * for authorize a user.
 * @see NetworkContext
 */
public class AuthenticationToken {
	
	private final String token;
	private final Date validity;
	

		
	/**
	 * The authentication string.
	 * @return the string
	 */
	public String getToken() {
		return token;
	}

	
	/**
	 * The expiration data of the authentication token
	 * @return the date
	 */
	public Date getValidity() {
		return validity;
	}

	/**
	 * Creates a new Authentication Token with it's token and
	 * validity.
	 *
	 * @param token the token credential
	 * @param validity the validity
	 */
	public AuthenticationToken(String token, Date validity) {
		super();
		this.token = token;
		// The Date is stored as passed and Date is mutable, so later changes the caller makes to
		// that object show through getValidity.
		this.validity = validity;
	}


	

}
