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

	/**
	 * The same clause with at most max values in each IN list, the lists joined by OR in parentheses
	 * (the production database takes no longer list); with texts, each value is written between
	 * quotes as given (the caller has doubled its quotes).
	 */
	public static String buildINClauseByValues(String column, Collection<?> values, int max, boolean texts) {
		if (values == null || values.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder clause = new StringBuilder("(");
		java.util.List<Object> lista = new java.util.ArrayList<Object>(values);
		for (int inicio = 0; inicio < lista.size(); inicio += max) {
			clause.append(inicio == 0 ? "" : " OR ").append(column).append(" IN (");
			for (int i = inicio; i < Math.min(inicio + max, lista.size()); i++) {
				String value = String.valueOf(lista.get(i));
				clause.append(i == inicio ? "" : ", ").append(texts ? "'" + value + "'" : value);
			}
			clause.append(')');
		}
		return clause.append(')').toString();
	}

	/** "COLUMN IN (?, ?, ...)" with that many placeholders; "1 = 0" for none. */
	public static String buildINClause(String column, int count) {
		if (count <= 0) {
			return "1 = 0";
		}
		StringBuilder in = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < count; i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		return in.append(')').toString();
	}

	/**
	 * The same clause from the values written as a comma separated list (numbers as written, texts
	 * quoted): "COLUMN IN (values)"; "1 = 0" for none.
	 */
	public static String buildINClauseByValues(String column, String commaSeparated) {
		java.util.List<Object> values = new java.util.ArrayList<Object>();
		for (String item : commaSeparated == null ? new String[0] : commaSeparated.split(",")) {
			String value = item.trim();
			if (!value.isEmpty()) {
				values.add(value.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(value) : value);
			}
		}
		return buildINClauseByValues(column, values);
	}
}
