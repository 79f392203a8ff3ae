package br.com.meldaria.jape.dao;

import java.util.Arrays;

/**
 * Stands in for the data layer's primary key of an entity row: the values of its key columns.
 */
public final class EntityPrimaryKey {

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) other).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
