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

	/** The text with every occurrence of search replaced. */
	public static String replaceString(String text, String search, String replacement) {
		return text == null ? null : text.replace(search, replacement);
	}

	/** Replaces every occurrence of the text in the buffer. */
	public static void replaceString(String text, String replacement, StringBuffer buf) {
		replaceString(text, replacement, buf, true);
	}

	/** The last count characters of the text (all of it when shorter). */
	public static String right(String text, int count) {
		return text == null ? null : text.substring(Math.max(0, text.length() - count));
	}

	/** The value's text (empty for null) cut or padded with blanks on the right to the width. */
	public static String padr(Object value, int width) {
		return pad(value, width, 0);
	}

	/** The same, padded on the left. */
	public static String padl(Object value, int width) {
		return pad(value, width, 1);
	}

	/** The same, centred. */
	public static String padc(Object value, int width) {
		return pad(value, width, 2);
	}

	private static String pad(Object value, int width, int side) {
		String text = value == null ? "" : value.toString();
		if (text.length() >= width) {
			return text.substring(0, width);
		}
		int blanks = width - text.length();
		int left = side == 0 ? 0 : side == 1 ? blanks : blanks / 2;
		return " ".repeat(left) + text + " ".repeat(blanks - left);
	}

	/** The moment written in the pattern (SimpleDateFormat); null when there is none. */
	public static String formatTimestamp(java.sql.Timestamp value, String pattern) {
		return value == null ? null : new java.text.SimpleDateFormat(pattern).format(value);
	}

	/** The bytes in hexadecimal, two lower-case digits each. */
	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** At most count characters of the text from the position start (the first is 1); null for none. */
	public static String copy(String text, int start, int count) {
		if (text == null || start > text.length()) {
			return text == null ? null : "";
		}
		return text.substring(start - 1, Math.min(text.length(), start - 1 + count));
	}

	/** The number written by the DecimalFormat pattern. */
	public static String formatNumeric(String pattern, java.math.BigDecimal value) {
		return new java.text.DecimalFormat(pattern).format(value);
	}

	/** The digits of the text, in order. */
	public static String onlyNumber(String text) {
		return getNullAsEmpty(text).replaceAll("[^0-9]", "");
	}

	/** The number as plain text padded on the left with the character to the length. */
	public static String padl(java.math.BigDecimal value, int length, char pad) {
		return padl(value.toPlainString(), length, pad);
	}

	/** At most length characters of the text from start, not padded; null for no text. */
	public static String copySemPadr(String text, int start, int length) {
		if (text == null) {
			return null;
		}
		return text.substring(Math.min(start, text.length()), Math.min(start + length, text.length()));
	}

	/** At most length characters of the text from start. */
	public static String substr(String text, int start, int length) {
		return copySemPadr(text, start, length);
	}

	/** The text without leading and trailing blanks; null for no text. */
	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/** The characters from begin to end, both kept within the text; null for no text. */
	public static String secureSubstring(String text, int begin, int end) {
		if (text == null) {
			return null;
		}
		return text.substring(Math.min(begin, text.length()), Math.max(Math.min(begin, text.length()), Math.min(end, text.length())));
	}

	/** The items as text, joined by the separator. */
	public static String joinArray(Object[] items, String separator) {
		StringBuilder joined = new StringBuilder();
		for (Object item : items) {
			joined.append(joined.length() == 0 ? "" : separator).append(item);
		}
		return joined.toString();
	}

	/** The number as plain text; empty for no number. */
	public static String getNullAsEmpty(java.math.BigDecimal value) {
		return value == null ? "" : value.toPlainString();
	}

	/** The value's text padded on the left with the character to the length (cut to it when longer). */
	public static String padl(Object value, int length, char pad) {
		return padl(String.valueOf(value), length, pad);
	}

	/** The text followed by the pad text, repeated, to the length (cut to it when longer). */
	public static String padr(String text, int length, String pad) {
		StringBuilder padded = new StringBuilder(getNullAsEmpty(text));
		while (padded.length() < length) {
			padded.append(pad);
		}
		return padded.substring(0, length);
	}

	/** The text with the HTML special characters (&amp;, &lt;, &gt;, quotes) written as entities. */
	public static String htmlScape(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** The items as text, in order, separated by commas. */
	public static String getCollectionCommaSeparated(java.util.Collection<?> items) {
		StringBuilder text = new StringBuilder();
		for (Object item : items) {
			text.append(text.length() == 0 ? "" : ",").append(item);
		}
		return text.toString();
	}

	/** A card number in groups of four, the digits between the first and the last four hidden by '*'. */
	public static String formataCartao(String nroCartao) {
		if (nroCartao == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nroCartao.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(i < 4 || i >= nroCartao.length() - 4 ? nroCartao.charAt(i) : '*');
		}
		return sb.toString();
	}

	/** The text without its punctuation (dots, commas, hyphens, slashes). */
	public static String removePontuacao(String text) {
		return text.replaceAll("[.,\\-/]", "");
	}

	/** The number written with two decimals and thousands grouped (#,##0.00). */
	public static String formatNumeric(Object value) {
		return new java.text.DecimalFormat("#,##0.00").format(value);
	}

	/** The text with each match of the regular expression replaced. */
	public static String replaceAll(String text, String regex, String replacement) {
		return text.replaceAll(regex, replacement);
	}

	/** The value of "S"/"N" (or "true"/"false", any case): true only for "S" or "true". */
	public static boolean toBoolean(String value) {
		return value != null && ("S".equalsIgnoreCase(value.trim()) || "true".equalsIgnoreCase(value.trim()));
	}

	/** A CNPJ (14 digits) as 00.000.000/0000-00 or a CPF (11 digits) as 000.000.000-00; other texts as given. */
	public static String formataCgcCpf(String value) {
		String d = value == null ? "" : value.replaceAll("\\D", "");
		if (d.length() == 14) {
			return d.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		}
		if (d.length() == 11) {
			return d.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		return value;
	}

	/** The text of a CLOB; null for none. */
	public static String clobAsString(java.sql.Clob clob) throws java.sql.SQLException {
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}

	/** The text of a CLOB column of the current row, read in chunks of that size; null for none. */
	public static String getClobFromStream(java.sql.ResultSet rs, String column, int chunk) throws Exception {
		java.io.Reader reader = rs.getCharacterStream(column);
		if (reader == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		char[] buf = new char[chunk];
		for (int n; (n = reader.read(buf)) > 0;) {
			text.append(buf, 0, n);
		}
		reader.close();
		return text.toString();
	}

	/** The name with the characters a file name may not hold (\ / : * ? " < > | and controls) as "_". */
	public static String getValidFileName(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** The items' texts joined by the separator. */
	public static String join(Object[] items, String separator) {
		return joinArray(items, separator);
	}

	/** The items' texts joined by the separator; with ignoreEmpty, null and blank items are left out. */
	public static String joinArray(Object[] items, String separator, boolean ignoreEmpty) {
		java.util.List<Object> kept = new java.util.ArrayList<Object>();
		for (Object item : items) {
			if (!ignoreEmpty || (item != null && !item.toString().trim().isEmpty())) {
				kept.add(item);
			}
		}
		return joinArray(kept.toArray(), separator);
	}

	/** True for no text or only blanks. */
	public static boolean isEmpty(StringBuffer value) {
		return value == null || value.toString().trim().isEmpty();
	}

	/** A number given as any object (a BigDecimal, other Number or numeric text) in the DecimalFormat pattern. */
	public static String formatNumeric(String pattern, Object value) {
		return value == null ? null : formatNumeric(pattern, new java.math.BigDecimal(value.toString()));
	}
}
