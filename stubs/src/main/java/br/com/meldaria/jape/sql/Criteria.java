package br.com.meldaria.jape.sql;

/**
 * Stands in for the data layer's criteria builder: conditions joined by AND, whose text it gives
 * (their parameters go with the text to the compiler, EntityDAO.buildCompiledCriteria). A condition
 * with nothing in it (blanks and parentheses only) adds nothing.
 */
public class Criteria {

	private final StringBuilder text = new StringBuilder();

	public void addTokenAnd(String token, java.util.Collection<?> tokenParams) {
		addTokenAnd(token, (Object[]) null);
	}

	public void addTokenAnd(String token, Object[] values) {
		if (token == null || token.replaceAll("[()\\s]", "").isEmpty()) {
			return;
		}
		text.append(text.length() == 0 ? "" : " AND ").append(token);
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
