package br.com.meldaria.jape.util;

/**
 * Stands in for the data layer's dynamic finder: an entity, a WHERE clause in which "this."
 * names the entity's table, and the clause's parameters.
 */
public class FinderWrapper {

	private final String entityName;
	private String where;
	private final Object[] parameters;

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

	private java.util.Map<String, String> additionalTables;

	/** The tables the compiled filter adds to a query's FROM, by alias. */
	public java.util.Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public void setAdditionalTables(java.util.Map<String, String> additionalTables) {
		this.additionalTables = additionalTables;
	}

	/** The values of the WHERE's parameters, in order. */
	public Object[] getValues() {
		return parameters;
	}
}
