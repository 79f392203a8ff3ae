package br.com.meldaria.jape.sql;

import java.util.Collection;

/**
 * Stands in for the data layer's criteria builder: condition tokens joined with AND. Their
 * parameters travel with the caller, which hands them to the DAO that compiles the text.
 */
public class Criteria {

	private final StringBuilder text = new StringBuilder();

	public void addTokenAnd(String token, Collection<?> tokenParams) {
		text.append(text.length() == 0 ? "" : " AND ").append(token);
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
