package br.com.meldaria.jape.dao;

/**
 * Stands in for the data layer's data access object of one entity: here only the JDBC access it
 * builds for its callers (key generators).
 */
public class EntityDAO {

	/** A JDBC access on the current transaction's connection. */
	public JdbcWrapper buildJdbcWrapper() {
		return new JdbcWrapper();
	}
}
