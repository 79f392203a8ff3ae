package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the data layer's criteria builder: condition tokens joined with AND. Their
 * parameters travel with the caller, which hands them to the DAO that compiles the text, or are
 * kept here in the order of their tokens (getParams).
 */
public class Criteria {

	private final StringBuilder text = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();

	public void addTokenAnd(String token, Collection<?> tokenParams) {
		text.append(text.length() == 0 ? "" : " AND ").append(token);
		if (tokenParams != null) {
			params.addAll(tokenParams);
		}
	}

	@Override
	public String toString() {
		return text.toString();
	}

	/** A condition without parameters. */
	public void addTokenAnd(String token) {
		addTokenAnd(token, null);
	}

	/** The parameters of the tokens, in their order. */
	public List<Object> getParams() {
		return params;
	}
}
