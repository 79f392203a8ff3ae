package com.meldaria.util;

/**
 * Stands in for the platform's Base64 codec (the JDK's).
 */
public final class Base64Impl {

	private Base64Impl() {
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
