package br.com.meldaria.jape.dao;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Stands in for the data layer's primary key of an entity row or value object: the entity (when
 * known) and the values of its key columns, equal to another key of the same entity with the same
 * values.
 */
public final class EntityPrimaryKey {

	private final String entityName;
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.entityName = null;
		this.values = values.clone();
	}

	public EntityPrimaryKey(String entityName, List<Object> values) {
		this.entityName = entityName;
		this.values = values.toArray();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EntityPrimaryKey && Objects.equals(entityName, ((EntityPrimaryKey) other).entityName)
				&& Arrays.equals(values, ((EntityPrimaryKey) other).values);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(entityName) * 31 + Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return (entityName == null ? "" : entityName) + Arrays.toString(values);
	}

	/** The values of the key columns. */
	public Object[] getValues() {
		return values.clone();
	}
}
