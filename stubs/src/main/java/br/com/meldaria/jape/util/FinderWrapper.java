package br.com.meldaria.jape.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data layer's dynamic finder: an entity, a WHERE clause in which "this."
 * names the entity's table (a collection parameter named by "inCollection[N]" expanded into its
 * elements), the clause's parameters, an order, the most rows to answer, and the other tables a
 * compiled clause joins.
 */
public class FinderWrapper {

	private final String entityName;
	private String where;
	private Object[] parameters;
	private int maxResults = -1;

	public FinderWrapper(String entityName, String where, Object... parameters) {
		this.entityName = entityName;
		this.where = where;
		this.parameters = parameters == null ? new Object[0] : parameters;
		if (where == null && this.parameters.length == 1 && this.parameters[0] instanceof String) {
			// (entity, null, clause): the form whose second argument no caller fills, with no parameters.
			this.where = (String) this.parameters[0];
			this.parameters = new Object[0];
		}
		expandCollections();
	}

	/** A finder whose second argument no caller fills; one parameter, or an array of them. */
	public FinderWrapper(String entityName, String unused, String where, Object parameter) {
		this(entityName, where, parameter instanceof Object[] ? (Object[]) parameter : new Object[] { parameter });
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Object[] getParameters() {
		return parameters;
	}

	/** The parameters, given after the finder was built. */
	public void setFinderArguments(Object[] arguments) {
		this.parameters = arguments == null ? new Object[0] : arguments;
		expandCollections();
	}

	private String orderBy;

	/** The ORDER BY list of the query (without the words ORDER BY). */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/** The clause's parameters (the same as getParameters), as a compiled finder names them. */
	public Object[] getValues() {
		return parameters;
	}

	/** The most rows the finder answers; -1 for all. */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/** H2 reads committed rows without locking them; there is nothing to switch. */
	public void setUseNoLock(boolean useNoLock) {
	}

	private Map<String, String> additionalTables;

	/**
	 * Other tables the clause joins (to add to a query's FROM), alias to table; null for a plain
	 * finder, which joins none (CriteriaCompiler's sets them, an empty map when it joins none).
	 */
	public Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public void setAdditionalTables(Map<String, String> additionalTables) {
		this.additionalTables = additionalTables;
	}

	/**
	 * "X inCollection[N]" (also written "$IN{X}IN$ inCollection[N]") becomes "X IN (?, ...)" with a
	 * mark per element of parameter N, a collection ("X IN (NULL)" when it is empty); each plain
	 * "?" takes the next parameter that no inCollection names.
	 */
	private void expandCollections() {
		if (where == null || !where.contains("inCollection[")) {
			return;
		}
		String text = where.replaceAll("\\$IN\\{(.*?)\\}IN\\$", "$1");
		Matcher in = Pattern.compile("inCollection\\[(\\d+)\\]").matcher(text);
		Set<Integer> named = new HashSet<Integer>();
		while (in.find()) {
			named.add(Integer.valueOf(in.group(1)));
			if (Integer.parseInt(in.group(1)) >= parameters.length) {
				return; // the arguments come later (setFinderArguments)
			}
		}
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		int next = 0;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (!quoted && text.startsWith("inCollection[", i)) {
				int end = text.indexOf(']', i);
				Collection<?> items = (Collection<?>) parameters[Integer.parseInt(text.substring(i + "inCollection[".length(), end))];
				StringBuilder marks = new StringBuilder();
				for (Object item : items) {
					marks.append(marks.length() == 0 ? "?" : ", ?");
					values.add(item);
				}
				sql.append("IN (").append(marks.length() == 0 ? "NULL" : marks).append(')');
				i = end;
			} else if (!quoted && c == '?') {
				while (named.contains(Integer.valueOf(next))) {
					next++;
				}
				values.add(parameters[next++]);
				sql.append(c);
			} else {
				sql.append(c);
			}
		}
		where = sql.toString();
		parameters = values.toArray();
	}
}
