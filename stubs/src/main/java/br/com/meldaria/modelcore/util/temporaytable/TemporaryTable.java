package br.com.meldaria.modelcore.util.temporaytable;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the platform's session temporary tables: for each named table, a copy of its
 * columns, SWTMP_NAME, seen only by this connection (the transaction's). Creating it does not end
 * the transaction; removing it empties it, and the copy itself goes with the connection.
 */
public class TemporaryTable {

	private static final String PREFIXO = "SWTMP_";

	private final String[] tabelas;
	private final JdbcWrapper jdbc;

	public TemporaryTable(String[] tabelas, JdbcWrapper jdbc) {
		this.tabelas = tabelas;
		this.jdbc = jdbc;
	}

	public void criaTabelasTemporarias() throws SQLException {
		try (Statement st = jdbc.getConnection().createStatement()) {
			for (String tabela : tabelas) {
				st.execute("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + PREFIXO + tabela + " TRANSACTIONAL AS SELECT * FROM " + tabela
						+ " WITH NO DATA");
			}
		}
	}

	public void removeTabelasTemporarias() throws SQLException {
		try (Statement st = jdbc.getConnection().createStatement()) {
			for (String tabela : tabelas) {
				st.execute("DELETE FROM " + PREFIXO + tabela);
			}
		}
	}
}
