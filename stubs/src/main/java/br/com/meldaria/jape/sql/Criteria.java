package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the data layer's criteria builder: SQL conditions joined by AND, each with the
 * parameters of its "?" marks, in order.
 */
public class Criteria {

	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();

	public void addTokenAnd(String token) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append(token);
	}

	public void addTokenAnd(String token, Object param) {
		addTokenAnd(token);
		params.add(param);
	}

	/** The condition and its parameters; none when the collection is null. */
	public void addTokenAnd(String token, Collection<?> tokenParams) {
		addTokenAnd(token);
		if (tokenParams != null) {
			params.addAll(tokenParams);
		}
	}

	/** The parameters of the conditions, in order; a list the caller may add to. */
	public Collection<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return where.toString();
	}
}
