/*
 * Exposes one constant naming the server version as a string.
 */
package com.syrinex.sdk;

public class Version {
	
	public final static String SERVER_VERSION = "0.1";
	
}
