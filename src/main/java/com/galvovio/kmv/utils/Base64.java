package com.galvovio.kmv.utils;

/**
 * Base64 encoding for the web-service classes' Basic authentication header.
 */
public class Base64 {

	/**
	 * Encodes the bytes as Base64 text on one line, returned as bytes.
	 */
	public static byte[] encodeBytes(byte[] source) {
		return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
	}
}
