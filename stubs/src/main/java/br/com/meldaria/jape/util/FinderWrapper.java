package br.com.meldaria.jape.util;

/**
 * Stands in for the data layer's dynamic finder: an entity, a WHERE clause in which "this."
 * names the entity's table, the clause's parameters, an order and the most rows to answer.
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

	public void setFinderArguments(Object[] parameters) {
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	private String orderBy;

	/** The ORDER BY list of the query (without the words ORDER BY). */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/** The clause's parameters (the same as getParameters). */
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
}
