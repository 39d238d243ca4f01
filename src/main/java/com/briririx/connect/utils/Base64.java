package com.briririx.connect.utils;

/**
 * Base64 encoding of byte arrays, as used for the HTTP Basic authorization header.
 */
public final class Base64 {

	private Base64() {}

	/**
	 * Encodes the bytes with the standard alphabet, padded, on one line.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
