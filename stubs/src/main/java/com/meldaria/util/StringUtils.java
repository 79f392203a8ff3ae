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

	/** The text padded with zeros to the size, on the right when told, else on the left; a longer text as it is. */
	public static String stringZero(String value, int size, boolean right) {
		String text = getNullAsEmpty(value);
		String zeros = text.length() < size ? "0".repeat(size - text.length()) : "";
		return right ? text + zeros : zeros + text;
	}

	/** Replaces in the buffer the text by another: every occurrence, or only the first. */
	public static void replaceString(String from, String to, StringBuffer buffer, boolean all) {
		int at = buffer.indexOf(from);
		while (at >= 0) {
			buffer.replace(at, at + from.length(), to);
			at = all ? buffer.indexOf(from, at + to.length()) : -1;
		}
	}
}
