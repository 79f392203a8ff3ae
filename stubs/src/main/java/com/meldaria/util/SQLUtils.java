package com.meldaria.util;

import java.util.Collection;

/**
 * Stands in for the platform's SQL text utilities.
 */
public final class SQLUtils {

	private SQLUtils() {
	}

	/** "COLUMN IN (v1, v2, ...)" with the values written as SQL literals (texts quoted). */
	public static String buildINClauseByValues(String column, Collection<?> values) {
		StringBuilder clause = new StringBuilder(column).append(" IN (");
		int i = 0;
		for (Object value : values) {
			clause.append(i++ == 0 ? "" : ", ");
			if (value instanceof Number) {
				clause.append(value);
			} else {
				clause.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
			}
		}
		return clause.append(')').toString();
	}
}
