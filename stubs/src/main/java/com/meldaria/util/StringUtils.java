package com.meldaria.util;

/**
 * Stands in for the platform's string utilities.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static String getNullAsEmpty(String value) {
		return value == null ? "" : value;
	}
}
