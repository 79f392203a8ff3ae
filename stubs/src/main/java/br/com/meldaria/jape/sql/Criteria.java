package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the data layer's criteria builder: SQL conditions joined by AND, whose text it gives,
 * each with the parameters of its "?" marks, kept here in the order of their conditions (getParams),
 * or handed by the caller with the text to the compiler (EntityDAO.buildCompiledCriteria). A
 * condition with nothing in it (blanks and parentheses only) adds nothing.
 */
public class Criteria {

	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();

	/** Adds the condition; false when it has nothing in it and was left out. */
	private boolean and(String token) {
		if (token == null || token.replaceAll("[()\\s]", "").isEmpty()) {
			return false;
		}
		where.append(where.length() == 0 ? "" : " AND ").append(token);
		return true;
	}

	public void addTokenAnd(String token) {
		and(token);
	}

	public void addTokenAnd(String token, Object param) {
		if (and(token)) {
			params.add(param);
		}
	}

	/** The condition and its parameters; none when the array is null. */
	public void addTokenAnd(String token, Object[] values) {
		if (and(token) && values != null) {
			params.addAll(Arrays.asList(values));
		}
	}

	/** The condition and its parameters; none when the collection is null. */
	public void addTokenAnd(String token, Collection<?> tokenParams) {
		if (and(token) && tokenParams != null) {
			params.addAll(tokenParams);
		}
	}

	/** The parameters of the conditions, in order; a list the caller may add to. */
	public List<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return where.toString();
	}
}
