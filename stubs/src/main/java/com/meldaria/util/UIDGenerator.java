package com.meldaria.util;

/**
 * Stands in for the platform's unique identifiers: a random UUID's 32 hexadecimal digits.
 */
public final class UIDGenerator {

	private UIDGenerator() {
	}

	public static String getNextID() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
