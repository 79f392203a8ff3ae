// Stands in for the platform's simple query object over a JDBC wrapper.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EasySQL {
	private final JdbcWrapper jdbc;
	private int maxRows;

	public EasySQL(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
}
