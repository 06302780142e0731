package com.syrinex.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads HTTP response bodies as text.
 */
public class StringConversion {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when a read throws, so callers must not reuse it.
			is.close();
		}
		// Decoding waits for the whole body, so multibyte characters split across 4096-byte reads
		// stay intact.
		return out.toString("UTF-8");
	}
}
