package com.meldaria.util;

/**
 * Stands in for the platform's string utilities; a text of blanks counts as empty.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static String getNullAsEmpty(String value) {
		return value == null ? "" : value;
	}

	public static String getEmptyAsNull(String value) {
		return isEmpty(value) ? null : value;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** True when the value is there and, as text, not empty. */
	public static boolean isNotEmpty(Object value) {
		return value != null && !isEmpty(value.toString());
	}

	/** Replaces in the buffer the first occurrence of the text, or all of them. */
	public static void replaceString(String antigo, String novo, StringBuffer buf, boolean todas) {
		int pos = buf.indexOf(antigo);
		while (pos >= 0) {
			buf.replace(pos, pos + antigo.length(), novo);
			if (!todas) {
				return;
			}
			pos = buf.indexOf(antigo, pos + novo.length());
		}
	}
}
