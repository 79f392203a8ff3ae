package com.meldaria.util;

import java.util.Collection;

/**
 * Stands in for the platform's SQL text utilities.
 */
public final class SQLUtils {

	private SQLUtils() {
	}

	/** "COLUMN IN (v1, v2, ...)" of the values (numbers as written, texts quoted); "1 = 0" when there are none. */
	public static String buildINClauseByValues(String column, Collection<?> values) {
		if (values == null || values.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder in = new StringBuilder(column).append(" IN (");
		String sep = "";
		for (Object value : values) {
			in.append(sep);
			if (value instanceof Number) {
				in.append(new java.math.BigDecimal(value.toString()).toPlainString());
			} else {
				in.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
			}
			sep = ", ";
		}
		return in.append(')').toString();
	}
}
