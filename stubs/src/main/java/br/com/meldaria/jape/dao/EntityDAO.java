package br.com.meldaria.jape.dao;

import host.EntityDictionary;

/**
 * Stands in for the data layer's access object of one entity: its dictionary entry (table and
 * key), against which criteria are compiled, and JDBC wrappers on the current transaction.
 */
public class EntityDAO {

	private final EntityDictionary.Entity entity;

	public EntityDAO(String entityName) {
		this.entity = EntityDictionary.get(entityName);
	}

	public EntityDictionary.Entity getEntity() {
		return entity;
	}

	public JdbcWrapper buildJdbcWrapper() {
		return new JdbcWrapper();
	}
}
