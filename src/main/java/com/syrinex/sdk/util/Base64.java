package com.syrinex.sdk.util;

/**
 * Base64 text of the audio that the transfer provider posts inside a JSON string.
 */
public class Base64 {

	/**
	 * Encodes the bytes as standard Base64 on one line, with no line breaks.
	 */
	public static String encodeBytes(byte[] data) {
		// NO_WRAP keeps line breaks out of the JSON string value.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
