package com.meldaria.util;

/**
 * Stands in for the platform's unique identifiers: each one greater than the last, taken from the
 * clock (milliseconds), so that they stay unique from one run to the next.
 */
public final class UIDGenerator {

	private static long ultimo;

	private UIDGenerator() {
	}

	public static synchronized String getNextID() {
		ultimo = Math.max(ultimo + 1, System.currentTimeMillis());
		return String.valueOf(ultimo);
	}
}
