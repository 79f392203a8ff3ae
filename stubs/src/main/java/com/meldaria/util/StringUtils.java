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

	/** Replaces in the buffer the first occurrence of the text, or every one with all. */
	public static void replaceString(String text, String replacement, StringBuffer buf, boolean all) {
		int from = 0;
		int i;
		while ((i = buf.indexOf(text, from)) >= 0) {
			buf.replace(i, i + text.length(), replacement);
			from = i + replacement.length();
			if (!all) {
				return;
			}
		}
	}

	/** The text padded on the left with the character to the length (cut to it when longer). */
	public static String padl(String text, int length, char pad) {
		StringBuilder padded = new StringBuilder();
		for (int i = text.length(); i < length; i++) {
			padded.append(pad);
		}
		padded.append(text);
		return padded.substring(padded.length() - length);
	}

	/** The text repeated that many times. */
	public static String replicate(String text, int times) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < times; i++) {
			result.append(text);
		}
		return result.toString();
	}

	/** The number with zeros on its left up to that width. */
	public static String stringZero(Object number, int width) {
		String text = number.toString();
		return text.length() >= width ? text : replicate("0", width - text.length()) + text;
	}

	/** The text (UTF-8) of the resource of that name beside the class. */
	public static String loadStringFromResource(Class<?> base, String name) throws java.io.IOException {
		try (java.io.InputStream in = base.getResourceAsStream(name)) {
			if (in == null) {
				throw new java.io.IOException("Recurso não encontrado: " + name + " (" + base.getPackage().getName() + ")");
			}
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The text padded with zeros to the size, on the right when told, else on the left; a longer text as it is. */
	public static String stringZero(String value, int size, boolean right) {
		String text = getNullAsEmpty(value);
		String zeros = text.length() < size ? "0".repeat(size - text.length()) : "";
		return right ? text + zeros : zeros + text;
	}

	/** The number written by the DecimalFormat pattern. */
	public static String formatNumeric(String pattern, java.math.BigDecimal value) {
		return new java.text.DecimalFormat(pattern).format(value);
	}

	/** The text padded on the right with spaces to the length (cut to it when longer); null as empty. */
	public static String padr(String text, int length) {
		StringBuilder padded = new StringBuilder(text == null ? "" : text);
		while (padded.length() < length) {
			padded.append(' ');
		}
		return padded.substring(0, length);
	}

	/** The text without its punctuation (dots, commas, hyphens, slashes). */
	public static String removePontuacao(String text) {
		return text.replaceAll("[.,\\-/]", "");
	}

	/** The number written with two decimals and thousands grouped (#,##0.00). */
	public static String formatNumeric(Object value) {
		return new java.text.DecimalFormat("#,##0.00").format(value);
	}

	/** The text with every occurrence of one text replaced by another. */
	public static String replaceString(String text, String old, String replacement) {
		return text.replace(old, replacement);
	}

	/** The text padded on the left with spaces to the length. */
	public static String padl(String text, int length) {
		return padl(text, length, ' ');
	}
}
