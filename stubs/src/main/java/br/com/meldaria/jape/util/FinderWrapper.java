package br.com.meldaria.jape.util;

/**
 * Stands in for the data layer's dynamic finder: an entity, a WHERE clause in which "this."
 * names the entity's table, and the clause's parameters.
 */
public class FinderWrapper {

	private final String entityName;
	private final String criteria;
	private final Object[] parameters;

	public FinderWrapper(String entityName, String criteria, Object[] parameters) {
		this.entityName = entityName;
		this.criteria = criteria;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getCriteria() {
		return criteria;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
