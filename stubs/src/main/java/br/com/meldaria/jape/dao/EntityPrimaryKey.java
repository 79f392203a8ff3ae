package br.com.meldaria.jape.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the data layer's primary key of an entity row: the entity and the values of its
 * key columns, equal to another key of the same entity with the same values.
 */
public class EntityPrimaryKey {

	private final String entityName;
	private final List<Object> values;

	public EntityPrimaryKey(String entityName, List<Object> values) {
		this.entityName = entityName;
		this.values = new ArrayList<Object>(values);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EntityPrimaryKey && ((EntityPrimaryKey) other).entityName.equals(entityName)
				&& ((EntityPrimaryKey) other).values.equals(values);
	}

	@Override
	public int hashCode() {
		return entityName.hashCode() * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return entityName + values;
	}
}
